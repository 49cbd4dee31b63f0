package com.soldevia.rdm.security.models;

/**
 * An encrypted PID block: the PID and its SHA-256 hash encrypted under the session key, and the
 * session key encrypted under the UIDAI key.
 */
public class PidEncryptedData {

  private final byte[] encryptedPid;
  private final byte[] encryptedSessionKey;
  private final byte[] encryptedHmac;

  public PidEncryptedData(byte[] encryptedPid, byte[] encryptedSessionKey, byte[] encryptedHmac) {
    this.encryptedPid = encryptedPid;
    this.encryptedSessionKey = encryptedSessionKey;
    this.encryptedHmac = encryptedHmac;
  }

  public byte[] getEncryptedPid() {
    return encryptedPid;
  }

  public byte[] getEncryptedSessionKey() {
    return encryptedSessionKey;
  }

  public byte[] getEncryptedHmac() {
    return encryptedHmac;
  }
}
