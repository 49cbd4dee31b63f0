/*
 * Implements the PID crypto engine contract by handing each call to a registry, a certificate
 * service or a PID encryptor, built fresh on every call from the cache directory path. That path
 * lives in a static field set by the Context constructor, so one such instance must be created
 * before any method runs, and all instances then share it. A typical flow checks or initialises
 * registration for an environment, fetches the device code and signed certificate, then encrypts
 * and signs the PID block with the request's device id and transaction id. Failures are handled
 * per method: some rethrow a CommandException, others log and return null or false.
 */
package app.dallavan.client;

import android.content.Context;
import android.util.Log;

import app.pid.security.engine.PidCryptoEngine;
import app.pid.security.token.TokenSource;
import app.dallavan.model.DeviceInfo;
import app.dallavan.model.PidRequest;

import rdm.client.lib.core.exception.CommandException;
import rdm.core.service.DeviceCertService;
import rdm.core.service.DeviceRegistry;
import rdm.core.service.PidEncryptor;

import com.soldevia.rdm.security.impl.PidEncryptorImpl;
import com.soldevia.rdm.security.impl.DeviceRegistryImpl;
import com.soldevia.rdm.security.impl.DeviceCertServiceImpl;
import com.soldevia.rdm.security.impl.Environment;
import com.soldevia.rdm.security.models.OtpRequiredRequestParams;
import com.soldevia.rdm.security.models.PidEncryptedData;

import org.bouncycastle.util.encoders.Base64;

import in.goi.UIDAI.DALLAVAN.InfoActivity;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import dallavan.metsl.metslrdservice.R;

public class DallaVanImpl implements PidCryptoEngine {

    Context context;
    /**
     * Static, so the most recent Context-constructed instance decides the directory for all
     * instances; each method reads it at call time, not at construction.
     */
    public static String cachePath;

    /**
     * Leaves context null and cachePath at whatever an earlier Context construction set;
     * isOtpRequired and createRegistry read context.
     */
    public DallaVanImpl() {
        super();
    }

    public DallaVanImpl(Context context) {
        super();
        this.context = context;
        cachePath = context.getCacheDir().getPath();
    }

    /**
     * True when the device needs registration: nothing is stored for it or it is suspended.
     * Check failures are rethrown with only the original message carried over, so the original
     * stack trace is not chained.
     */
    @Override
    public boolean isRegistrationRequired(String serialNo) throws CommandException {
        boolean isSuccess = false;
        DeviceRegistryImpl registry = null;
        try {
            // No environment is set on this registry before the lookup, unlike in the initialize
            // methods.
            registry = new DeviceRegistryImpl(cachePath);
            isSuccess = !registry.isDeviceRegistered(serialNo);
        } catch (CommandException e) {
            throw new CommandException("error while checking device registratation check." + e.getMessage());

        }
        return isSuccess;
    }

    /**
     * Returns the certificate service's value unchanged; on failure it logs the message and
     * rethrows it with a prefix, as getSignedDeviceCert and getUidaiPublicKey also do.
     */
    @Override
    public String getDeviceCode(String serialNo) throws CommandException {
        DeviceCertService service = new DeviceCertServiceImpl(cachePath);
        String decryptedString = "";
        try {
            decryptedString = service.getDeviceCode(serialNo);

        } catch (CommandException e) {
            Log.e("DallaVan", "error while getting device code  ::" + e.getMessage());
            throw new CommandException("error while getting device code :: " + e.getMessage());
        }
        return decryptedString;
    }

    @Override
    public String getSignedDeviceCert(String serialNo) throws CommandException {
        String signedString = "";
        DeviceCertService service = new DeviceCertServiceImpl(cachePath);
        try {
            signedString = service.getSignedDeviceCert(serialNo);
        } catch (CommandException e) {
            Log.e("DallaVan", "error while cert signing ::" + e.getMessage());
            throw new CommandException("error while cert signing:: " + e.getMessage());
        }
        return signedString;
    }

    /**
     * Base64 of the 32-byte SHA-256 digest: 32 bytes make 10 full 3-byte groups plus 2 leftover
     * bytes, so 11 blocks of 4 give 44 characters ending in one '='.
     */
    @Override
    public String sha256Base64(byte[] data) {
        return new String(Base64.encode(sha256(data)));
    }

