package com.soldevia.rdm.security.models;

/**
 * The ip and port that replace the host of every configured server address.
 */
public class DomainOverrideDetail {

  private final String ip;
  private final String port;

  public DomainOverrideDetail(String ip, String port) {
    this.ip = ip;
    this.port = port;
  }

  public String getIp() {
    return ip;
  }

  public String getPort() {
    return port;
  }
}
