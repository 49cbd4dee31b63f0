/*
 * Holds the fields of one key rotation request as a mutable bean. Each private field has a plain
 * getter and setter with no checks, copies or defaults, so every field stays null until it is set.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.models.RegisterDeviceData;

/**
 * The JSON body of the key rotation POST and PUT.
 */
public class KeyRotationData {

  /**
   * The setter keeps the reference it is given, so later changes to that RegisterDeviceData object
   * show through this field.
   */
  private RegisterDeviceData deviceKeyData;
  private String keyGenType;
  private String tenantPublicKeyId;
  private String hostId;
  private String dallaVanVersion;
  private String complianceLevel;
  private String safetyNetResponse;
  /**
   * Integer rather than int, so a missing error code reads as null instead of 0.
   */
  private Integer safetyNetErrorCode;
  private String safetyNetErrorMessage;

  public RegisterDeviceData getDeviceKeyData() {
    return deviceKeyData;
  }

  public void setDeviceKeyData(RegisterDeviceData deviceKeyData) {
    this.deviceKeyData = deviceKeyData;
  }

  public String getKeyGenType() {
    return keyGenType;
  }

  public void setKeyGenType(String keyGenType) {
    this.keyGenType = keyGenType;
  }

  public String getTenantPublicKeyId() {
    return tenantPublicKeyId;
  }

  public void setTenantPublicKeyId(String tenantPublicKeyId) {
    this.tenantPublicKeyId = tenantPublicKeyId;
  }

  public String getHostId() {
    return hostId;
  }

  public void setHostId(String hostId) {
    this.hostId = hostId;
  }

  public String getDallaVanVersion() {
    return dallaVanVersion;
  }

  public void setDallaVanVersion(String dallaVanVersion) {
    this.dallaVanVersion = dallaVanVersion;
  }

  public String getComplianceLevel() {
    return complianceLevel;
  }

  public void setComplianceLevel(String complianceLevel) {
    this.complianceLevel = complianceLevel;
  }

  public String getSafetyNetResponse() {
    return safetyNetResponse;
  }

  public void setSafetyNetResponse(String safetyNetResponse) {
    this.safetyNetResponse = safetyNetResponse;
  }

  public Integer getSafetyNetErrorCode() {
    return safetyNetErrorCode;
  }

  /**
   * Null is accepted and clears any earlier code; nothing here unboxes the value, so null throws
   * nothing.
   */
  public void setSafetyNetErrorCode(Integer safetyNetErrorCode) {
    this.safetyNetErrorCode = safetyNetErrorCode;
  }

  public String getSafetyNetErrorMessage() {
    return safetyNetErrorMessage;
  }

  public void setSafetyNetErrorMessage(String safetyNetErrorMessage) {
    this.safetyNetErrorMessage = safetyNetErrorMessage;
  }
}
