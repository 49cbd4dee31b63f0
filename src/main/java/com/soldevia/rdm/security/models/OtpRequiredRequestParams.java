/*
 * Holds the device details the OTP check sends, filled by setters. Only serialNo has a getter, and
 * the fields are those of DeviceRegistrationRequestParams without dallaVanVersion, idHash and otp.
 */
package com.soldevia.rdm.security.models;

/**
 * What the OTP check sends about a device.
 */
public class OtpRequiredRequestParams {

  private String serialNo;
  private String hostId;
  private String modelId;
  private String dallaVanId;
  private String complianceLevel;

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

  public void setComplianceLevel(String complianceLevel) {
    this.complianceLevel = complianceLevel;
  }
}
