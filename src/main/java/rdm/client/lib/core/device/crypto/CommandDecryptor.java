package rdm.client.lib.core.device.crypto;

import org.bouncycastle.util.encoders.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import rdm.client.lib.core.device.DeviceService;
import rdm.client.lib.core.exception.CommandException;

/**
 * Reads what registration stored for a device and opens the encrypted data of its commands.
 */
public class CommandDecryptor {

  /**
   * Throws when the device is not registered or has no device code stored.
   */
  public String getDeviceCode(String appDirPath, String deviceId) throws CommandException {
    String deviceCode = DeviceService.getInstance().loadDeviceData(appDirPath, deviceId)
        .getProperty("deviceCode");
    if (deviceCode == null) {
      throw new CommandException("No device code stored for " + deviceId);
    }
    return deviceCode;
  }

  /**
   * The device's private key, stored by registration as Base64 PKCS#8. Throws when the device is
   * not registered or has no usable key stored.
   */
  public PrivateKey getDeviceKey(String appDirPath, String deviceId) throws CommandException {
    String deviceKey = DeviceService.getInstance().loadDeviceData(appDirPath, deviceId)
        .getProperty("deviceKey");
    if (deviceKey == null) {
      throw new CommandException("No device key stored for " + deviceId);
    }
    try {
      return KeyFactory.getInstance("RSA")
          .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(deviceKey)));
    } catch (GeneralSecurityException e) {
      throw new CommandException("Unable to read device key of " + deviceId, e);
    }
  }

  /**
   * Opens a command's data. The session key is the Base64 encSessionKey decrypted with the
   * device's private key (RSA/ECB/PKCS1Padding). The data is the Base64 of AES/GCM/NoPadding
   * ciphertext with its 128-bit tag, under that session key, whose IV is the last 12 bytes and
   * whose additional authenticated data is the last 16 bytes of the timestamp's UTF-8 text, as
   * for PID blocks. Returns the plain data as UTF-8 text.
   */
  public String decryptCommandData(String data, String encSessionKey, String timestamp,
      String appDirPath, String deviceId) throws CommandException {
    PrivateKey deviceKey = getDeviceKey(appDirPath, deviceId);
    try {
      Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      rsa.init(Cipher.DECRYPT_MODE, deviceKey);
      byte[] sessionKey = rsa.doFinal(Base64.decode(encSessionKey));

      byte[] ts = timestamp.getBytes(StandardCharsets.UTF_8);
      Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
      aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, "AES"),
          new GCMParameterSpec(128, Arrays.copyOfRange(ts, ts.length - 12, ts.length)));
      aes.updateAAD(Arrays.copyOfRange(ts, ts.length - 16, ts.length));
      return new String(aes.doFinal(Base64.decode(data)), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException e) {
      throw new CommandException("Unable to decrypt command data: " + e.getMessage(), e);
    }
  }
}
