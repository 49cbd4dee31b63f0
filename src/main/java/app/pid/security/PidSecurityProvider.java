/*
 * Declares how PID output is rendered: XML, data XML or protobuf bytes built from a device
 * response and PID request, plus XML strings for device info, a service status and an error code.
 */
package app.pid.security;

import app.dallavan.data.DeviceResponse;
import app.dallavan.model.DeviceInfo;
import app.dallavan.model.PidRequest;

public interface PidSecurityProvider {

    String buildPidXml(final DeviceResponse deviceResponse, final PidRequest pidRequest);

    String buildPidDataXml(final DeviceResponse deviceResponse, final PidRequest pidRequest);

    byte[] buildPidProtobuf(final DeviceResponse deviceResponse, final PidRequest pidRequest);

    String buildDeviceInfoXml(final DeviceInfo deviceInfo);

    String buildServiceInfoXml(final String status);

    String buildErrorPidXml(final String errCode);

}
