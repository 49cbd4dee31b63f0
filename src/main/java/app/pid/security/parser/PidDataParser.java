/*
 * Declares extracting a payload from a request body, then parsing it into a DeviceResponse.
 */
package app.pid.security.parser;

import app.dallavan.data.DeviceResponse;

public interface PidDataParser {

    String extractPayload(final String requestBody);

    DeviceResponse parsePidData(final String data);
}
