package com.soldevia.rdm.security.impl;

import app.main.core.client.storage.cache.model.CacheEntryDetails;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

import rdm.store.db.DeviceEventDb;

/**
 * Records that a command completed as one device event, for telemetry to send to the RDM server.
 */
public class CommandResultReporter {

  static final String EVENT_SOURCE = "DEVICE";
  static final String EVENT_TYPE = "COMMAND_COMPLETED";

  /**
   * The event carries the command's model id, device code and RD service version, and as its data
   * the completion as JSON (commandId, errorMessage). The events live in the app's database, so
   * appDirPath is not read. A failure to record is logged, never thrown, so every executor reaches
   * its end.
   */
  public void report(String appDirPath, CommandDetails commandDetails,
      CommandCompletedEventDetail event) {
    try {
      CacheEntryDetails entry = new CacheEntryDetails();
      entry.setModelId(commandDetails.getModelId());
      entry.setDeviceCode(commandDetails.getDeviceCode());
      entry.setEventSource(EVENT_SOURCE);
      entry.setEventType(EVENT_TYPE);
      entry.setEventData(new ObjectMapper().writeValueAsString(event));
      entry.setEventTimeStamp(System.currentTimeMillis());
      entry.setRdServiceVersion(commandDetails.getDallaVanVersion());
      DeviceEventDb.getInstance().insertDeviceEvent(entry);
    } catch (Exception e) {
      RdmUtils.logError("Unable to report completion of command " + event.getCommandId(), e);
    }
  }
}
