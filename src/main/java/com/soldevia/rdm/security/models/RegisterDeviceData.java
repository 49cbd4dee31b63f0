/*
 * A mutable bean for the device key data of a rotation request, with a plain getter and setter for
 * every field and no checks. One type serves both calls: the POST uses the newDeviceKey fields,
 * the PUT uses status and errorMessage, and the fields a call does not use stay null.
 */
package com.soldevia.rdm.security.models;

/**
 * The device key data of a key rotation request: the new public key in the POST, the outcome in
 * the PUT.
 */
public class RegisterDeviceData {

  private String modelId;
  private String deviceCode;
  private String serialNo;
  /**
   * A primitive long, so an unset timestamp is 0, not null.
   */
  private long timestamp;
  /**
   * The new key travels as two separate texts rather than as one encoded key. This is the same
   * split TRDeviceResponseData uses for the UIDAI keys.
   */
  private String newDeviceKeyModulas;
  private String newDeviceKeyPublicExponent;
  private String txnId;
  private String status;
  /**
   * Sits beside status so that the PUT can carry the reason along with a failed outcome.
   */
  private String errorMessage;
  private String signature;

  public String getModelId() {
    return modelId;
  }

  public void setModelId(String modelId) {
    this.modelId = modelId;
  }

  public String getDeviceCode() {
    return deviceCode;
  }

  public void setDeviceCode(String deviceCode) {
    this.deviceCode = deviceCode;
  }

  public String getSerialNo() {
    return serialNo;
  }

  public void setSerialNo(String serialNo) {
    this.serialNo = serialNo;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public String getNewDeviceKeyModulas() {
    return newDeviceKeyModulas;
  }

  public void setNewDeviceKeyModulas(String newDeviceKeyModulas) {
    this.newDeviceKeyModulas = newDeviceKeyModulas;
  }

  public String getNewDeviceKeyPublicExponent() {
    return newDeviceKeyPublicExponent;
  }

  public void setNewDeviceKeyPublicExponent(String newDeviceKeyPublicExponent) {
    this.newDeviceKeyPublicExponent = newDeviceKeyPublicExponent;
  }

  public String getTxnId() {
    return txnId;
  }

  public void setTxnId(String txnId) {
    this.txnId = txnId;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }
}
