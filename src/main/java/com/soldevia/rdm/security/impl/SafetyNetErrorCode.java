package com.soldevia.rdm.security.impl;

/**
 * SafetyNet outcomes the client reports itself, apart from the attestation's own status codes.
 */
public enum SafetyNetErrorCode {
  SAFETY_NET_API_KEY_NOT_FOUND(1001, "SafetyNet API key not found."),
  SAFETY_NET_UNKNOWN_ERROR(1000, "Unknown SafetyNet error.");

  private final int code;
  private final String message;

  SafetyNetErrorCode(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
}