    /**
     * Returns false both when no OTP is needed and when the registry call throws, since the
     * exception is only printed.
     */
    @Override
    public boolean isOtpRequired(String serialNo, TokenSource tokenSource) {
        boolean isSuccess = false;
        OtpRequiredRequestParams otpRequiredRequestParams = new OtpRequiredRequestParams();
        otpRequiredRequestParams.setModelId("SCRIPT");
        // Read from the static field at call time; createRegistry passes the same value to
        // initialize.
        otpRequiredRequestParams.setHostId(InfoActivity.hostId);
        otpRequiredRequestParams.setSerialNo(serialNo);
        otpRequiredRequestParams.setComplianceLevel("L0");
        otpRequiredRequestParams.setDallaVanId("METSL.AND.001");
        DeviceRegistry registry = null;
        // createRegistry has already set the environment from tokenSource and initialised the
        // registry before the OTP check runs.
        registry = createRegistry(serialNo, tokenSource, context);
        try {
            isSuccess = registry.isOtpRequired(otpRequiredRequestParams);
        } catch (CommandException e1) {
            e1.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Same steps as initializeProduction and initializePreProd except the environment: STAGING
     * here, PRODUCTION and PRE_PROD there.
     */
    @Override
    public void initializeStaging(String serialNo, DeviceInfo deviceInfo) throws CommandException {
        DeviceRegistry registry = new DeviceRegistryImpl(cachePath);
        registry.setEnvironment(Environment.STAGING);
        // The version argument is the fixed string used by every initialize call here, not a
        // DeviceInfo field.
        registry.initialize(serialNo, deviceInfo.getHostId(), deviceInfo.getDpId(), "1.0.2", deviceInfo.getRdsId());
    }

    /**
     * Unlike createEncryptedData, this takes the environment explicitly and on failure both sets
     * errorCode 100 and rethrows, so the caller sees the failure either way.
     */
    @Override
    public PidEncryptedData encryptPidBlock(byte[] bytes, PidRequest pidRequest, Environment environment) throws CommandException {
        PidEncryptedData encryptedData = null;
        // The device id, not DeviceInfo's hostId, is passed as the serial. getDevice() must
        // be non-null.
        String serialNo = pidRequest.getDevice().getDeviceId();
        String transId = pidRequest.getTransactionId();
        PidEncryptor encryptor = null;
        try {
            encryptor = new PidEncryptorImpl(cachePath, serialNo);
            Log.i("ctx n serial", cachePath + " Ser" + serialNo);
            encryptedData = encryptor.encryptWithEnvironment(bytes, transId, environment);
        } catch (CommandException e) {
            pidRequest.setErrorCode(100);
            Log.e("ContentValues", e.getMessage(), e);
            throw new CommandException("Error while encrypting Pid block :: " + e.getMessage());
        }

        return encryptedData;
    }

    @Override
    public void initializeProduction(String serialNo, DeviceInfo deviceInfo) throws CommandException {
        DeviceRegistry registry = new DeviceRegistryImpl(cachePath);
        registry.setEnvironment(Environment.PRODUCTION);
        registry.initialize(serialNo, deviceInfo.getHostId(), deviceInfo.getDpId(), "1.0.2", deviceInfo.getRdsId());
    }

    @Override
    public void initializePreProd(String serialNo, DeviceInfo deviceInfo) throws CommandException {
        DeviceRegistry registry = new DeviceRegistryImpl(cachePath);
        registry.setEnvironment(Environment.PRE_PROD);
        registry.initialize(serialNo, deviceInfo.getHostId(), deviceInfo.getDpId(), "1.0.2", deviceInfo.getRdsId());
    }

    @Override
    public String getUidaiPublicKey() throws CommandException {
        DeviceCertService service = new DeviceCertServiceImpl(cachePath);
        try {
            return service.getUidaiPublicKey();
        } catch (CommandException e) {
            Log.e("DallaVan", "error while requested for UIDA publick key::" + e.getMessage());
            throw new CommandException("error while requested for UIDA publick key :: " + e.getMessage());
        }
    }

    /**
     * Encrypts without an environment argument. On failure it neither logs nor throws: it returns
     * null and sets errorCode 100 on the request, so callers must check both.
     */
    @Override
    public PidEncryptedData createEncryptedData(byte[] pidxmlbytes, PidRequest request) {
        PidEncryptedData encryptedData = null;
        String serialNo = request.getDevice().getDeviceId();
        String transId = request.getTransactionId();
        PidEncryptor encryptor = null;
        try {
            encryptor = new PidEncryptorImpl(cachePath, serialNo);
            Log.i("ctx n serial", cachePath + " Ser" + serialNo);
            encryptedData = encryptor.encrypt(pidxmlbytes, transId);
        } catch (CommandException e) {
            request.setErrorCode(100);
        }
        return encryptedData;
    }

    /**
     * A new MessageDigest per call, so concurrent callers share no digest state. Returns the
     * 32-byte digest, or null if no SHA-256 provider is available.
     */
    @Override
    public byte[] sha256(byte[] bytes) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.reset();
            return messageDigest.digest(bytes);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Signs with an encryptor built for serialNo; on failure it returns null after logging,
     * without setting any error code.
     */
    @Override
    public byte[] signData(byte[] pidBlock, String serialNo) {
        byte[] bytes = null;
        try {
            PidEncryptorImpl signService = new PidEncryptorImpl(cachePath, serialNo);
            bytes = signService.sign(pidBlock);
        } catch (CommandException e) {
            Log.e("DallaVan", "error while digital signing ::" + e.getMessage());
        }

        return bytes;
    }

    /**
     * Builds from the context field's absolute cache path rather than from cachePath, and the
     * context argument is not read. Any exception is logged and swallowed, so the result is null
     * if construction failed, or a registry whose later setup steps were skipped.
     */
    public DeviceRegistry createRegistry(String serialNo, TokenSource tokenSource, Context context) {
        DeviceRegistry registry = null;
        try {
            registry = new DeviceRegistryImpl(this.context.getCacheDir().getAbsolutePath());
            // Unknown values fall back to PRODUCTION
            if (Environment.PRE_PROD.toString().equals(tokenSource.getEnvironment())) {
                registry.setEnvironment(Environment.PRE_PROD);
            } else if (Environment.PRODUCTION.toString().equals(tokenSource.getEnvironment())) {
                registry.setEnvironment(Environment.PRODUCTION);
            } else if (Environment.STAGING.toString().equals(tokenSource.getEnvironment())) {
                registry.setEnvironment(Environment.STAGING);
            } else {
                registry.setEnvironment(Environment.PRODUCTION);
            }

            // The key comes from a string resource of this app, read through the context field.
            registry.setSafetyNetApiKey(this.context.getString(R.string.safety_net_api_key));
            // The model id and service id must match the OTP parameters set in isOtpRequired.
            registry.initialize(serialNo, InfoActivity.hostId, "SCRIPT", "1.0.2", "METSL.AND.001");
        } catch (Exception e) {
            Log.e("ContentValues", e.getMessage(), e);
        }

        return registry;
    }
}
