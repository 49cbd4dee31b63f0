package com.soldevia.rdm.security.impl;

/**
 * Stands where the stores read their hidden SQL texts. No decoder is part of this program, so the
 * given text comes back as it is and the hidden text stays hidden.
 */
public class StringDecoder {

  public static String decode(String encoded) {
    return encoded;
  }
}
