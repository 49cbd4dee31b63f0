package com.soldevia.rdm.security.impl;

import java.util.Properties;

import rdm.client.lib.core.device.DeviceService;
import rdm.client.lib.core.exception.CommandException;

/**
 * Marks a registered device as suspended in its stored data.
 */
public class DeviceSuspender {

  /**
   * Throws when the device is not registered.
   */
  public void suspend(String appDirPath, String serialNo) throws CommandException {
    DeviceService deviceService = DeviceService.getInstance();
    Properties data = deviceService.loadDeviceData(appDirPath, serialNo);
    data.setProperty("suspended", "true");
    deviceService.saveDeviceData(appDirPath, serialNo, data);
  }
}
