package app.auth.xml;

import android.util.Log;

import app.dallavan.data.DeviceResponse;

import com.google.protobuf.ByteString;

import in.gov.uidai.authserver.protobuf.Auth;

import app.pid.security.PidSecurityProvider;
import app.dallavan.model.DeviceInfo;
import app.dallavan.model.PidRequest;

import app.auth.errors.ErrorMessages;

import org.apache.commons.codec.binary.Base64;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements PidSecurityProvider by writing PID text as hand-built XML strings, the same PID as
 * protobuf bytes, and DeviceInfo and DallaVan documents through the DOM. Most methods log a
 * failure and return an empty string, or null for the byte form, instead of throwing.
 */
public class PidXmlGenerator implements PidSecurityProvider {

    /**
     * Builds the scoring attributes for the Resp element, together with an error code, in the keys
     * "errorCode" and "data". The checks are nested, so only the first failing check is reported,
     * and the attributes after that check are left out. For example, fType 0, fCount 11 gives
     * errorCode "120" and data ` fType="0"`.
     */
    private Map<String, String> fingerAttributes(DeviceResponse deviceResponse) {
        Map<String, String> toReturnData = new HashMap<>();

        StringBuilder builder = new StringBuilder();
        // This stays "0" when pidOptions is null, and data is then an empty string.
        String errorCode = "0";

        if (deviceResponse.getDeviceDetails() != null) {
            // Only fType 0 or 1 is accepted; any other value gives error 110 with no attributes at
            // all.
            if (deviceResponse.getDeviceDetails().getTimeoutSeconds() == 0 || deviceResponse.getDeviceDetails().getTimeoutSeconds() == 1) {
                // Every attribute starts with a space, because buildPidDataXml appends this text
                // directly after the closing quote of errInfo.
                builder.append(" fType=\"");
                builder.append(deviceResponse.getDeviceDetails().getTimeoutSeconds());
                builder.append("\"");

                // The accepted fCount range is 0 to 10 inclusive. A value outside it gives error
                // 120, and only fType is written.
                if (deviceResponse.getDeviceDetails().getMinQuality() >= 0 && deviceResponse.getDeviceDetails().getMinQuality() <= 10) {
                    builder.append(" fCount=\"");
                    builder.append(deviceResponse.getDeviceDetails().getMinQuality());
                    builder.append("\"");

                    if (deviceResponse.getDeviceDetails().getFingerprintType() != null) {
                        builder.append(" pCount=\"");
                        builder.append(escapeXml(deviceResponse.getDeviceDetails().getFingerprintType()));
                        builder.append("\"");
                    }

                    if (deviceResponse.getDeviceDetails().getFingerType() != null) {
                        builder.append(" pType=\"");
                        builder.append(escapeXml(deviceResponse.getDeviceDetails().getFingerType()));
                        builder.append("\"");
                    }

                    // pCount and pType are optional, but a null format gives error 190. The
                    // attributes written before it are still kept in data.
                    if (deviceResponse.getDeviceDetails().getBrand() != null) {
                        builder.append(" format=\"");
                        builder.append(escapeXml(deviceResponse.getDeviceDetails().getBrand()));
                        builder.append("\"");
                    } else {
                        errorCode = "190";
                    }
                } else {
                    errorCode = "120";
                }
            } else {
                errorCode = "110";
            }
        }

        toReturnData.put("errorCode", errorCode);
        toReturnData.put("data", builder.toString());

        return toReturnData;
    }

