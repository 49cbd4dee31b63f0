package com.soldevia.rdm.security.impl;

/**
 * The RDM server environments. Each one has its own configuration in RdmConfiguration.
 */
public enum Environment {
  QA,
  STAGING,
  PRE_PROD,
  PRODUCTION
}
