/*
 * Declares the cryptographic operations behind PID capture: SHA-256 hashing, one initializer per
 * environment keyed by serial number and device info, data signing, two ways of producing
 * PidEncryptedData, and lookups of the signed device certificate, a public key and a device code.
 * Several of these declarations throw CommandException.
 */
package app.pid.security.engine;

import app.pid.security.token.TokenSource;
import app.dallavan.model.DeviceInfo;
import app.dallavan.model.PidRequest;

import rdm.client.lib.core.exception.CommandException;

import com.soldevia.rdm.security.impl.Environment;
import com.soldevia.rdm.security.models.PidEncryptedData;

public interface PidCryptoEngine {

    byte[] sha256(final byte[] bytes);

    void initializeStaging(final String serialNo, final DeviceInfo deviceInfo) throws CommandException;

    void initializeProduction(final String serialNo, final DeviceInfo deviceInfo) throws CommandException;

    void initializePreProd(final String serialNo, final DeviceInfo deviceInfo) throws CommandException;

    byte[] signData(final byte[] data, final String serialNo);

    PidEncryptedData createEncryptedData(final byte[] bytes, final PidRequest pidRequest);

    /**
     * Unlike createEncryptedData, this variant takes the target Environment explicitly and may
     * throw CommandException.
     */
    PidEncryptedData encryptPidBlock(
            final byte[] bytes,
            final PidRequest pidRequest,
            final Environment environment
    ) throws CommandException;

    String getSignedDeviceCert(final String serialNo) throws CommandException;

    String sha256Base64(final byte[] bytes);

    /**
     * TokenSource supplies only an environment name.
     */
    boolean isOtpRequired(final String serialNo, final TokenSource tokenSource);

    boolean isRegistrationRequired(final String serialNo) throws CommandException;

    String getUidaiPublicKey() throws CommandException;

    String getDeviceCode(final String serialNo) throws CommandException;
}
