/*
 * Holds one server command as plain fields, set one by one with no required order, and turns its
 * commandData text into a map when asked. The command executors read its id, environment, model
 * id, device code and dallaVanVersion, and each call to getCommandDataJSON parses the text again
 * into a new map.
 */
package com.soldevia.rdm.security.core.models;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.soldevia.rdm.security.impl.Environment;
import com.soldevia.rdm.security.impl.RdmUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import rdm.client.lib.core.exception.CommandException;

/**
 * One command the RDM server sent for a device. commandData is plain JSON for most commands; the
 * key rotation commands carry it encrypted under encSessionKey.
 */
public class CommandDetails {

  private String commandId;
  private String serialNo;
  private String deviceCode;
  private String modelId;
  private String commandData;
  private String encSessionKey;
  private String timestamp;
  /**
   * String joining turns a null environment into the text "null" inside the settings keys that
   * UpdateDeviceSettingsCommandExecutor builds.
   */
  private Environment environment;
  /**
   * CommandResultReporter sends this as the RD service version of the completion event.
   */
  private String dallaVanVersion;

  public String getCommandId() {
    return commandId;
  }

  public void setCommandId(String commandId) {
    this.commandId = commandId;
  }

  public String getSerialNo() {
    return serialNo;
  }

  public void setSerialNo(String serialNo) {
    this.serialNo = serialNo;
  }

  public String getDeviceCode() {
    return deviceCode;
  }

  public void setDeviceCode(String deviceCode) {
    this.deviceCode = deviceCode;
  }

  public String getModelId() {
    return modelId;
  }

  public void setModelId(String modelId) {
    this.modelId = modelId;
  }

  public String getCommandData() {
    return commandData;
  }

  public void setCommandData(String commandData) {
    this.commandData = commandData;
  }

  public String getEncSessionKey() {
    return encSessionKey;
  }

  public void setEncSessionKey(String encSessionKey) {
    this.encSessionKey = encSessionKey;
  }

  public String getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(String timestamp) {
    this.timestamp = timestamp;
  }

  public Environment getEnvironment() {
    return environment;
  }

  public void setEnvironment(Environment environment) {
    this.environment = environment;
  }

  public String getDallaVanVersion() {
    return dallaVanVersion;
  }

  public void setDallaVanVersion(String dallaVanVersion) {
    this.dallaVanVersion = dallaVanVersion;
  }

  /**
   * The command data parsed as a JSON object. Empty data gives an empty map; data that is not a
   * JSON object throws.
   */
  public Map getCommandDataJSON() throws CommandException {
    // With no data, executors still get a map to read from. The display executor then fails on the
    // missing message rather than on parsing.
    if (RdmUtils.length(commandData) == 0) {
      return new HashMap();
    }
    try {
      // Nested objects come back as maps and numbers as Integer, Long or Double, so {"message": 5}
      // makes an executor's (String) cast throw. Its catch then records that error.
      return new ObjectMapper().readValue(commandData, Map.class);
    } catch (IOException e) {
      // Keeping the cause lets executors record this message through getMessage as the
      // completion's error.
      throw new CommandException("Command data is not a JSON object.", e);
    }
  }
}
