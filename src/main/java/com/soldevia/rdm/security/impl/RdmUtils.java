package com.soldevia.rdm.security.impl;

import android.util.Log;

import com.soldevia.rdm.security.models.DomainOverrideDetail;

import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import app.main.core.client.storage.cache.model.CacheEntry;
import rdm.client.lib.core.app.context.AppContextHolder;
import rdm.client.lib.core.device.DeviceService;
import rdm.client.lib.core.exception.CommandException;
import rdm.store.db.ClientSettingsDb;

/**
 * Logging, configuration look-ups and small helpers shared by the RDM client library.
 */
public class RdmUtils {

  private static final String TAG = "RDM";

  public static void log(String message) {
    Log.i(TAG, message);
  }

  public static void logInfo(String message) {
    Log.i(TAG, message);
  }

  public static void logDebug(String message) {
    Log.d(TAG, message);
  }

  /**
   * Logs only when debug logging is enabled.
   */
  public static void logDebug(String message, boolean enabled) {
    if (enabled) {
      Log.d(TAG, message);
    }
  }

  public static void logError(String message, Throwable throwable) {
    Log.e(TAG, message, throwable);
  }

  /**
   * The configured value of the key for the environment.
   */
  public static String getConfigValue(String key, Environment environment) {
    return RdmConfiguration.getInstance(environment).getProperty(key);
  }

  /**
   * The value the server left in the settings store under cacheKey, else the configured value of
   * key. The configured value is also the answer when the store cannot be read.
   */
  public static String getServerConfigValue(String serverUrl, String cacheKey, String key,
      Environment environment) {
    if (AppContextHolder.getContext() != null) {
      try {
        CacheEntry entry = ClientSettingsDb.getInstance().getSetting(cacheKey);
        if (entry.getValue() != null) {
          return entry.getValue();
        }
      } catch (Exception e) {
        log("Unable to read the setting " + cacheKey + ":" + e.getMessage());
      }
    }
    return getConfigValue(key, environment);
  }

  /**
   * Base64 of the unsigned big-endian bytes of the value.
   */
  public static String encodeBigInteger(BigInteger value) {
    byte[] bytes = value.toByteArray();
    if (bytes.length > 1 && bytes[0] == 0) {
      bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
    }
    return Base64.toBase64String(bytes);
  }

  /**
   * Reads an override given as "ip:port"; null when none is given.
   */
  public static DomainOverrideDetail getDomainOverride(String domainOverride) {
    if (length(domainOverride) == 0) {
      return null;
    }
    String[] parts = domainOverride.split(":", 2);
    return new DomainOverrideDetail(parts[0], parts[1]);
  }

  /**
   * "ANDROID" where the Android framework is present, else "JAVA".
   */
  public static String getRuntimeType() {
    try {
      Class.forName("android.os.Build");
      return "ANDROID";
    } catch (ClassNotFoundException e) {
      return "JAVA";
    }
  }

  /**
   * Whether the signed device certificate stored for the device is past its end of validity.
   */
  public static boolean isCertificateExpired(String appDirPath, String deviceId) throws CommandException {
    Properties deviceData = DeviceService.getInstance().loadDeviceData(appDirPath, deviceId);
    String signedDeviceCert = deviceData.getProperty("signedDeviceCert");
    if (length(signedDeviceCert) == 0) {
      throw new CommandException("No signed device certificate for " + deviceId);
    }
    try {
      X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(Base64.decode(signedDeviceCert)));
      return certificate.getNotAfter().before(new Date());
    } catch (Exception e) {
      throw new CommandException("Unable to read the signed device certificate of " + deviceId, e);
    }
  }

  /**
   * Stores the customer code for the device whose stored device code is deviceCode.
   */
  public static void updateCustomerCode(String appDirPath, String customerCode, String deviceCode)
      throws CommandException {
    DeviceService deviceService = DeviceService.getInstance();
    for (String serialNo : deviceService.getSerialNumbers(appDirPath)) {
      Properties deviceData = deviceService.loadDeviceData(appDirPath, serialNo);
      if (deviceCode.equals(deviceData.getProperty("deviceCode"))) {
        deviceData.setProperty("customerCode", customerCode);
        deviceService.saveDeviceData(appDirPath, serialNo, deviceData);
      }
    }
  }

  /**
   * Length of the text, 0 for null.
   */
  public static int length(String text) {
    return text == null ? 0 : text.length();
  }

  /**
   * Length of the array, 0 for null.
   */
  public static int size(int[] values) {
    return values == null ? 0 : values.length;
  }

  /**
   * Embedded Derby URL of the database at path, creating it when absent.
   */
  public static String toDbUrl(String path) {
    return "jdbc:derby:" + path + ";create=true";
  }
}
