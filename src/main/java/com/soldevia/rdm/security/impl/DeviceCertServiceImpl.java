package com.soldevia.rdm.security.impl;

import rdm.client.lib.core.device.DeviceService;
import rdm.client.lib.core.exception.CommandException;
import rdm.core.service.DeviceCertService;

import java.util.Properties;

/**
 * Reads the device code, signed device certificate and UIDAI key that registration stored under
 * the app directory.
 */
public class DeviceCertServiceImpl implements DeviceCertService {

  private final String appDirPath;

  public DeviceCertServiceImpl(String appDirPath) {
    this.appDirPath = appDirPath;
  }

  @Override
  public String getDeviceCode(String serialNo) throws CommandException {
    return readProperty(serialNo, "deviceCode");
  }

  /**
   * The certificate is stored as Base64 text and returned as it is.
   */
  @Override
  public String getSignedDeviceCert(String serialNo) throws CommandException {
    return readProperty(serialNo, "signedDeviceCert");
  }

  /**
   * The UIDAI key of the first registered device that has one.
   */
  @Override
  public String getUidaiPublicKey() throws CommandException {
    DeviceRegistryImpl registry = new DeviceRegistryImpl(appDirPath);
    for (String serialNo : DeviceService.getInstance().getSerialNumbers(appDirPath)) {
      String uidaiKey = DeviceService.getInstance().loadDeviceData(appDirPath, serialNo).getProperty("uidaiKey");
      if (uidaiKey != null && registry.isDeviceRegistered(serialNo)) {
        return uidaiKey;
      }
    }
    throw new CommandException("No registered device has a UIDAI key.");
  }

  private String readProperty(String serialNo, String key) throws CommandException {
    Properties deviceData = DeviceService.getInstance().loadDeviceData(appDirPath, serialNo);
    String value = deviceData.getProperty(key);
    if (value == null) {
      throw new CommandException("No " + key + " stored for device " + serialNo);
    }
    return value;
  }
}
