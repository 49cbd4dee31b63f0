package com.soldevia.rdm.security.impl;

import android.content.Context;

import dallavan.metsl.metslrdservice.R;

import rdm.client.lib.core.app.context.AppContextHolder;
import rdm.client.lib.core.exception.CallLogException;

/**
 * SafetyNet settings kept in the app's resources. SAFETY_NET_API_KEY is the app's
 * safety_net_api_key string; no other key has a value.
 */
public class SafetyNetConfig {

  /**
   * Reads from the given Context, or from the application when it is null. Throws when the key
   * has no value or its value is empty.
   */
  public static String getProperty(Object context, String key) throws CallLogException {
    Context source = context != null ? (Context) context : AppContextHolder.getContext();
    String value = null;
    if ("SAFETY_NET_API_KEY".equals(key)) {
      value = source.getString(R.string.safety_net_api_key);
    }
    if (RdmUtils.length(value) == 0) {
      throw new CallLogException("No value for " + key);
    }
    return value;
  }
}
