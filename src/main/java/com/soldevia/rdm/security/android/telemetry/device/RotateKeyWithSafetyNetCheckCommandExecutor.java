/*
 * Carries out key rotation with a SafetyNet check. After reading this device's code and decrypting
 * the command payload, it parses the payload for a nonce and asks the verifier for an attestation
 * using the configured API key. If the command's device code matches, it sends a key-rotation
 * telemetry request carrying the attestation result or its error code and message. Failures of the
 * check itself are folded into the request instead of aborting it. Other failures are recorded on
 * the completion detail and can trigger broadcasts, and the result is reported afterwards.
 */
package com.soldevia.rdm.security.android.telemetry.device;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Application;
import android.content.Intent;

import rdm.client.lib.core.app.context.AppContextHolder;
import rdm.client.lib.core.device.crypto.CommandDecryptor;
import rdm.client.lib.core.device.command.CommandExecutor;
import rdm.client.lib.core.exception.CallLogException;
import rdm.client.lib.core.exception.CommandException;
import rdm.client.lib.core.exception.SafetyNetException;
import rdm.client.lib.core.telemetry.TelemetryRequest;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.CommandResultReporter;
import com.soldevia.rdm.security.impl.KeyRotationTelemetry;
import com.soldevia.rdm.security.impl.RdmUtils;
import com.soldevia.rdm.security.impl.SafetyNetConfig;
import com.soldevia.rdm.security.impl.SafetyNetErrorCode;
import com.soldevia.rdm.security.impl.SafetyNetVerifier;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;
import com.soldevia.rdm.security.models.KeyRotationRequestParams;
import com.soldevia.rdm.security.models.KeyRotationWithSafetyNet;
import com.soldevia.rdm.security.models.SafetyNetCheckResponse;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Executes the key rotation command with a SafetyNet check and sends the key rotation request.
 */

public class RotateKeyWithSafetyNetCheckCommandExecutor implements CommandExecutor {

  private CommandDecryptor decryptor = new CommandDecryptor();

  /**
   * These are broadcast actions and extra keys. The first three describe a failed check; the last
   * two cover the case where the device certificate has also expired.
   */
  private static final String SAFETY_NET_CHECK_FAILED_INTENT = "SAFETY_NET_CHECK_FAILED_INTENT";
  private static final String SAFETY_NET_CHECK_FAILED_ERROR_CODE = "SAFETY_NET_CHECK_FAILED_ERROR_CODE";
  private static final String SAFETY_NET_CHECK_FAILED_ERROR_MESSAGE = "SAFETY_NET_CHECK_FAILED_ERROR_MESSAGE";
  private static final String SAFETY_NET_CHECK_FAILED_AND_MC_EXPIRED_INTENT = "SAFETY_NET_CHECK_FAILED_AND_MC_EXPIRED_INTENT";
  private static final String SAFETY_NET_CHECK_FAILED_AND_MC_EXPIRED_ERROR_MESSAGE = "SAFETY_NET_CHECK_FAILED_AND_MC_EXPIRED_ERROR_MESSAGE";

  /**
   * Parses the decrypted payload into KeyRotationWithSafetyNet, ignoring fields it does not know.
   * Jackson's JsonParseException and JsonMappingException are both IOExceptions, so every parse
   * failure comes out wrapped in a plain Exception.
   */
  private KeyRotationWithSafetyNet getKeyRotationWithSafetyNet(String commandData) throws Exception {
    try {
      ObjectMapper mapper = new ObjectMapper();
      mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
      return mapper.readValue(commandData, KeyRotationWithSafetyNet.class);
    } catch (JsonParseException e) {
      throw new Exception(e);
    } catch (JsonMappingException e) {
      throw new Exception(e);
    } catch (IOException e) {
      throw new Exception(e);
    }
  }

