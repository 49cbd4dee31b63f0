package app.pid.security;

import app.dallavan.data.DeviceResponse;
import app.dallavan.model.DeviceInfo;
import app.dallavan.model.PidRequest;

public interface PidSecurityProvider {

    String buildPidXml(final DeviceResponse deviceResponse, final PidRequest pidRequest);

    String buildSignedPidXml(final DeviceResponse deviceResponse, final PidRequest pidRequest);

    byte[] encryptPidXml(final DeviceResponse deviceResponse, final PidRequest pidRequest);

    String serializeSecurityData(final DeviceInfo deviceInfo);

    String signString(final String s);

    String hashData(final String s);

}
