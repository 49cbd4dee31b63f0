package vendor.rd.service.registration;

/**
 * The outcome of one registration attempt: the server's status and errors, or the local error.
 */
public class RegistrationResult {

  private String statusCode;
  private String[] errors;
  private String errorMessage;

  public String getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(String statusCode) {
    this.statusCode = statusCode;
  }

  public void setErrors(String[] errors) {
    this.errors = errors;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  /**
   * The server's errors joined, or the local error message when the server gave none.
   */
  public String getStatusMessage() {
    if (errors != null && errors.length > 0) {
      return String.join(", ", errors);
    }
    return errorMessage;
  }
}