    /**
     * Replaces the five XML special characters so a value cannot end the double-quoted attribute
     * it is placed in. For example, a&"b becomes a&amp;&quot;b. A null value passes through
     * String.valueOf and is written as the four letters null, not as an empty string.
     */
    private static String escapeXml(Object value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * The XML declaration is left out, so the text begins with the root element and can be placed
     * inside a larger document.
     */
    private String toXmlString(Document doc) throws TransformerException {
        DOMSource domSource = new DOMSource(doc);
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(domSource, result);
        return writer.toString();
    }
    StringWriter writer;

    /**
     * Builds the plain PID XML text: the Pid element, then Demo, then Bios. Any exception sets
     * error code 100 on pidRequest and returns an empty string.
     */
    @Override
    public String buildPidXml(DeviceResponse deviceResponse, PidRequest pidRequest) {

        String data = "";
        try {
            StringBuilder builder = new StringBuilder();
            if (deviceResponse.getDeviceDetails().getDomain() != null && deviceResponse.getDeviceDetails().getDomain().length() >= 2){
                if (deviceResponse.getDeviceDetails().getDomain().length() >= 2) {
                    builder.append("<Pid ts=\"");
                    // The timestamp is written without escaping, so it must not contain quotes or
                    // ampersands.
                    builder.append(pidRequest.getTransactionId());
                    builder.append("\" ver=\"2.0\"");
                    builder.append(" wadh=\"");
                    builder.append(escapeXml(deviceResponse.getDeviceDetails().getDomain()));
                    builder.append("\">");
                }
            }else {
                // A null or shorter-than-2 wadh still writes the wadh attribute, with an empty value.
                builder.append("<Pid ts=\"");
                builder.append(pidRequest.getTransactionId());
                builder.append("\" ver=\"2.0\"");
                builder.append(" wadh=\"");
                builder.append("\">");
            }
            builder.append("<Demo lang=\"");
            builder.append(deviceResponse.getServiceConfig() == null ? "" : escapeXml(deviceResponse.getServiceConfig().getPidVersion()));
            builder.append("\">");
            // Pi, Pa and Pfa are written in this fixed order, and each is a self-closing element.
            // Optional attributes appear only when they are non-null.
            if (deviceResponse.getServiceConfig() != null) {
                if (deviceResponse.getServiceConfig().getOptions() != null) {
                    // ms is written even when it is null, and then appears as the text null.
                    builder.append("<Pi ms=\"");
                    builder.append(escapeXml(deviceResponse.getServiceConfig().getOptions().getPidFormat()));
                    builder.append("\"");
                    if (deviceResponse.getServiceConfig().getOptions().getTimeout() != null) {
                        builder.append(" mv=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getOptions().getTimeout()));
                        builder.append("\"");
                    }

                    if (deviceResponse.getServiceConfig().getOptions().getBioType() != null) {
                        builder.append(" name=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getOptions().getBioType()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getOptions().getTemplateVersion() != null){
                        builder.append(" lname=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getOptions().getTemplateVersion()));
                        builder.append("\"");
                    }

                    if (deviceResponse.getServiceConfig().getOptions().getQualityThreshold() != null) {
                        builder.append(" lmv=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getOptions().getQualityThreshold()));
                        builder.append("\"");
                    }

                    if (deviceResponse.getServiceConfig().getOptions().getNoiseLevel() != null) {
                        builder.append(" gender=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getOptions().getNoiseLevel()));
                        builder.append("\"");
                    }

                    if (deviceResponse.getServiceConfig().getOptions().getModality() != null) {
                        builder.append(" dob=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getOptions().getModality()));
                        builder.append("\"");
                    }

                    if (deviceResponse.getServiceConfig().getOptions().getOutputFormat() != null) {
                        builder.append(" dobt=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getOptions().getOutputFormat()));
                        builder.append("\"");
                    }

                    if (deviceResponse.getServiceConfig().getOptions().getMaxRetries() != null ) {
                        builder.append(" age=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getOptions().getMaxRetries()));
                        builder.append("\"");
                    }


                    if(deviceResponse.getServiceConfig().getOptions().getEnvironment() != null){
                        builder.append(" phone=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getOptions().getEnvironment()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getOptions().getDeviceFilter() != null){
                        builder.append(" email=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getOptions().getDeviceFilter()));
                        builder.append("\"");
                    }

                    builder.append("/>");
                }

                if(deviceResponse.getServiceConfig().getSession() != null){
                    builder.append("<Pa ms=\"");
                    builder.append(escapeXml(deviceResponse.getServiceConfig().getSession().getLogLevel()));
                    builder.append("\"");

                    if (deviceResponse.getServiceConfig().getSession().getSessionId() != null) {
                        builder.append(" co=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getSession().getSessionId()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getSession().getClientId() != null){
                        builder.append(" house=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getSession().getClientId()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getSession().getTransactionRef() != null){
                        builder.append(" street=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getSession().getTransactionRef()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getSession().getAccountId() != null){
                        builder.append(" lm=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getSession().getAccountId()));
                        builder.append("\"");
                    }

                    if (deviceResponse.getServiceConfig().getSession().getTenantId() != null) {
                        builder.append(" loc=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getSession().getTenantId()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getSession().getEndpointUrl() != null){
                        builder.append(" vtc=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getSession().getEndpointUrl()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getSession().getAuthToken() != null){
                        builder.append(" subdist=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getSession().getAuthToken()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getSession().getUserId() != null){
                        builder.append(" dist=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getSession().getUserId()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getSession().getRequestTime() != null){
                        builder.append(" state=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getSession().getRequestTime()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getSession().getPayload() != null){
                        builder.append(" country=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getSession().getPayload()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getSession().getResponseCode() != null){
                        builder.append(" pc=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getSession().getResponseCode()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getSession().getStatusText() != null){
                        builder.append(" po=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getSession().getStatusText()));
                        builder.append("\"");
                    }

                    builder.append("/>");
                }

                if(deviceResponse.getServiceConfig().getCapture() != null){
                    builder.append("<Pfa ms=\"");
                    builder.append(escapeXml(deviceResponse.getServiceConfig().getCapture().getCaptureFormat()));
                    builder.append("\"");

                    if (deviceResponse.getServiceConfig().getCapture().getQuality() != null) {
                        builder.append(" mv=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getCapture().getQuality()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getCapture().getCaptureMode() != null){
                        builder.append(" av=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getCapture().getCaptureMode()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getCapture().getFingerCode() != null){
                        builder.append(" lav=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getCapture().getFingerCode()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getCapture().getBufferSize() != null){
                        builder.append(" lmv=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getCapture().getBufferSize()));
                        builder.append("\"");
                    }

                    builder.append("/>");
                }
            }else{
                // Error code 200 marks a request with no Demo section. The Demo start and end tags
                // are still written around the empty section.
                pidRequest.setErrorCode(200);
            }
            builder.append("</Demo>");
            builder.append("<Bios dih=\"");
            // Base64 output uses only letters, digits, '+', '/' and '=', so it needs no escaping.
            // A 32-byte hash becomes 44 characters (11 groups of 3 bytes, each written as 4
            // characters).
            builder.append(new String(Base64.encodeBase64(pidRequest.getHash())));
            builder.append("\">");
            // add Bio
            for (PayloadParts s : pidRequest.getChunks()) {
                // fType 1 labels each record FIR; any other value, 0 included, labels it FMR. The
                // head bytes go into the bs attribute, and the tail bytes become the element text,
                // both in Base64.
                if (deviceResponse.getDeviceDetails().getTimeoutSeconds() == 1) {
                    builder.append("<Bio type=\"FIR\" posh=\"UNKNOWN\" bs=\"");
                    builder.append(new String(Base64.encodeBase64(s.getHead())));
                    builder.append("\">");
                    builder.append(new String(Base64.encodeBase64(s.getTail())));
                } else {
                    builder.append("<Bio type=\"FMR\" posh=\"UNKNOWN\" bs=\"");
                    builder.append(new String(Base64.encodeBase64(s.getHead())));
                    builder.append("\">");
                    builder.append(new String(Base64.encodeBase64(s.getTail())));
                }
                builder.append("</Bio>");
            }
            builder.append("</Bios>");

            builder.append("</Pid>");

            data = builder.toString();

        } catch (Exception ex) {
            Log.e("ContentValues", ex.getMessage(), ex);
            // The error code is recorded on pidRequest because the empty return value alone
            // carries no reason.
            pidRequest.setErrorCode(100);
        }
        return data;
    }

    /**
     * Builds a PidData error document that carries only errCode and its errInfo. Every other
     * attribute is present but left empty, so the document keeps the same attribute set whatever
     * the error is.
     */
    @Override
    public String buildErrorPidXml(String errCode) {

        try {
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
            Document document = documentBuilder.newDocument();
            // Structure of the Document
            Element root = document.createElement("PidData");
            document.appendChild(root);


            //// construct xml document elements
            Element element = document.createElement("Resp");
            root.appendChild(element);

            // error
            element.setAttribute("errCode", errCode);
            element.setAttribute("errInfo", ErrorMessages.getErrorInfo(errCode));
            // scoring
            element.setAttribute("fCount", "");
            element.setAttribute("fType", "");
            element.setAttribute("nmPoints", "");
            element.setAttribute("qScore", "");

            // device
            element = document.createElement("DeviceInfo");
            root.appendChild(element);

            element.setAttribute("dpId", "");
            element.setAttribute("rdsId", "");
            element.setAttribute("rdsVer", "");
            element.setAttribute("dc", "");
            element.setAttribute("mi", "");
            element.setAttribute("mc", "");

            element = document.createElement("Skey");
            root.appendChild(element);
            element.setAttribute("ci", "");
            element.setAttribute("Hmac", "");


            ///// add data part
            element = document.createElement("Data");
            root.appendChild(element);
            element.setAttribute("type", "");


            // This output is not passed through toXmlString, so it keeps the XML declaration,
            // unlike the other DOM-built results.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();

            // The result is returned from the writer field, so each call replaces the text left by
            // the previous call.
            writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            transformer.transform(new DOMSource(document), result);


        } catch (Exception ex) {
            Log.e("PIDGEN", "error while generating Error xml" + ex.getMessage());
        }

        return writer.toString();

    }

    /**
     * Writes DeviceInfo as a standalone element whose six attributes are always present. A null
     * field becomes an empty value, and the DOM serializer escapes the values.
     */
    @Override
    public String buildDeviceInfoXml(DeviceInfo deviceInfo) {
        String data = "";
        try {

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
            Document doc = documentBuilder.newDocument();
            Element rootElement = doc.createElement("DeviceInfo");
            doc.appendChild(rootElement);

            Attr attr = doc.createAttribute("dpId");
            attr.setValue(deviceInfo.getDpId() == null ? "" : deviceInfo.getDpId());
            rootElement.setAttributeNode(attr);

            attr = doc.createAttribute("rdsId");
            attr.setValue(deviceInfo.getRdsId() == null ? "" : deviceInfo.getRdsId());
            rootElement.setAttributeNode(attr);

            attr = doc.createAttribute("rdsVer");
            attr.setValue(deviceInfo.getRdsVer() == null ? "" : deviceInfo.getRdsVer());
            rootElement.setAttributeNode(attr);

            attr = doc.createAttribute("dc");
            attr.setValue(deviceInfo.getDeviceCode() == null ? "" : deviceInfo.getDeviceCode());
            rootElement.setAttributeNode(attr);

            attr = doc.createAttribute("mi");
            attr.setValue(deviceInfo.getModelId() == null ? "" : deviceInfo.getModelId());
            rootElement.setAttributeNode(attr);

            attr = doc.createAttribute("mc");
            attr.setValue(deviceInfo.getDeviceCert() == null ? "" : deviceInfo.getDeviceCert());
            rootElement.setAttributeNode(attr);

            data = toXmlString(doc);


        } catch (Exception ex) {
            Log.e("ContentValues", ex.getMessage(), ex);
        }

        return data;
    }

    /**
     * Wraps the already-prepared PID data in the outer PidData document: Resp, DeviceInfo, Skey,
     * Hmac, then Data, in that order. Any exception is logged, and the result is then an empty
     * string.
     */
    @Override
    public String buildPidDataXml(DeviceResponse deviceResponse, PidRequest pidRequest) {
        String data = "";
        try {

            StringBuilder builder = new StringBuilder();
            builder.append("<PidData>");

            Map<String, String> fingerAttributes = fingerAttributes(deviceResponse);

            // A non-zero error code already set on pidRequest, such as 100 or 200 from building
            // the PID, takes precedence over the code from checking pidOptions.
            if (pidRequest.getErrorCode() != 0) {
                builder.append("<Resp errCode=\"");
                builder.append(pidRequest.getErrorCode());
                builder.append("\" errInfo=\"");
                builder.append(ErrorMessages.getErrorInfo(pidRequest.getErrorCode() + ""));
            } else {
                builder.append("<Resp errCode=\"");
                builder.append(fingerAttributes.get("errorCode"));
                builder.append("\" errInfo=\"");
                builder.append(ErrorMessages.getErrorInfo(fingerAttributes.get("errorCode") + ""));
            }
            builder.append("\"");
            // Uses the leading space built into the fingerAttributes text. A valid request yields,
            // for example, ` fType="0" fCount="1" format="0"` between errInfo and nmPoints.
            builder.append(fingerAttributes.get("data"));
            builder.append(" nmPoints=\"");
            builder.append(pidRequest.getDataLength());
            builder.append("\"");
            builder.append(" qScore=\"");
            builder.append(pidRequest.getFingerCount());
            builder.append("\"");
            builder.append(" />");

            builder.append("<DeviceInfo dpId=\"");
            // A null DeviceInfo field passes through escapeXml and appears as the text null.
            // buildDeviceInfoXml writes an empty value for the same field instead.
            builder.append(escapeXml(pidRequest.getDevice().getDpId()));
            builder.append("\" rdsId=\"");
            builder.append(escapeXml(pidRequest.getDevice().getRdsId()));
            builder.append("\" rdsVer=\"");
            builder.append(escapeXml(pidRequest.getDevice().getRdsVer()));
            builder.append("\" dc=\"");
            builder.append(escapeXml(pidRequest.getDevice().getDeviceCode()));
            builder.append("\" mi=\"");
            builder.append(escapeXml(pidRequest.getDevice().getModelId()));
            builder.append("\" mc=\"");
            builder.append(escapeXml(pidRequest.getDevice().getDeviceCert()));
            builder.append("\"");
            builder.append("/>");

            builder.append("<Skey ci=\"");
            builder.append(escapeXml(pidRequest.getModelId()));
            builder.append("\">");
            // The session key, Hmac and PID data are written as Base64 text, like dih, so they need
            // no escaping.
            builder.append(new String(Base64.encodeBase64(pidRequest.getSessionKey())));
            builder.append("</Skey>");

            builder.append("<Hmac>");
            builder.append(new String(Base64.encodeBase64(pidRequest.getSignature())));
            builder.append("</Hmac>");

            // Any format containing the character 0 is labelled X; every other format, a missing
            // one (error 190) included, is labelled P.
            if (Objects.toString(deviceResponse.getDeviceDetails().getBrand(), "").contains("0")) {
                builder.append("<Data type=\"X\">");
                builder.append(new String(Base64.encodeBase64(pidRequest.getXmlData())));
            } else {
                builder.append("<Data type=\"P\">");
                builder.append(new String(Base64.encodeBase64(pidRequest.getXmlData())));
            }
            builder.append("</Data>");

            builder.append("</PidData>");

            data = builder.toString();
        } catch (Exception ex) {
            Log.e("ContentValues", ex.getMessage(), ex);
        }

        return data;
    }

    public Auth.Pid.Builder pidBuilder;
    public Auth.Bios.Builder biosBuilder;
    public Auth.Bio.Builder bioBuilder;
    public Auth.Demo.Builder demoBuilder;
    public Auth.Pv.Builder pvBuilder;
    /**
     * Returns the PID as protobuf bytes; the Bio content holds raw bytes instead of the Base64
     * used in the XML text. Any exception sets error code 100 and returns null.
     */
    @Override
    public byte[] buildPidProtobuf(DeviceResponse deviceResponse, PidRequest pidRequest) {

        try {
            StringBuilder builder = new StringBuilder();

            // New builders are created on every call and also left in the public fields, so a
            // caller can read the last request's builders after the call.
            pidBuilder = new Auth.Pid.Builder();
            bioBuilder = new Auth.Bio.Builder();
            biosBuilder = new Auth.Bios.Builder();
            demoBuilder = new Auth.Demo.Builder();
            pvBuilder = new Auth.Pv.Builder();



            if (deviceResponse.getDeviceDetails().getDomain() != null){
                if (deviceResponse.getDeviceDetails().getDomain().length() >= 2) {
                    builder.append("<Pid ts=\"");
                    builder.append(pidRequest.getTransactionId());
                    builder.append("\" ver=\"2.0\"");
                    builder.append(" wadh=\"");
                    builder.append(escapeXml(deviceResponse.getDeviceDetails().getDomain()));
                    builder.append("\">");

                }
            }else {
                builder.append("<Pid ts=\"");
                builder.append(pidRequest.getTransactionId());
                builder.append("\" ver=\"2.0\"");
                builder.append(" wadh=\"");
                builder.append("\">");
            }

            if (deviceResponse.getServiceConfig() != null) {
                builder.append("<Demo lang=\"");
                builder.append(escapeXml(deviceResponse.getServiceConfig().getPidVersion()));
                builder.append("\">");
            }



            if (deviceResponse.getServiceConfig() != null) {
                if (deviceResponse.getServiceConfig().getOptions() != null) {
                    builder.append("<Pi ms=\"");
                    builder.append(escapeXml(deviceResponse.getServiceConfig().getOptions().getPidFormat()));
                    builder.append("\"");
                    if (deviceResponse.getServiceConfig().getOptions().getTimeout() != null) {
                        builder.append(" mv=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getOptions().getTimeout()));
                        builder.append("\"");
                    }

                    if (deviceResponse.getServiceConfig().getOptions().getBioType() != null) {
                        builder.append(" name=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getOptions().getBioType()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getOptions().getTemplateVersion() != null){
                        builder.append(" lname=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getOptions().getTemplateVersion()));
                        builder.append("\"");
                    }

                    if (deviceResponse.getServiceConfig().getOptions().getQualityThreshold() != null) {
                        builder.append(" lmv=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getOptions().getQualityThreshold()));
                        builder.append("\"");
                    }

                    if (deviceResponse.getServiceConfig().getOptions().getNoiseLevel() != null) {
                        builder.append(" gender=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getOptions().getNoiseLevel()));
                        builder.append("\"");
                    }

                    if (deviceResponse.getServiceConfig().getOptions().getModality() != null) {
                        builder.append(" dob=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getOptions().getModality()));
                        builder.append("\"");
                    }

                    if (deviceResponse.getServiceConfig().getOptions().getOutputFormat() != null) {
                        builder.append(" dobt=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getOptions().getOutputFormat()));
                        builder.append("\"");
                    }

                    if (deviceResponse.getServiceConfig().getOptions().getMaxRetries() != null ) {
                        builder.append(" age=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getOptions().getMaxRetries()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getOptions().getEnvironment() != null){
                        builder.append(" phone=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getOptions().getEnvironment()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getOptions().getDeviceFilter() != null){
                        builder.append(" email=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getOptions().getDeviceFilter()));
                        builder.append("\"");
                    }

                    builder.append("/>");
                }

                if(deviceResponse.getServiceConfig().getSession() != null){
                    builder.append("<Pa ms=\"");
                    builder.append(escapeXml(deviceResponse.getServiceConfig().getSession().getLogLevel()));
                    builder.append("\"");

                    if (deviceResponse.getServiceConfig().getSession().getSessionId() != null) {
                        builder.append(" co=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getSession().getSessionId()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getSession().getClientId() != null){
                        builder.append(" house=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getSession().getClientId()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getSession().getTransactionRef() != null){
                        builder.append(" street=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getSession().getTransactionRef()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getSession().getAccountId() != null){
                        builder.append(" lm=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getSession().getAccountId()));
                        builder.append("\"");
                    }

                    if (deviceResponse.getServiceConfig().getSession().getTenantId() != null) {
                        builder.append(" loc=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getSession().getTenantId()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getSession().getEndpointUrl() != null){
                        builder.append(" vtc=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getSession().getEndpointUrl()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getSession().getAuthToken() != null){
                        builder.append(" subdist=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getSession().getAuthToken()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getSession().getUserId() != null){
                        builder.append(" dist=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getSession().getUserId()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getSession().getRequestTime() != null){
                        builder.append(" state=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getSession().getRequestTime()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getSession().getPayload() != null){
                        builder.append(" country=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getSession().getPayload()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getSession().getResponseCode() != null){
                        builder.append(" pc=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getSession().getResponseCode()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getSession().getStatusText() != null){
                        builder.append(" po=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getSession().getStatusText()));
                        builder.append("\"");
                    }

                    builder.append("/>");
                }

                if(deviceResponse.getServiceConfig().getCapture() != null){
                    builder.append("<Pfa ms=\"");
                    builder.append(escapeXml(deviceResponse.getServiceConfig().getCapture().getCaptureFormat()));
                    builder.append("\"");

                    if (deviceResponse.getServiceConfig().getCapture().getQuality() != null) {
                        builder.append(" mv=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getCapture().getQuality()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getCapture().getCaptureMode() != null){
                        builder.append(" av=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getCapture().getCaptureMode()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getCapture().getFingerCode() != null){
                        builder.append(" lav=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getCapture().getFingerCode()));
                        builder.append("\"");
                    }

                    if(deviceResponse.getServiceConfig().getCapture().getBufferSize() != null){
                        builder.append(" lmv=\"");
                        builder.append(escapeXml(deviceResponse.getServiceConfig().getCapture().getBufferSize()));
                        builder.append("\"");
                    }

                    builder.append("/>");
                }
            }else{
                pidRequest.setErrorCode(200);
            }
            builder.append("</Demo>");

            builder.append("<Bios dih=\"");
            builder.append(new String(Base64.encodeBase64(pidRequest.getHash())));
            builder.append("\">");
            // add Bio
            for (PayloadParts s : pidRequest.getChunks()) {
                if (deviceResponse.getDeviceDetails().getTimeoutSeconds() == 1) {
                    builder.append("<Bio type=\"FIR\" posh=\"UNKNOWN\" bs=\"");
                    builder.append(new String(Base64.encodeBase64(s.getHead())));
                    builder.append("\">");
                    builder.append(new String(Base64.encodeBase64(s.getTail())));
                } else {
                    builder.append("<Bio type=\"FMR\" posh=\"UNKNOWN\" bs=\"");
                    builder.append(new String(Base64.encodeBase64(s.getHead())));
                    builder.append("\">");
                    builder.append(new String(Base64.encodeBase64(s.getTail())));
                }
                builder.append("</Bio>");
            }
            builder.append("</Bios>");

            builder.append("</Pid>");


            // The counter makes each addBio insert at the current end, so records keep the order
            // returned by getBioRecords. The same Bio builder is reused, and every field is set
            // again on each pass.
            int i=0;
            for (PayloadParts s : pidRequest.getChunks()) {
                if (deviceResponse.getDeviceDetails().getTimeoutSeconds() == 1) {
                    bioBuilder.setType(Auth.BioType.FIR);
                } else {
                    bioBuilder.setType(Auth.BioType.FMR);
                }
                bioBuilder.setPosh(Auth.Position.UNKNOWN);
                // content takes the tail bytes unencoded, while bs still holds the head as Base64
                // text, as in the XML form.
                bioBuilder.setContent(ByteString.copyFrom(s.getTail()));
                bioBuilder.setBs(new String(Base64.encodeBase64(s.getHead())));
                biosBuilder.addBio(i, bioBuilder);
                i++;
            }
            biosBuilder.setDih(new String(Base64.encodeBase64(pidRequest.getHash())));

            pidBuilder.setTs(pidRequest.getTransactionId());

            pidBuilder.setVer("2.0");
            pidBuilder.setBios(biosBuilder);

            // Protobuf string setters reject null, so a missing or shorter-than-2 wadh is stored
            // as an empty string.
            if (deviceResponse.getDeviceDetails().getDomain() != null){
                if (deviceResponse.getDeviceDetails().getDomain().length() >= 2) {
                    pidBuilder.setWadh(deviceResponse.getDeviceDetails().getDomain());
                }else {
                    pidBuilder.setWadh("");
                }
            }else {
                pidBuilder.setWadh("");
            }




            // Pv and Demo are sent as empty messages; no demographic fields from deviceResponse
            // are copied into the protobuf form.
            pidBuilder.setPv(pvBuilder);
            pidBuilder.setDemo(demoBuilder);

            return pidBuilder.build().toByteArray();
        } catch (Exception ex) {
            Log.e("ContentValues", ex.getMessage(), ex);
            pidRequest.setErrorCode(100);
        }

        return null;
    }

    /**
     * Builds the DallaVan status document: status holds the given code, info is empty, and two
     * Interface entries list the capture and device-info action paths.
     */
    @Override
    public String buildServiceInfoXml(String status) {
        String data = "";
        try {

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
            Document doc = documentBuilder.newDocument();
            Element rootElement = doc.createElement("DallaVan");
            doc.appendChild(rootElement);


            // The code is stored as given, with no lookup of its message, unlike errInfo in
            // buildErrorPidXml.
            Attr attr = doc.createAttribute("status");
            attr.setValue(status);
            rootElement.setAttributeNode(attr);

            attr = doc.createAttribute("info");
            attr.setValue("");
            rootElement.setAttributeNode(attr);

            Element element = doc.createElement("Interface");
            rootElement.appendChild(element);

            attr = doc.createAttribute("id");
            attr.setValue("CAPTURE");
            element.setAttributeNode(attr);

            attr = doc.createAttribute("path");
            attr.setValue("in.gov.uidai.dallavan.fp.CAPTURE");
            element.setAttributeNode(attr);

            element = doc.createElement("Interface");
            rootElement.appendChild(element);
            attr = doc.createAttribute("id");
            attr.setValue("DEVICEINFO");
            element.setAttributeNode(attr);

            attr = doc.createAttribute("path");
            attr.setValue("in.gov.uidai.dallavan.fp.INFO");
            element.setAttributeNode(attr);

            // Passes through toXmlString, so the DallaVan text has no XML declaration.
            data = toXmlString(doc);


        } catch (Exception ex) {
            // Only the exception message is logged, and the method then returns an empty string.
            Log.e("ContentValues", Objects.requireNonNull(ex.getMessage()));
        }

        return data;

    }
}
