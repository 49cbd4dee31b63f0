package com.soldevia.rdm.security.android.telemetry.device;

import rdm.client.lib.core.device.command.CommandExecutor;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.CommandResultReporter;
import com.soldevia.rdm.security.impl.RdmUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

/**
 * Reports the whitelist caller apps command as completed.
 */

public class WhitelistCallerAppsCommandExecutor implements CommandExecutor {

  /**
   * Nothing on the device acts on this command. It is reported completed right away, with only its
   * id set and no error message on the event detail.
   */
  @Override
  public void executeCommand(CommandDetails commandDetails, String appDirPath, String deviceId,
      String customerCode, int envId, String modelId) {
    RdmUtils.log("Whitelist Caller Apps Command Executor.");
    CommandCompletedEventDetail completedEventDetail = new CommandCompletedEventDetail();
    completedEventDetail.setCommandId(commandDetails.getCommandId());
    CommandResultReporter commandResultReporter = new CommandResultReporter();
    commandResultReporter.report(appDirPath, commandDetails, completedEventDetail);
  }
}
