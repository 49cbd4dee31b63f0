/*
 * Checks DeviceRegistryImpl, DeviceCertServiceImpl and PidEncryptorImpl against device data
 * written directly through DeviceService into a new temporary folder per test. The store helper
 * saves key/value pairs as a serial's Properties, and then each reader is called for that serial.
 * Registration needs stored data without suspended=true, the UIDAI key is taken only from a
 * registered device, and encryption and signing need the uidaiKey and deviceKey entries. The
 * crypto tests undo each output with the JDK to show what it holds.
 */
package com.soldevia.rdm.security.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.soldevia.rdm.security.models.PidEncryptedData;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import rdm.client.lib.core.device.DeviceService;
import rdm.client.lib.core.exception.CommandException;

/**
 * The registration check and the readers of what registration stored, over DeviceService.
 */
public class DeviceDataTest {

    /**
     * Timestamp given to the encryptor. openGcm takes its last 12 bytes as the GCM IV and its last
     * 16 as the AAD.
     */
    private static final String TS = "2026-12-16T11:45:00";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String dir() {
        return folder.getRoot().getPath();
    }

    private static KeyPair rsaKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * keyValues alternates key and value, so an odd count throws ArrayIndexOutOfBoundsException on
     * the missing value. Each call saves a freshly built Properties for the serial.
     */
    private void store(String serial, String... keyValues) throws CommandException {
        Properties data = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.setProperty(keyValues[i], keyValues[i + 1]);
        }
        DeviceService.getInstance().saveDeviceData(dir(), serial, data);
    }

    @Test
    public void registeredMeansStoredAndNotSuspended() throws Exception {
        DeviceRegistryImpl registry = new DeviceRegistryImpl(dir());
        assertFalse(registry.isDeviceRegistered("S1"));
        store("S1", "deviceCode", "DC1");
        assertTrue(registry.isDeviceRegistered("S1"));
        store("S1", "deviceCode", "DC1", "suspended", "true");
        // suspended=true makes a stored device count as not registered.
        assertFalse(registry.isDeviceRegistered("S1"));
        // A null directory is rejected when the registry is built, not on first use.
        assertThrows(CommandException.class, () -> new DeviceRegistryImpl(null));
    }

    @Test
    public void missingDeviceDataEndsInCommandException() throws Exception {
        DeviceCertServiceImpl certService = new DeviceCertServiceImpl(dir());
        assertThrows(CommandException.class, () -> certService.getDeviceCode("NONE"));
        assertThrows(CommandException.class, () -> new PidEncryptorImpl(dir(), "NONE").encrypt(new byte[1], TS));
        assertThrows(CommandException.class, () -> new PidEncryptorImpl(dir(), "NONE").sign(new byte[1]));

        // With only deviceCode stored, the code can be read, but the signed cert, the UIDAI key,
        // encryption and signing still fail because their entries are not stored.
        store("S2", "deviceCode", "DC2");
        assertEquals("DC2", certService.getDeviceCode("S2"));
        assertThrows(CommandException.class, () -> certService.getSignedDeviceCert("S2"));
        assertThrows(CommandException.class, certService::getUidaiPublicKey);
        assertThrows(CommandException.class, () -> new PidEncryptorImpl(dir(), "S2").encrypt(new byte[1], TS));
        assertThrows(CommandException.class, () -> new PidEncryptorImpl(dir(), "S2").sign(new byte[1]));
    }

    @Test
    public void uidaiKeyComesFromARegisteredDevice() throws Exception {
        store("A-SUSPENDED", "uidaiKey", "KEY-A", "suspended", "true");
        store("B-NO-KEY", "deviceCode", "DC-B");
        store("C", "uidaiKey", "KEY-C");
        // The suspended device's key and the device with no key are both passed over, which leaves
        // C's key.
        assertEquals("KEY-C", new DeviceCertServiceImpl(dir()).getUidaiPublicKey());
    }

    @Test
    public void pidBlockOpensWithTheSessionKeyUnderTheUidaiKey() throws Exception {
        KeyPair uidai = rsaKeyPair();
        // The UIDAI key is stored as Base64 of its X.509 public key encoding.
        store("S3", "uidaiKey", Base64.toBase64String(uidai.getPublic().getEncoded()));
        byte[] pid = "<Pid ts=\"2026-12-16T11:45:00\"/>".getBytes(StandardCharsets.UTF_8);

        // Both entry points are called, but only the PRE_PROD call's output is opened below. The
        // other call serves to compare session keys.
        PidEncryptedData first = new PidEncryptorImpl(dir(), "S3").encryptWithEnvironment(pid, TS, Environment.PRE_PROD);
        PidEncryptedData second = new PidEncryptorImpl(dir(), "S3").encrypt(pid, TS);

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, uidai.getPrivate());
        // RSA with PKCS1 padding recovers a 32-byte session key, that is, an AES-256 key. The
        // second call's key differs, so each encryption makes a fresh key.
        byte[] sessionKey = rsa.doFinal(first.getEncryptedSessionKey());
        assertEquals(32, sessionKey.length);
        assertFalse(Arrays.equals(sessionKey, rsa.doFinal(second.getEncryptedSessionKey())));

        byte[] ts = TS.getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(pid, openGcm(sessionKey, ts, first.getEncryptedPid()));
        // The encrypted HMAC field opens to the plain SHA-256 digest of the PID, under the same
        // key, IV and AAD as the PID itself.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(pid),
                openGcm(sessionKey, ts, first.getEncryptedHmac()));
    }

    /**
     * Opens AES-GCM output with a 128-bit tag. With the 19-byte TS, the IV is bytes 7 to 18 and
     * the AAD is bytes 3 to 18. doFinal throws AEADBadTagException if the key, IV, AAD or data do
     * not match what was used to seal it.
     */
    private static byte[] openGcm(byte[] key, byte[] ts, byte[] data) throws Exception {
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, Arrays.copyOfRange(ts, ts.length - 12, ts.length)));
        aes.updateAAD(Arrays.copyOfRange(ts, ts.length - 16, ts.length));
        return aes.doFinal(data);
    }

    @Test
    public void deviceSignatureVerifiesWithTheDevicePublicKey() throws Exception {
        KeyPair device = rsaKeyPair();
        // deviceKey holds Base64 of the PKCS#8 private key encoding. sign must return a
        // SHA256withRSA signature that the matching public key verifies.
        store("S4", "deviceKey", Base64.toBase64String(device.getPrivate().getEncoded()));
        byte[] data = "pid block".getBytes(StandardCharsets.UTF_8);

        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(device.getPublic());
        verifier.update(data);
        assertTrue(verifier.verify(new PidEncryptorImpl(dir(), "S4").sign(data)));
    }
}
