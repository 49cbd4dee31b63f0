package com.soldevia.rdm.security.impl;

import rdm.client.lib.core.device.DeviceService;
import rdm.client.lib.core.exception.CommandException;
import rdm.core.service.PidEncryptor;

import com.soldevia.rdm.security.models.PidEncryptedData;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.DecoderException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts PID blocks under the UIDAI key and signs with the device key that registration stored
 * for one device.
 *
 * A PID block is encrypted with a fresh AES-256 session key in GCM mode, bound to the PID
 * timestamp: the IV is the last 12 bytes of ts and the additional data its last 16 bytes. The
 * SHA-256 hash of the PID is encrypted the same way, and the session key with RSA under the UIDAI
 * key.
 */
public class PidEncryptorImpl implements PidEncryptor {

  private final String appDirPath;
  private final String serialNo;

  public PidEncryptorImpl(String appDirPath, String serialNo) {
    this.appDirPath = appDirPath;
    this.serialNo = serialNo;
  }

  @Override
  public PidEncryptedData encrypt(byte[] pid, String ts) throws CommandException {
    return encryptPid(pid, ts);
  }

  /**
   * The device keeps the one UIDAI key of the environment it registered in, so the environment
   * picks nothing more.
   */
  @Override
  public PidEncryptedData encryptWithEnvironment(byte[] pid, String ts, Environment environment) throws CommandException {
    return encryptPid(pid, ts);
  }

  /**
   * SHA-256 with RSA signature of the data with the device key.
   */
  public byte[] sign(byte[] data) throws CommandException {
    String deviceKey = readProperty("deviceKey");
    try {
      PrivateKey privateKey = KeyFactory.getInstance("RSA")
        .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(deviceKey)));
      Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initSign(privateKey);
      signature.update(data);
      return signature.sign();
    } catch (GeneralSecurityException | DecoderException e) {
      throw new CommandException("Unable to sign with the device key of " + serialNo, e);
    }
  }

  private PidEncryptedData encryptPid(byte[] pid, String ts) throws CommandException {
    String uidaiKey = readProperty("uidaiKey");
    if (ts == null || ts.length() < 16) {
      throw new CommandException("PID timestamp too short: " + ts);
    }
    byte[] tsBytes = ts.getBytes(StandardCharsets.UTF_8);
    byte[] iv = Arrays.copyOfRange(tsBytes, tsBytes.length - 12, tsBytes.length);
    byte[] aad = Arrays.copyOfRange(tsBytes, tsBytes.length - 16, tsBytes.length);
    try {
      PublicKey publicKey = KeyFactory.getInstance("RSA")
        .generatePublic(new X509EncodedKeySpec(Base64.decode(uidaiKey)));
      KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
      keyGenerator.init(256);
      SecretKey sessionKey = keyGenerator.generateKey();

      byte[] encryptedPid = encryptAes(sessionKey, iv, aad, pid);
      byte[] encryptedHmac = encryptAes(sessionKey, iv, aad, MessageDigest.getInstance("SHA-256").digest(pid));

      Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      rsa.init(Cipher.ENCRYPT_MODE, publicKey);
      byte[] encryptedSessionKey = rsa.doFinal(sessionKey.getEncoded());
      return new PidEncryptedData(encryptedPid, encryptedSessionKey, encryptedHmac);
    } catch (GeneralSecurityException | DecoderException e) {
      throw new CommandException("Unable to encrypt the PID block of " + serialNo, e);
    }
  }

  private static byte[] encryptAes(SecretKey key, byte[] iv, byte[] aad, byte[] data) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
    cipher.updateAAD(aad);
    return cipher.doFinal(data);
  }

  private String readProperty(String key) throws CommandException {
    Properties deviceData = DeviceService.getInstance().loadDeviceData(appDirPath, serialNo);
    String value = deviceData.getProperty(key);
    if (value == null) {
      throw new CommandException("No " + key + " stored for device " + serialNo);
    }
    return value;
  }
}
