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
 * Handles the service upgrade command by broadcasting the version to upgrade to and where to
 * download it.
 */

public class ServiceUpgradeCommandExecutor implements CommandExecutor {

  private static final String INTENT_NAME = "SERVICE_UPGRADE_INTENT";
  private static final String UPGRADE_VERSION = "UPGRADE_VERSION";
  private static final String DOWNLOAD_URL = "DOWNLOAD_URL";

  /**
   * The notice carries the "upgradeVersion" and "downloadUrl" texts of the command data. A
   * failure to read the data or to send the notice becomes the completion's error message.
   */
  @Override
  public void executeCommand(CommandDetails commandDetails, String appDirPath, String deviceId,
      String customerCode, int envId, String modelId) {
    RdmUtils.log("Service Upgrade command executor called");
    CommandCompletedEventDetail completedEventDetail = new CommandCompletedEventDetail();
    completedEventDetail.setCommandId(commandDetails.getCommandId());
    try {
      Map commandData = commandDetails.getCommandDataJSON();
      Application application = AppContextHolder.getContext();
      Intent intent = new Intent(INTENT_NAME);
      intent.putExtra(UPGRADE_VERSION, (String) commandData.get("upgradeVersion"));
      intent.putExtra(DOWNLOAD_URL, (String) commandData.get("downloadUrl"));
      LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    } catch (Throwable e) {
      RdmUtils.log("Error Executing Service Upgrade Command : " + e.getMessage());
      completedEventDetail.setErrorMessage(e.getMessage());
    }
    CommandResultReporter commandResultReporter = new CommandResultReporter();
    commandResultReporter.report(appDirPath, commandDetails, completedEventDetail);
  }
}
