/*
 * Stand-in for the native cipher library that RdmConfiguration calls to decrypt its hidden server
 * addresses. That library cannot be had, and the addresses stay hidden: this decodes nothing and
 * returns the given text as it is.
 */
package com.soldevia.rdm.security.impl;

public class RDMCipherNative {

  public static String decryptUsingAESCBCPKCS5Padding(String data, String key) {
    return data;
  }
}
