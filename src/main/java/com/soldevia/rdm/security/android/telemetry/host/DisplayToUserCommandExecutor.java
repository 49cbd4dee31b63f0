package com.soldevia.rdm.security.android.telemetry.host;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Application;
import android.content.Intent;

import rdm.client.lib.core.app.context.AppContextHolder;
import rdm.client.lib.core.device.command.CommandExecutor;
import rdm.client.lib.core.exception.CommandException;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.CommandResultReporter;
import com.soldevia.rdm.security.impl.RdmUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

/**
 * Handles the display to user command by broadcasting the message to show.
 */

public class DisplayToUserCommandExecutor implements CommandExecutor {

  private static final String INTENT_NAME = "DISPLAY_TO_USER_INTENT";
  private static final String INTENT_MESSAGE = "USER_MESSAGE";

  /**
   * The notice carries the "message" text of the command data, which the INFO screen shows as a
   * toast. A toast cannot be shown without text, so a command without one sends nothing and fails.
   * A failure becomes the completion's error message.
   */
  @Override
  public void executeCommand(CommandDetails commandDetails, String appDirPath, String deviceId,
      String customerCode, int envId, String modelId) {
    RdmUtils.log("Display To User command executor called");
    CommandCompletedEventDetail completedEventDetail = new CommandCompletedEventDetail();
    completedEventDetail.setCommandId(commandDetails.getCommandId());
    try {
      String message = (String) commandDetails.getCommandDataJSON().get("message");
      if (message == null) {
        throw new CommandException("The command data has no message.");
      }
      Application application = AppContextHolder.getContext();
      Intent intent = new Intent(INTENT_NAME);
      intent.putExtra(INTENT_MESSAGE, message);
      LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    } catch (Throwable e) {
      RdmUtils.log("Error Executing Display To User Command : " + e.getMessage());
      completedEventDetail.setErrorMessage(e.getMessage());
    }
    CommandResultReporter commandResultReporter = new CommandResultReporter();
    commandResultReporter.report(appDirPath, commandDetails, completedEventDetail);
  }
}
