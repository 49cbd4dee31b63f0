/*
 * A mutable holder of the device and host details for a key rotation request, passed to
 * TelemetryRequest.send. Each field has a plain getter and setter with no checks. The three
 * safetyNet fields stay null unless they are set.
 */
package com.soldevia.rdm.security.models;

/**
 * What a key rotation request is about: the device, its host and, for the SafetyNet variant, the
 * attestation outcome.
 */
public class KeyRotationRequestParams {

  private String modelId;
  private String serialNo;
  private String hostId;
  private String dallaVanVersion;
  private String complianceLevel;
  /**
   * These three have the same types as SafetyNetCheckResponse's jwsResult, errorCode and
   * errorMessage, so an attestation outcome can be copied across one field at a time.
   */
  private String safetyNetResponse;
  /**
   * An Integer, not an int, so an absent error code stays null instead of reading as 0.
   */
  private Integer safetyNetErrorCode;
  private String safetyNetErrorMessage;

  public String getModelId() {
    return modelId;
  }

  public void setModelId(String modelId) {
    this.modelId = modelId;
  }

  public String getSerialNo() {
    return serialNo;
  }

  public void setSerialNo(String serialNo) {
    this.serialNo = serialNo;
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
