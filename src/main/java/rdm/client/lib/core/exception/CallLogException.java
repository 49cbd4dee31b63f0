package rdm.client.lib.core.exception;

/**
 * Raised by the local stores when a value cannot be read, written or deleted.
 */
public class CallLogException extends Exception {

  public CallLogException(String message) {
    super(message);
  }
}
