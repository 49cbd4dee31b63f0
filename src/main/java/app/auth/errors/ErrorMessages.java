package app.auth.errors;

/**
 * The errInfo text written next to each errCode in the PidData documents.
 */
public class ErrorMessages {

    /**
     * Returns the plain-words text of a code, or an empty string for a code not listed here.
     */
    public static String getErrorInfo(String errorCode) {
        switch (errorCode) {
            case "0":
                return "Success";
            case "100":
                return "Internal error while building or encrypting the PID";
            case "110":
                return "Invalid fType, it must be 0 or 1";
            case "120":
                return "Invalid fCount, it must be between 0 and 10";
            case "190":
                return "Missing format";
            case "200":
                return "Missing Demo section";
            default:
                return "";
        }
    }
}
