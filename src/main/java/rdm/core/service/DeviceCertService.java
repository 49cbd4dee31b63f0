package rdm.core.service;

import rdm.client.lib.core.exception.CommandException;

/**
 * Reads what registration stored for a device. Each method throws when it is not there.
 */
public interface DeviceCertService {

  String getDeviceCode(String serialNo) throws CommandException;

  /**
   * The signed device certificate as Base64 text.
   */
  String getSignedDeviceCert(String serialNo) throws CommandException;

  String getUidaiPublicKey() throws CommandException;
}
