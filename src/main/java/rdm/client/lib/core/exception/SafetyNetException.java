package rdm.client.lib.core.exception;

/**
 * A failed SafetyNet attestation. The error code is the attestation's status code as text.
 */
public class SafetyNetException extends CommandException {

  public SafetyNetException(String errorCode, String message) {
    super(errorCode, message);
  }
}