  /**
   * Lets no Exception escape. It starts from an empty response, and on each caught failure it
   * fills in an error code and message in place of a result. Catch order matters: the final
   * Exception branch also receives the wrapped parse errors from getKeyRotationWithSafetyNet and
   * maps them to the unknown-error code.
   */
  private SafetyNetCheckResponse getSafetyNetCheckResponse(String commandData) {
    SafetyNetCheckResponse safetyNetCheckResponse = new SafetyNetCheckResponse();
    SafetyNetVerifier safetyNetVerifier = new SafetyNetVerifier();
    try {
      KeyRotationWithSafetyNet keyRotationWithSafetyNet = getKeyRotationWithSafetyNet(commandData);
      String nonce = keyRotationWithSafetyNet.getSafetyNetNonce();
      String apiKey = SafetyNetConfig
          .getProperty(null, "SAFETY_NET_API_KEY");
      safetyNetCheckResponse = safetyNetVerifier.verify(apiKey, nonce);
    } catch (SafetyNetException e) {
      RdmUtils.log("SafetyNet error got in getSafetyNetCheckResponse()");
      safetyNetCheckResponse.setErrorCode(Integer.valueOf(e.getErrorCode()));
      safetyNetCheckResponse.setErrorMessage(e.getMessage());
    } catch (CallLogException e) {
      RdmUtils.logError("Unable to get safetyNet API key", e);
      SafetyNetErrorCode safetyNetErrorCode = SafetyNetErrorCode.SAFETY_NET_API_KEY_NOT_FOUND;
      safetyNetCheckResponse.setErrorCode(safetyNetErrorCode.getCode());
      safetyNetCheckResponse.setErrorMessage(safetyNetErrorCode.getMessage());
    } catch (CommandException e) {
      RdmUtils.log("RDMException got in getSafetyNetCheckResponse()");
      safetyNetCheckResponse.setErrorCode(Integer.valueOf(e.getErrorCode()));
      safetyNetCheckResponse.setErrorMessage(e.getMessage());
    } catch (Exception e) {
      RdmUtils.logError("Unable to get safetyNet nonce", e);
      safetyNetCheckResponse.setErrorCode(SafetyNetErrorCode.SAFETY_NET_UNKNOWN_ERROR.getCode());
      safetyNetCheckResponse.setErrorMessage(e.getMessage());
    }
    return safetyNetCheckResponse;
  }

  /**
   * Broadcasts only when isCertificateExpired returns true; a CommandException from that check is
   * logged and dropped.
   */
  private void notifyKeyRotationFailureBroadCast(String appDirPath, String deviceId) {
    try {
      if (!RdmUtils.isCertificateExpired(appDirPath, deviceId)) {
        return;
      }

      Application application = AppContextHolder.getContext();
      Intent intent = new Intent(SAFETY_NET_CHECK_FAILED_AND_MC_EXPIRED_INTENT);
      intent.putExtra(SAFETY_NET_CHECK_FAILED_AND_MC_EXPIRED_ERROR_MESSAGE,
          "Keyrotation with safetynet failed but mc certificate is expired.");
      LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    } catch (CommandException e) {
      RdmUtils.log(e.getMessage());
    }
  }

  /**
   * Sends the failed-check broadcast with the error code and message, then the expired-certificate
   * broadcast if it applies. Catching Throwable keeps a broadcast failure from escaping the catch
   * block in executeCommand, so the report still goes out.
   */
  private void sendSafetyNetFailedBroadcast(String appDirPath, String errorCode,
      String errorMessage, String deviceId) {
    try {
      Application application = AppContextHolder.getContext();
      Intent intent = new Intent(SAFETY_NET_CHECK_FAILED_INTENT);
      intent.putExtra(SAFETY_NET_CHECK_FAILED_ERROR_CODE, errorCode);
      intent.putExtra(SAFETY_NET_CHECK_FAILED_ERROR_MESSAGE, errorMessage);
      RdmUtils.log("Sending broadcast for safetyNet check failed");
      LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
      // This is called after the first broadcast, so the certificate check runs only once that
      // broadcast has been sent without throwing.
      notifyKeyRotationFailureBroadCast(appDirPath,deviceId);
    } catch (Throwable throwable) {
      RdmUtils.logError(
          "Error occured while sending safetyNetCheck failed broadcast. errorMessage : " + throwable
              .getMessage(), throwable);
    }
  }

