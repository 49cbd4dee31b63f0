/*
 * Carries out the key-rotation command. It reads this device's code and decrypts the command
 * payload when one is present. If the command is addressed to this device code, it sends a
 * key-rotation telemetry request built from the command and the call's arguments. Any Throwable is
 * recorded on the completion detail and may trigger a broadcast when the device certificate has
 * expired, and the result is reported once the catch is passed.
 */
package com.soldevia.rdm.security.android.telemetry.device;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Application;
import android.content.Intent;

import rdm.client.lib.core.app.context.AppContextHolder;
import rdm.client.lib.core.device.crypto.CommandDecryptor;
import rdm.client.lib.core.device.command.CommandExecutor;
import rdm.client.lib.core.exception.CommandException;
import rdm.client.lib.core.telemetry.TelemetryRequest;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.CommandResultReporter;
import com.soldevia.rdm.security.impl.KeyRotationTelemetry;
import com.soldevia.rdm.security.impl.RdmUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;
import com.soldevia.rdm.security.models.KeyRotationRequestParams;

/**
 * Executes the key rotation command and sends the key rotation request.
 */

public class RotateKeyCommandExecutor implements CommandExecutor {

  private CommandDecryptor decryptor = new CommandDecryptor();
  /**
   * These are the action and extra key of the expired-certificate broadcast that receivers listen
   * for.
   */
  private static final String INTENT_NAME = "KEY_ROTATE_FAILED_MC_EXPIRED_INTENT";
  private static final String INTENT_MESSAGE = "KEY_ROTATE_FAILED_MC_EXPIRED_MESSAGE";

  /**
   * Broadcasts only when isCertificateExpired returns true. A CommandException from that check is
   * logged and dropped, so the caller's error handling carries on.
   */
  private void notifyKeyRotationFailureBroadCast(String appDirPath, String deviceId) {
    try {
      if (!RdmUtils.isCertificateExpired(appDirPath, deviceId)) {
        return;
      }

      Application application = AppContextHolder.getContext();
      Intent intent = new Intent(INTENT_NAME);
      intent.putExtra(INTENT_MESSAGE, "KeyRotation failed but mc certificate is expired.");
      LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    } catch (CommandException e) {
      RdmUtils.log(e.getMessage());
    }
  }

  @Override
  public void executeCommand(CommandDetails commandDetails, String appDirPath, String deviceId,
      String customerCode, int envId, String modelId) {
    RdmUtils.log("Rotate Key Command Executor - Started.");
    CommandCompletedEventDetail completedEventDetail = new CommandCompletedEventDetail();
    completedEventDetail.setCommandId(commandDetails.getCommandId());
    try {
      String deviceCode = decryptor.getDeviceCode(appDirPath, deviceId);
      String commandDataEncrypted = commandDetails.getCommandData();
      String sessionKeyEncrypted = commandDetails.getEncSessionKey();
      String timestamp = commandDetails.getTimestamp();
      String commandData = "";
      // An empty payload skips decryption, and commandData stays as the empty string.
      if (RdmUtils.length(commandDataEncrypted) != 0) {
        commandData = decryptor
            .decryptCommandData(commandDataEncrypted, sessionKeyEncrypted, timestamp, appDirPath,
                deviceId);
      }
      RdmUtils.log("Decrypted CommandData::" + commandData);
      // A mismatched device code skips the request but sets no error, so the command is still
      // reported as completed without an error message.
      if (deviceCode.equals(commandDetails.getDeviceCode())) {
          TelemetryRequest request = new KeyRotationTelemetry(appDirPath);
          request.setEnvironment(commandDetails.getEnvironment());
          request.setMode(envId);
          request.setDallaVanVersion(commandDetails.getDallaVanVersion());
          // The request id is the modelId argument, while the params take the model id from the
          // command itself. The serial number and host id are the deviceId and customerCode
          // arguments.
          request.setRequestId(modelId);
          KeyRotationRequestParams keyRotationRequestParams = new KeyRotationRequestParams();
          keyRotationRequestParams.setModelId(commandDetails.getModelId());
          keyRotationRequestParams.setSerialNo(deviceId);
          keyRotationRequestParams.setHostId(customerCode);
          request.send(keyRotationRequestParams);
          RdmUtils.log("Completed Key Rotation thru Telemetry.");
      }
    } catch (Throwable e) {
      RdmUtils.log("Error Executing Command:" + e.getMessage());
      completedEventDetail.setErrorMessage(e.getMessage());
      // This runs after the error is recorded and swallows its own CommandException, so the report
      // below still goes out.
      notifyKeyRotationFailureBroadCast(appDirPath, deviceId);
    }
    CommandResultReporter commandResultReporter = new CommandResultReporter();
    commandResultReporter.report(appDirPath, commandDetails, completedEventDetail);
  }

}
