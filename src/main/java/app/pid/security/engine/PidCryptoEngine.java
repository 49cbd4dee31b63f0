package app.pid.security.engine;

import app.pid.security.token.TokenSource;
import app.dallavan.model.DeviceInfo;
import app.dallavan.model.PidRequest;

import rdm.client.lib.core.exception.CommandException;

import com.soldevia.rdm.security.impl.Environment;
import com.soldevia.rdm.security.models.PidEncryptedData;

public interface PidCryptoEngine {

    byte[] computeHmac(final byte[] bytes);

    void storeSessionKey(final String s, final DeviceInfo deviceInfo) throws CommandException;

    void storeCertificate(final String s, final DeviceInfo deviceInfo) throws CommandException;

    void loadCertificate(final String s, final DeviceInfo deviceInfo) throws CommandException;

    byte[] signData(final byte[] data, final String s);

    PidEncryptedData createEncryptedData(final byte[] bytes, final PidRequest pidRequest);

    PidEncryptedData encryptPidBlock(
            final byte[] bytes,
            final PidRequest pidRequest,
            final Environment environment
    ) throws CommandException;

    String encryptString(final String s) throws CommandException;

    String encodeBase64(final byte[] bytes);

    boolean validateSession(final String s, final TokenSource tokenSource);

    boolean isRegistrationRequired(final String serialNo) throws CommandException;

    String getSessionKey() throws CommandException;

    String decryptString(final String s) throws CommandException;
}
