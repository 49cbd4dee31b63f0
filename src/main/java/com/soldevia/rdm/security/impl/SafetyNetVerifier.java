package com.soldevia.rdm.security.impl;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.Task;
import com.soldevia.rdm.security.models.SafetyNetCheckResponse;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import rdm.client.lib.core.app.context.AppContextHolder;
import rdm.client.lib.core.exception.CommandException;
import rdm.client.lib.core.exception.SafetyNetException;

/**
 * Runs a Play Services SafetyNet attestation of a server nonce.
 */
public class SafetyNetVerifier {

  private static final long TIMEOUT_SECONDS = 30;
  private static final String UNKNOWN_ERROR =
      String.valueOf(SafetyNetErrorCode.SAFETY_NET_UNKNOWN_ERROR.getCode());

  /**
   * Attests the nonce's UTF-8 bytes and waits for the outcome, at most TIMEOUT_SECONDS. The wait
   * does not need the main thread: the outcome is taken on the thread that completes the task.
   * Every failure throws SafetyNetException with an integer error code as text: the attestation's
   * status code, CommonStatusCodes.TIMEOUT when no outcome came in time, else
   * SAFETY_NET_UNKNOWN_ERROR's code.
   */
  public SafetyNetCheckResponse verify(String apiKey, String nonce) throws CommandException {
    Task<SafetyNetApi.AttestationResponse> task = SafetyNet.getClient(AppContextHolder.getContext())
        .attest(nonce.getBytes(StandardCharsets.UTF_8), apiKey);
    CountDownLatch done = new CountDownLatch(1);
    task.addOnCompleteListener(Runnable::run, completed -> done.countDown());
    try {
      if (!done.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        throw new SafetyNetException(String.valueOf(CommonStatusCodes.TIMEOUT),
            "SafetyNet attestation timed out.");
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new SafetyNetException(UNKNOWN_ERROR, "SafetyNet attestation interrupted.");
    }
    if (!task.isSuccessful()) {
      Exception e = task.getException();
      if (e instanceof ApiException) {
        throw new SafetyNetException(String.valueOf(((ApiException) e).getStatusCode()),
            e.getMessage());
      }
      throw new SafetyNetException(UNKNOWN_ERROR,
          e != null ? e.getMessage() : "SafetyNet attestation cancelled.");
    }
    SafetyNetCheckResponse response = new SafetyNetCheckResponse();
    response.setJwsResult(task.getResult().getJwsResult());
    return response;
  }
}
