package com.soldevia.rdm.security.models;

/**
 * The RDM server's answer to a registration request. The key texts are Base64, in the forms
 * DeviceService keeps them.
 */
public class DeviceRegistrationResponse {

  private String status;
  private ResponseErrors errors = new ResponseErrors();
  private String deviceCode;
  private String signedDeviceCert;
  private String uidaiKey;

  public String getStatus() {
    return status;
  }

  /**
   * Never null: an answer without errors gives an empty list.
   */
  public ResponseErrors getErrors() {
    return errors;
  }

  public String getDeviceCode() {
    return deviceCode;
  }

  public String getSignedDeviceCert() {
    return signedDeviceCert;
  }

  public String getUidaiKey() {
    return uidaiKey;
  }
}
