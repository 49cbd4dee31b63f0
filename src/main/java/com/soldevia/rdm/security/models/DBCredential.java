package com.soldevia.rdm.security.models;

/**
 * User name and password of the local Derby stores.
 */
public class DBCredential {

  private final String userName;
  private final String password;

  public DBCredential(String userName, String password) {
    this.userName = userName;
    this.password = password;
  }

  public String getUserName() {
    return userName;
  }

  public String getPassword() {
    return password;
  }
}
