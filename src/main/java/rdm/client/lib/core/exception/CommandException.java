package rdm.client.lib.core.exception;

/**
 * The checked error of the RDM client library. The error code is text; it stays null unless a
 * subclass gives one.
 */
public class CommandException extends Exception {

  private String errorCode;

  public CommandException(String message) {
    super(message);
  }

  public CommandException(Throwable cause) {
    super(cause);
  }

  public CommandException(String message, Throwable cause) {
    super(message, cause);
  }

  protected CommandException(String errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public String getErrorCode() {
    return errorCode;
  }
}
