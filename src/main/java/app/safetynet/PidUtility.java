/*
 * Static helpers for the PID endpoint: range checks on parsed PID options, formatting of the
 * current time, and request parsing that falls back to an empty DeviceResponse. It also provides
 * null-safe blank-string tests used by the SAX handler and the SafetyNet check.
 */
package app.safetynet;

import android.annotation.SuppressLint;
import android.util.Log;

import app.pid.security.parser.PidDataParser;
import app.dallavan.data.DeviceResponse;
import app.dallavan.data.PidParser;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("LongLogTag")
public class PidUtility {

    /******Helper methods for Pid endPoint******/

    public static boolean isPidDataInvalid(DeviceResponse pidOptions) {

        // The options are invalid unless timeoutSeconds is 0 or 1, minQuality is 1 to 10, mode is
        // non-empty, and brand is a signed integer of one to nine digits equal to 0 or 1. The
        // regex runs before parseInt, and nine digits stay below Integer.MAX_VALUE, so parsing
        // cannot throw. For example, "+1" and "01" pass, while "2" fails.
        return pidOptions == null
                || pidOptions.getDeviceDetails() == null
                || pidOptions.getResponseText() == null
                || pidOptions.getDeviceDetails().getTimeoutSeconds() < 0
                || pidOptions.getDeviceDetails().getTimeoutSeconds() > 1
                || pidOptions.getDeviceDetails().getMinQuality() < 1
                || pidOptions.getDeviceDetails().getMinQuality() > 10
                || pidOptions.getDeviceDetails().getMode() == null
                || pidOptions.getDeviceDetails().getMode().equals("")
                || pidOptions.getDeviceDetails().getBrand() == null
                || !pidOptions.getDeviceDetails().getBrand().matches("[+-]?\\d{1,9}")
                || Integer.parseInt(pidOptions.getDeviceDetails().getBrand()) < 0
                || Integer.parseInt(pidOptions.getDeviceDetails().getBrand()) > 1;
    }

    public static String formatDate(final String dateFormat) {

        System.out.println("dateFormat:::" + dateFormat);
        // An invalid pattern makes the SimpleDateFormat constructor throw IllegalArgumentException
        // to the caller.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        return formatter.format(new Date());
    }

    public static DeviceResponse requestPidData(final String data) {

        PidDataParser parser = new PidParser();
        DeviceResponse deviceData = new DeviceResponse();
        try {

            String requestBody = parser.extractPayload(data);
            Log.i("com.example.pid.util.Utility", "Request Body : " + requestBody);
            // The sentinel text and any exception, including one from a null payload, both yield
            // an empty DeviceResponse rather than null.
            if (requestBody.equalsIgnoreCase("Not Valid Request.")) {

                return new DeviceResponse();
            }

            deviceData = parser.parsePidData(requestBody);
        } catch (Exception e) {

            Log.e("com.example.pid.util.Utility", e.getMessage(), e);
        }

        return deviceData;
    }

    public static boolean isNotEmpty(final String input) {

        // Whitespace-only input counts as empty.
        return input != null && !input.trim().equals("");
    }

    /**
     * This method takes {@link String} and returns its trimmed length if the string is not null else it returns 0
     *
     * @param input input string of which the length is to be calculated
     * @return 0 if input string is null else trimmed input string length
     */
    public static int trimmedLength(String input) {

        if (input == null) {

            return 0;
        }

        return input.trim().length();
    }
}