  @Override
  public void executeCommand(CommandDetails commandDetails, String appDirPath, String deviceId,
      String customerCode, int envId, String modelId) {
    RdmUtils.log("Rotate Key With SafetyNet Check Command Executor - Started.");
    CommandCompletedEventDetail completedEventDetail = new CommandCompletedEventDetail();
    completedEventDetail.setCommandId(commandDetails.getCommandId());
    try {
      String dallaVanVersion = commandDetails.getDallaVanVersion();
      String deviceCode = decryptor.getDeviceCode(appDirPath, deviceId);
      String commandDataEncrypted = commandDetails.getCommandData();
      String sessionKeyEncrypted = commandDetails.getEncSessionKey();
      String timestamp = commandDetails.getTimestamp();
      String commandData = "";
      // An empty payload skips decryption. commandData then stays empty, Jackson rejects the empty
      // content, and the check ends with the unknown-error code.
      if (RdmUtils.length(commandDataEncrypted) != 0) {
        commandData = decryptor
            .decryptCommandData(commandDataEncrypted, sessionKeyEncrypted, timestamp, appDirPath,
                deviceId);
      }
      RdmUtils.log("Decrypted CommandData::" + commandData);
      // The check runs before the device-code comparison, so the verifier is called even when the
      // command targets another device code and no request is sent.
      SafetyNetCheckResponse safetyNetCheckResponse = getSafetyNetCheckResponse(commandData);
      // A mismatch sends nothing and sets no error, so the command is reported as completed
      // without an error message.
      if (deviceCode.equals(commandDetails.getDeviceCode())) {
        TelemetryRequest request = new KeyRotationTelemetry(appDirPath);
        request.setEnvironment(commandDetails.getEnvironment());
        request.setMode(envId);
        // The request id is the modelId argument. The params take the model id from the command,
        // the serial number from deviceId and the host id from customerCode.
        request.setRequestId(modelId);
        request.setDallaVanVersion(dallaVanVersion);
        KeyRotationRequestParams keyRotationRequestParams = new KeyRotationRequestParams();
        keyRotationRequestParams.setModelId(commandDetails.getModelId());
        keyRotationRequestParams.setSerialNo(deviceId);
        keyRotationRequestParams.setHostId(customerCode);
        keyRotationRequestParams.setDallaVanVersion(dallaVanVersion);
        // The attestation result and any error code and message all travel in the params, so the
        // server also learns of a failed check.
        if (safetyNetCheckResponse != null) {
          RdmUtils.log("safetyNetCheckResponse from client is not null. errorCode : " + safetyNetCheckResponse.getErrorCode());
          keyRotationRequestParams.setSafetyNetResponse(safetyNetCheckResponse.getJwsResult());
          keyRotationRequestParams.setSafetyNetErrorCode(safetyNetCheckResponse.getErrorCode());
          keyRotationRequestParams.setSafetyNetErrorMessage(safetyNetCheckResponse.getErrorMessage());
        }
        request.send(keyRotationRequestParams);
        RdmUtils.log("Key rotation with safetyNet Completed thru Telemetry.");
      }
    } catch (SafetyNetException safetyNetException) {
      RdmUtils.log(
          "SafetyNet error occured during executing Rotate Key With SafetyNet Command. errorMessage : "
              + safetyNetException.getMessage() + " :: errorCode : " + safetyNetException
              .getErrorCode());
      completedEventDetail.setErrorMessage(safetyNetException.getMessage());
      sendSafetyNetFailedBroadcast(appDirPath, safetyNetException.getErrorCode(),
          safetyNetException.getMessage(), deviceId);
    } catch (Throwable e) {
      RdmUtils.log("Error Executing Command:" + e.getMessage());
      completedEventDetail.setErrorMessage(e.getMessage());
      // This runs after the error is recorded and swallows its own CommandException, so the report
      // below still goes out.
      notifyKeyRotationFailureBroadCast(appDirPath,deviceId);
    }
    // This is reached after success or either catch branch; only the error message on the detail
    // differs.
    CommandResultReporter commandResultReporter = new CommandResultReporter();
    commandResultReporter.report(appDirPath, commandDetails, completedEventDetail);
  }
}
