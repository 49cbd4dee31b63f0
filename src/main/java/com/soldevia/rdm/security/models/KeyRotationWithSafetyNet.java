package com.soldevia.rdm.security.models;

/**
 * The decrypted data of the rotate key with SafetyNet check command.
 */
public class KeyRotationWithSafetyNet {

  private String safetyNetNonce;

  public String getSafetyNetNonce() {
    return safetyNetNonce;
  }

  public void setSafetyNetNonce(String safetyNetNonce) {
    this.safetyNetNonce = safetyNetNonce;
  }
}
