/*
 * Handles the destroy-device-key command by reporting it done without taking any other action. A
 * completion detail carrying the command id goes, with the command, to the result reporter.
 */
package com.soldevia.rdm.security.android.telemetry.device;

import rdm.client.lib.core.device.crypto.CommandDecryptor;
import rdm.client.lib.core.device.command.CommandExecutor;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.CommandResultReporter;
import com.soldevia.rdm.security.impl.RdmUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

/**
 * Reports the destroy device key command as completed.
 */

public class DestroyDeviceKeyCommandExecutor implements CommandExecutor {

  private CommandDecryptor decryptor = new CommandDecryptor();

  @Override
  public void executeCommand(CommandDetails commandDetails, String appDirPath, String deviceId,
      String customerCode, int envId, String modelId) {
    RdmUtils.log("Destroy Device Key Command Executor.");
    CommandCompletedEventDetail completedEventDetail = new CommandCompletedEventDetail();
    completedEventDetail.setCommandId(commandDetails.getCommandId());
    CommandResultReporter commandResultReporter = new CommandResultReporter();
    // No try surrounds these calls, so an exception here reaches the caller instead of being
    // recorded as an error message on the detail.
    commandResultReporter.report(appDirPath, commandDetails, completedEventDetail);
  }
}
