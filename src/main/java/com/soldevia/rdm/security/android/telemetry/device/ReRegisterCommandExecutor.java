/*
 * Handles the re-registration command by sending an in-process broadcast whose message asks for
 * the device to be registered again; nothing else on the device is changed here. A Throwable from
 * getting the context or broadcasting is caught and its message goes on the completion detail, and
 * the report is sent in both cases.
 */
package com.soldevia.rdm.security.android.telemetry.device;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Application;
import android.content.Intent;

import rdm.client.lib.core.app.context.AppContextHolder;
import rdm.client.lib.core.device.crypto.CommandDecryptor;
import rdm.client.lib.core.device.command.CommandExecutor;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.CommandResultReporter;
import com.soldevia.rdm.security.impl.RdmUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

/**
 * Handles the re-registration command and broadcasts that the device must be re-registered.
 */

public class ReRegisterCommandExecutor implements CommandExecutor {

  private CommandDecryptor decryptor = new CommandDecryptor();
  /**
   * These are the action and extra key of the broadcast; receivers must register for these exact
   * strings.
   */
  private static final String INTENT_NAME = "RE_REGISTER_INTENT";
  private static final String INTENT_MESSAGE = "RE_REGISTER_MESSAGE";

  @Override
  public void executeCommand(CommandDetails commandDetails, String appDirPath, String deviceId,
      String customerCode, int envId, String modelId) {
    RdmUtils.log("Re-Registration Command Executor.");
    CommandCompletedEventDetail completedEventDetail = new CommandCompletedEventDetail();
    completedEventDetail.setCommandId(commandDetails.getCommandId());
    try {
      Application application = AppContextHolder.getContext();
      Intent intent = new Intent(INTENT_NAME);
      intent.putExtra(INTENT_MESSAGE,
          "Your device has been deregistered. Please Re-register the device.");
      LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    } catch (Throwable e) {
      // The error is logged and recorded rather than rethrown, so the command still gets reported,
      // carrying its error message.
      RdmUtils.log("Error Executing Re-Register Command:" + e.getMessage());
      completedEventDetail.setErrorMessage(e.getMessage());
    }
    // This is reached on success and after a caught error alike; only the error message on the
    // detail differs.
    CommandResultReporter commandResultReporter = new CommandResultReporter();
    commandResultReporter.report(appDirPath, commandDetails, completedEventDetail);
  }
}
