package app.auth.xml;

import android.util.Log;

/**
 * The type Payload builder.
 */
public class PayloadBuilder {

    /**
     * Concat payload byte [ ].
     *
     * @param xmlStartByteArray the xml start byte array
     * @param xmlBodyByteArray  the xml body byte array
     * @param xmlEndString      the xml end string
     * @return the byte [ ]
     */
    public static byte[] concatPayload(byte[] xmlStartByteArray, byte[] xmlBodyByteArray, String xmlEndString) {
        // Output is start, body, then end bytes with no separator; for example 3, 4 and 2 bytes
        // give 9.
        byte[] header_body = new byte[xmlStartByteArray.length + xmlBodyByteArray.length];
        System.arraycopy(xmlStartByteArray, 0, header_body, 0, xmlStartByteArray.length);
        System.arraycopy(xmlBodyByteArray, 0, header_body, xmlStartByteArray.length, xmlBodyByteArray.length);

        // The end string uses the platform default charset, so its byte count can exceed its
        // character count.
        byte[] payloadByteArray = new byte[header_body.length + xmlEndString.getBytes().length];
        System.arraycopy(header_body, 0, payloadByteArray, 0, header_body.length);
        System.arraycopy(xmlEndString.getBytes(), 0, payloadByteArray, header_body.length, xmlEndString.getBytes().length);
        return payloadByteArray;
    }

    /**
     * Build request bytes byte [ ].
     *
     * @param headerString  the header string
     * @param bodyString    the body string
     * @param trailerString the trailer string
     * @return the byte [ ]
     */
    public static byte[] buildRequestBytes(String headerString, String bodyString, String trailerString){


        StringBuilder requestBytes = new StringBuilder();

        // These are appended with no delimiter before the caller's strings, so their order and
        // text fix the byte layout.
        String Protocol = "EXCO.VENDOR";
        String MessageId = "EXCO.AND.001";
        String Version = "1.0.2";

        requestBytes.append(Protocol);
        requestBytes.append(MessageId);
        requestBytes.append(Version);
        requestBytes.append(headerString);
        requestBytes.append(bodyString);
        requestBytes.append(trailerString);

        // Only the length is logged: the request carries the caller's credentials and tokens.
        Log.i("EXCO-Debug", "dihIpputData length::::" + requestBytes.length());
        return requestBytes.toString().getBytes();

    }
}
