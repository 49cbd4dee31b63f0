package com.soldevia.rdm.security.models;

/**
 * Outcome of a SafetyNet attestation: the JWS result when it passed, an error code and message
 * when it did not.
 */
public class SafetyNetCheckResponse {

  private String jwsResult;
  private Integer errorCode;
  private String errorMessage;

  public String getJwsResult() {
    return jwsResult;
  }

  public void setJwsResult(String jwsResult) {
    this.jwsResult = jwsResult;
  }

  public Integer getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(Integer errorCode) {
    this.errorCode = errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }
}
