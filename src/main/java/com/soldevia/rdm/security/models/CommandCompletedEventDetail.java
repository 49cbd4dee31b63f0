package com.soldevia.rdm.security.models;

/**
 * What a command executor reports when it is done: the command's id, and the error message when it
 * failed (null otherwise).
 */
public class CommandCompletedEventDetail {

  private String commandId;
  private String errorMessage;

  public String getCommandId() {
    return commandId;
  }

  public void setCommandId(String commandId) {
    this.commandId = commandId;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }
}
