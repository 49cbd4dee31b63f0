package com.soldevia.rdm.security.android.telemetry.host;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Application;
import android.content.Intent;

import rdm.client.lib.core.app.context.AppContextHolder;
import rdm.client.lib.core.device.command.CommandExecutor;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.CommandResultReporter;
import com.soldevia.rdm.security.impl.RdmUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

import java.util.Map;

/**
 * Handles the host removal command by broadcasting that the host was removed.
 */

public class InformHostRemovalCommandExecutor implements CommandExecutor {

  private static final String INTENT_NAME = "INFORM_HOST_REMOVAL_INTENT";
  private static final String INTENT_MESSAGE = "INFORM_HOST_REMOVAL_MESSAGE";

  /**
   * The notice carries the "message" text of the command data. A failure to read the data or to
   * send the notice becomes the completion's error message.
   */
  @Override
  public void executeCommand(CommandDetails commandDetails, String appDirPath, String deviceId,
      String customerCode, int envId, String modelId) {
    RdmUtils.log("Inform Host Removal command executor called");
    CommandCompletedEventDetail completedEventDetail = new CommandCompletedEventDetail();
    completedEventDetail.setCommandId(commandDetails.getCommandId());
    try {
      Map commandData = commandDetails.getCommandDataJSON();
      Application application = AppContextHolder.getContext();
      Intent intent = new Intent(INTENT_NAME);
      intent.putExtra(INTENT_MESSAGE, (String) commandData.get("message"));
      LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    } catch (Throwable e) {
      RdmUtils.log("Error Executing Inform Host Removal Command : " + e.getMessage());
      completedEventDetail.setErrorMessage(e.getMessage());
    }
    CommandResultReporter commandResultReporter = new CommandResultReporter();
    commandResultReporter.report(appDirPath, commandDetails, completedEventDetail);
  }
}
