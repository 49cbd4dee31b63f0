/*
 * A plain mutable bean with no logic: each field is set and read through its own setter and
 * getter, nothing is checked or converted, and a field the reply lacks stays null, or 0 for
 * timestamp. TokenRotationServerResponse carries one of these as its data.
 */
package com.soldevia.rdm.security.impl;

/**
 * The rotation data of the RDM server's reply: the transaction, the device's new signed
 * certificate, the UIDAI keys, and the server's signature over them (the text
 * KeyRotationClient.buildSignedDataString builds).
 */
public class TRDeviceResponseData {

  private String modelId;
  private String deviceCode;
  private String txnId;
  private String status;
  /**
   * A primitive long, so an absent timestamp reads as 0 rather than null, and a caller cannot tell
   * a missing value from zero.
   */
  private long timestamp;
  private String signedDeviceCert;
  /**
   * The un-prefixed UIDAI fields form one set (uidaiKeyModulas, uidaiKeyPublicExponent, uidaiCI).
   * The three uidaiPreProd fields repeat the same three parts, so code that reads one set has a
   * matching field for each part in the other.
   */
  private String uidaiKeyModulas;
  private String uidaiKeyPublicExponent;
  private String uidaiCI;
  private String uidaiPreProdCI;
  private String uidaiPreProdKeyModulas;
  private String uidaiPreProdKeyPublicExponent;
  /**
   * Kept as text like every field except timestamp; nothing here parses or checks nonce or
   * signature, so any check on them happens wherever the reply is used.
   */
  private String nonce;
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

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public String getSignedDeviceCert() {
    return signedDeviceCert;
  }

  public void setSignedDeviceCert(String signedDeviceCert) {
    this.signedDeviceCert = signedDeviceCert;
  }

  public String getUidaiKeyModulas() {
    return uidaiKeyModulas;
  }

  public void setUidaiKeyModulas(String uidaiKeyModulas) {
    this.uidaiKeyModulas = uidaiKeyModulas;
  }

  public String getUidaiKeyPublicExponent() {
    return uidaiKeyPublicExponent;
  }

  public void setUidaiKeyPublicExponent(String uidaiKeyPublicExponent) {
    this.uidaiKeyPublicExponent = uidaiKeyPublicExponent;
  }

  public String getUidaiCI() {
    return uidaiCI;
  }

  public void setUidaiCI(String uidaiCI) {
    this.uidaiCI = uidaiCI;
  }

  public String getUidaiPreProdCI() {
    return uidaiPreProdCI;
  }

  public void setUidaiPreProdCI(String uidaiPreProdCI) {
    this.uidaiPreProdCI = uidaiPreProdCI;
  }

  public String getUidaiPreProdKeyModulas() {
    return uidaiPreProdKeyModulas;
  }

  public void setUidaiPreProdKeyModulas(String uidaiPreProdKeyModulas) {
    this.uidaiPreProdKeyModulas = uidaiPreProdKeyModulas;
  }

  public String getUidaiPreProdKeyPublicExponent() {
    return uidaiPreProdKeyPublicExponent;
  }

  public void setUidaiPreProdKeyPublicExponent(String uidaiPreProdKeyPublicExponent) {
    this.uidaiPreProdKeyPublicExponent = uidaiPreProdKeyPublicExponent;
  }

  public String getNonce() {
    return nonce;
  }

  public void setNonce(String nonce) {
    this.nonce = nonce;
  }

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }
}
