/*
 * Handles the update-customer-info command. When the command's JSON data holds a customerCode
 * entry, that value is stored through RdmUtils.updateCustomerCode together with the command's
 * device code. Errors are caught and recorded on the completion detail, and the result is reported
 * either way.
 */
package com.soldevia.rdm.security.android.telemetry.device;

import rdm.client.lib.core.device.command.CommandExecutor;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.CommandResultReporter;
import com.soldevia.rdm.security.impl.RdmUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

import java.util.Map;

/**
 * Handles the update customer info command by storing the new customer code.
 */

public class UpdateCustomerInfoCommandExecutor implements CommandExecutor {

  @Override
  public void executeCommand(CommandDetails commandDetails, String appDirPath, String deviceId,
      String customerCode, int envId, String modelId) {
    RdmUtils.log("Update Customer Info command executor called");
    CommandCompletedEventDetail completedEventDetail = new CommandCompletedEventDetail();
    completedEventDetail.setCommandId(commandDetails.getCommandId());
    try { // Update the customer code when the command data carries one
      // A null map makes isEmpty throw a NullPointerException, which the Throwable catch records
      // as the error.
      Map updateData = commandDetails.getCommandDataJSON();
      if (!updateData.isEmpty()) {
        if (updateData.containsKey("customerCode")) {
          // String.valueOf turns any value into text, so a number becomes its digits and a null
          // value becomes the string "null".
          String customerCodeUpdate = String.valueOf(updateData.get("customerCode"));
          RdmUtils
              .updateCustomerCode(appDirPath, customerCodeUpdate, commandDetails.getDeviceCode());
        }
      }

    } catch (Throwable e) {
      RdmUtils.log("Error Executing Update CustomerCode Command : " + e.getMessage());
      completedEventDetail.setErrorMessage(e.getMessage());
    }
    CommandResultReporter commandResultReporter = new CommandResultReporter();
    commandResultReporter.report(appDirPath, commandDetails, completedEventDetail);
  }
}
