package com.soldevia.rdm.security.android.telemetry.device;

import app.main.core.client.storage.cache.model.CacheEntry;

import rdm.client.lib.core.device.command.CommandExecutor;
import rdm.store.db.ClientSettingsDb;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.CommandResultReporter;
import com.soldevia.rdm.security.impl.RdmUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

import java.util.Map;

/**
 * Handles the update device settings command by keeping the settings it carries in the settings
 * store, where RdmUtils.getServerConfigValue looks before the configuration.
 */

public class UpdateDeviceSettingsCommandExecutor implements CommandExecutor {

  /**
   * The command data maps setting names to values. Each value is kept as text under the key its
   * readers ask for: the name, this device's id and the environment joined by dots, e.g.
   * "enable.debug.logs.SN1.PRODUCTION". A value kept before under that key is replaced.
   */
  @Override
  public void executeCommand(CommandDetails commandDetails, String appDirPath, String deviceId,
      String customerCode, int envId, String modelId) {
    RdmUtils.log("Update Device Settings command executor called");
    CommandCompletedEventDetail completedEventDetail = new CommandCompletedEventDetail();
    completedEventDetail.setCommandId(commandDetails.getCommandId());
    try {
      Map<?, ?> settings = commandDetails.getCommandDataJSON();
      ClientSettingsDb settingsDb = ClientSettingsDb.getInstance();
      for (Map.Entry<?, ?> setting : settings.entrySet()) {
        String key = setting.getKey() + "." + deviceId + "." + commandDetails.getEnvironment();
        String value = String.valueOf(setting.getValue());
        // insertSetting adds a row even when the key has one, so a kept key is updated instead.
        if (settingsDb.getSetting(key).getKey() == null) {
          CacheEntry entry = new CacheEntry();
          entry.setKey(key);
          entry.setValue(value);
          entry.setTimestamp(System.currentTimeMillis());
          settingsDb.insertSetting(entry);
        } else {
          settingsDb.updateSetting(key, value);
        }
      }
    } catch (Throwable e) {
      RdmUtils.log("Error Executing Update Device Settings Command : " + e.getMessage());
      completedEventDetail.setErrorMessage(e.getMessage());
    }
    CommandResultReporter commandResultReporter = new CommandResultReporter();
    commandResultReporter.report(appDirPath, commandDetails, completedEventDetail);
  }
}
