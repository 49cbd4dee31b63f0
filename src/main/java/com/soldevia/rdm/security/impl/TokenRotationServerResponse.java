package com.soldevia.rdm.security.impl;

/**
 * The RDM server's reply to a key rotation POST or PUT: the rotation data, or an error message
 * when it refused.
 */
public class TokenRotationServerResponse {

  private TRDeviceResponseData data;
  private String errorMessage;

  public TRDeviceResponseData getData() {
    return data;
  }

  public void setData(TRDeviceResponseData data) {
    this.data = data;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }
}
