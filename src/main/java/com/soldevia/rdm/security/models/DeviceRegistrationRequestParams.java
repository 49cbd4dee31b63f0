/*
 * Collects the device details and the OTP for one registration request through setters. Only
 * serialNo has a getter, so no code can read the other fields back through this class.
 */
package com.soldevia.rdm.security.models;

/**
 * What a registration request sends about a device, with the OTP the user entered.
 */
public class DeviceRegistrationRequestParams {

  private String serialNo;
  private String hostId;
  private String modelId;
  private String dallaVanId;
  private String dallaVanVersion;
  private String complianceLevel;
  private String idHash;
  /**
   * Stays null until setOtp is called.
   */
  private String otp;

  public String getSerialNo() {
    return serialNo;
  }

  public void setSerialNo(String serialNo) {
    this.serialNo = serialNo;
  }

  public void setHostId(String hostId) {
    this.hostId = hostId;
  }

  public void setModelId(String modelId) {
    this.modelId = modelId;
  }

  public void setDallaVanId(String dallaVanId) {
    this.dallaVanId = dallaVanId;
  }

  public void setDallaVanVersion(String dallaVanVersion) {
    this.dallaVanVersion = dallaVanVersion;
  }

  public void setComplianceLevel(String complianceLevel) {
    this.complianceLevel = complianceLevel;
  }

  public void setIdHash(String idHash) {
    this.idHash = idHash;
  }

  public void setOtp(String otp) {
    this.otp = otp;
  }
}
