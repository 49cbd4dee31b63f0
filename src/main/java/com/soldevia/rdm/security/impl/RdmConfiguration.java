/*
 * Holds default configuration values per environment in static maps shared by every instance.
 * getInstance maps a null environment to PRODUCTION, builds a new instance on every call and
 * refills the defaults under the class lock, so the last environment passed decides what
 * getProperty returns for all holders. URL entries pass through getDecryptedValue, which decrypts
 * with the native cipher, optionally rewrites the host from the domain override, and caches the
 * result per environment and input. setDomainOverride has to precede the first getInstance for an
 * environment, because overridden values are cached and never recomputed.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.models.DomainOverrideDetail;

import java.util.HashMap;
import java.util.Map;

public class RdmConfiguration
{

  /**
   * Raw override text passed to RdmUtils.getDomainOverride; a null result from that call means no
   * override applies.
   */
  private static String domainOverride = null;
  private static final Map<String, String> defaults = new HashMap<>();
  /**
   * Entries keep the value as first computed, override included, so later override changes do not
   * reach cached keys.
   */
  private static final Map<String, String> decryptedCache = new HashMap<>();
  private static RdmConfiguration instance = null;
  private static Environment environment = null;

  private RdmConfiguration(Environment environment) {
    RdmConfiguration.environment = environment;
  }
  /**
   * The defaults map is never cleared: each branch overwrites the same twelve keys, so an
   * environment matching no branch adds nothing and leaves whatever an earlier call stored.
   */
  public static RdmConfiguration getInstance(Environment environment) {
    if (null == environment)
      environment = Environment.PRODUCTION;
    // Instance creation and refilling happen under one lock so two concurrent calls cannot
    // interleave their puts.
    synchronized (RdmConfiguration.class) {
      instance = new RdmConfiguration(environment);
      populateDefaults();
    }
    return instance;
  }

  protected static void setDomainOverride(String domain) {
    domainOverride = domain;
  }

  private static void populateDefaults() {
    if (environment.equals(Environment.STAGING)) {
      defaults.put("rdm.registration.url", getDecryptedValue(""));
      defaults.put("rdm.token.requisite.url", getDecryptedValue(""));
      defaults.put("rdm.keyrotation.url", getDecryptedValue(""));
      defaults.put("rdm.telemetry.url", getDecryptedValue(""));
      defaults.put("rdm.ssl.certificate.url", getDecryptedValue(""));
      defaults.put("tenant.public.key.id", "YOUR_TENANT_PUBLIC_KEY_ID");
      defaults.put("mtom.authentication.required", "true");
      defaults.put("telemetry.request.time.interval", "1200000");
      defaults.put("device.public.key", "");
      defaults.put("enable.debug.logs", "false");
      defaults.put("tenant.code", "YOUR_TENANT_CODE");
      defaults.put("sdk.version", "1.32");
    } else {
      if (environment.equals(Environment.PRE_PROD)) {
        defaults.put("rdm.registration.url", getDecryptedValue(""));
        defaults.put("rdm.token.requisite.url", getDecryptedValue(""));
        defaults.put("rdm.keyrotation.url", getDecryptedValue(""));
        defaults.put("rdm.telemetry.url", getDecryptedValue(""));
        defaults.put("rdm.ssl.certificate.url", getDecryptedValue(""));
        defaults.put("tenant.public.key.id", "YOUR_TENANT_PUBLIC_KEY_ID");
        defaults.put("mtom.authentication.required", "true");
        defaults.put("telemetry.request.time.interval", "1200000");
        defaults.put("device.public.key", "");
        defaults.put("enable.debug.logs", "false");
        defaults.put("tenant.code", "YOUR_TENANT_CODE");
        defaults.put("sdk.version", "1.32");
      } else {
        if (environment.equals(Environment.PRODUCTION)) {
          defaults.put("rdm.registration.url", getDecryptedValue(""));
          defaults.put("rdm.token.requisite.url", getDecryptedValue(""));
          defaults.put("rdm.keyrotation.url", getDecryptedValue(""));
          defaults.put("rdm.telemetry.url", getDecryptedValue(""));
          defaults.put("rdm.ssl.certificate.url", getDecryptedValue(""));
          // Production differs from the other three branches only in the tenant key id, tenant
          // code and telemetry interval.
          defaults.put("tenant.public.key.id", "YOUR_PROD_TENANT_PUBLIC_KEY_ID");
          defaults.put("mtom.authentication.required", "true");
          defaults.put("telemetry.request.time.interval", "10800000");
          defaults.put("device.public.key", "");
          defaults.put("enable.debug.logs", "false");
          defaults.put("tenant.code", "YOUR_PROD_TENANT_CODE");
          defaults.put("sdk.version", "1.32");
          // Returning here ends production handling before the QA check.
          return;
        }if (environment.equals(Environment.QA)) {
          defaults.put("rdm.registration.url", getDecryptedValue(""));
          defaults.put("rdm.token.requisite.url", getDecryptedValue(""));
          defaults.put("rdm.keyrotation.url", getDecryptedValue(""));
          defaults.put("rdm.telemetry.url", getDecryptedValue(""));
          defaults.put("rdm.ssl.certificate.url", getDecryptedValue(""));
          defaults.put("tenant.public.key.id", "YOUR_TENANT_PUBLIC_KEY_ID");
          defaults.put("mtom.authentication.required", "true");
          defaults.put("telemetry.request.time.interval", "1200000");
          defaults.put("device.public.key", "");
          defaults.put("enable.debug.logs", "false");
          defaults.put("tenant.code", "YOUR_TENANT_CODE");
          defaults.put("sdk.version", "1.32");
        }
      }
    }
  }
  /**
   * Reads the shared static map without locking; returns null for any key no branch stored.
   */
  public String getProperty(String key) {
    return defaults.get(key);
  }

  // Decrypts a value for the current environment once and caches the result.
  private static String getDecryptedValue(String data)
  {
    // Prefixed with the environment so the same input decrypts separately for each environment.
    String cacheKey = environment + data;
    String value = decryptedCache.get(cacheKey);
    if (null != value) {
      return value;
    }
    value = RDMCipherNative.decryptUsingAESCBCPKCS5Padding(data, environment.name());
    // The override is applied before caching, so the cache holds the rewritten URL.
    if (hasDomainOverride()) {
      value = applyDomainOverride(value);
    }
    decryptedCache.put(cacheKey, value);
    return value;
  }

  private static boolean hasDomainOverride() {
    return null != RdmUtils.getDomainOverride(domainOverride);
  }

  // Replaces the host of the URL with the override's ip and port, keeping scheme and path.
  private static String applyDomainOverride(String actual) {
    DomainOverrideDetail override = RdmUtils.getDomainOverride(domainOverride);

    String[] subString = actual.split("//");
    String[] domainPart = subString[1].split("/", 2);
    actual = subString[0] + "//" + override.getIp() + ":" + override.getPort() + "/" + domainPart[1];
    return actual;
  }
}
