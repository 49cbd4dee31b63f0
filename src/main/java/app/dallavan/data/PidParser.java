/*
 * Reads PID request text: extractPayload finds the PidOptions element in a message, and
 * parsePidData parses XML through a SAX handler that builds a DeviceResponse.
 */
package app.dallavan.data;

import app.pid.security.parser.PidDataParser;
import app.pid.xml.PidOptionsHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class PidParser implements PidDataParser {

    @Override
    public DeviceResponse parsePidData(String pidOptions) {

        DeviceResponse deviceResponse = new DeviceResponse();
        try {
            // pidOptions must be non-null, because a null reaches getBytes and throws
            // NullPointerException, which is not among the caught types.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(pidOptions.getBytes (StandardCharsets.UTF_8));
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            // Request XML comes from other apps; external entities are not resolved
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = saxParserFactory.newSAXParser();
            PidOptionsHandler pidOptionsHandler = new PidOptionsHandler();
            saxParser.parse(inputStream, pidOptionsHandler);
            // On any caught failure, including a factory that rejects the features set above, this
            // line is skipped and the empty DeviceResponse built at the start is returned.
            deviceResponse = pidOptionsHandler.getPidOptions();
        } catch (SAXException | IOException | ParserConfigurationException e) {
            e.printStackTrace();
        }
        return deviceResponse;
    }

    @Override
    public String extractPayload(String message) {
        // Keeps the text from the first "<PidOptions" to the end, so "x=<PidOptions ver='1'/>"
        // becomes "<PidOptions ver='1'/>". Null or absent input returns the fixed error text,
        // never null.
        if (message != null && message.contains("<PidOptions")) {
            return message.substring(message.indexOf("<PidOptions"));
        }
        return "Not Valid Request.";
    }
}
