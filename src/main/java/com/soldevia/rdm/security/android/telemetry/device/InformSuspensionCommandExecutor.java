/*
 * Handles the suspension command. It suspends the device named by the command's serial number
 * through DeviceSuspender, then sends an in-process broadcast saying the device is suspended. Any
 * Throwable from those steps is caught and its message is stored on the completion detail, and the
 * result is reported either way.
 */
package com.soldevia.rdm.security.android.telemetry.device;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Application;
import android.content.Intent;

import rdm.client.lib.core.app.context.AppContextHolder;
import rdm.client.lib.core.device.command.CommandExecutor;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.CommandResultReporter;
import com.soldevia.rdm.security.impl.DeviceSuspender;
import com.soldevia.rdm.security.impl.RdmUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

/**
 * Handles the suspension command and broadcasts that the device was suspended.
 */

public class InformSuspensionCommandExecutor implements CommandExecutor {

  /**
   * These are the action and extra key of the broadcast; receivers must register for these exact
   * strings.
   */
  private static final String INTENT_NAME = "INFORM_SUSPENSION_INTENT";
  private static final String INTENT_MESSAGE = "INFORM_SUSPENSION_MESSAGE";

  @Override
  public void executeCommand(CommandDetails commandDetails, String appDirPath, String deviceId,
      String customerCode, int envId, String modelId) {
    RdmUtils.log("Inform suspension command executor called");
    CommandCompletedEventDetail completedEventDetail = new CommandCompletedEventDetail();
    completedEventDetail.setCommandId(commandDetails.getCommandId());
    try {
      // Suspension runs first, so if it throws, no broadcast is sent and the report carries the
      // error.
      new DeviceSuspender().suspend(appDirPath, commandDetails.getSerialNo());
      Application application = AppContextHolder.getContext();
      Intent intent = new Intent(INTENT_NAME);
      intent.putExtra(INTENT_MESSAGE, "Device is suspended.");
      LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    } catch (Throwable e) {
      RdmUtils.log("Error Executing Inform suspension Command : " + e.getMessage());
      completedEventDetail.setErrorMessage(e.getMessage());
    }
    // This is reached on success and after a caught error alike; only the error message on the
    // detail differs.
    CommandResultReporter commandResultReporter = new CommandResultReporter();
    commandResultReporter.report(appDirPath, commandDetails, completedEventDetail);
  }
}
