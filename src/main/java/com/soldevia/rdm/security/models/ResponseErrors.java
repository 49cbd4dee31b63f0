package com.soldevia.rdm.security.models;

/**
 * The error texts of an RDM server answer.
 */
public class ResponseErrors {

  private String[] errors = new String[0];

  public String[] getErrors() {
    return errors;
  }
}
