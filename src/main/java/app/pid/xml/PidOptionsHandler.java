/*
 * Parses a PidOptions XML document through SAX callbacks into a DeviceResponse, read back by
 * getPidOptions. startElement creates or reuses a holder object per element and copies attributes
 * into it. endElement then attaches each finished holder to its parent: Opts, Demo and CustOpts go
 * to the DeviceResponse, Pi, Pa and Pfa go to the Demo holder, and the Param map goes to the
 * CustOpts holder. The fields carry these holders between the two callbacks, so a parent must open
 * before its children close, and PidOptions must open before anything ends. Text content is
 * ignored, and all data comes from attributes.
 */
package app.pid.xml;

import android.util.Log;

import app.dallavan.data.CaptureInfo;
import app.dallavan.data.DeviceDetails;
import app.dallavan.data.DeviceResponse;
import app.dallavan.data.PidOptions;
import app.dallavan.data.ServiceConfig;
import app.dallavan.data.SessionInfo;
import app.dallavan.data.ValueMap;
import app.safetynet.PidUtility;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class PidOptionsHandler extends DefaultHandler {

    /**
     * Null until a PidOptions element starts, so getPidOptions returns null for a document without
     * one.
     */
    private DeviceResponse pidOptions;
    private DeviceDetails opts;
    private ServiceConfig demo;
    private PidOptions pidInfo;
    private SessionInfo pidAddress;
    private CaptureInfo pidFaceAuth;
    private ValueMap customOptions;
    /**
     * Shared by every Param element in one parse; a repeated name overwrites the earlier value in
     * this HashMap.
     */
    private Map<String, String> params;

    public DeviceResponse getPidOptions() {
        return pidOptions;
    }

    /**
     * Element text is discarded because every value this handler keeps is carried in attributes.
     */
    @Override
    public void characters(char[] ac, int i, int j) {
    }

    /**
     *
     * @param s The Namespace URI, or the empty string
     * @param s1 The local name (without prefix), or the empty string
     * @param s2 The qualified name (with prefix), or the empty string
     */
    @Override
    public void endElement(String s, String s1, String s2){

        // Matching uses the qualified name, case-insensitively, so a prefixed tag such as ns:Opts
        // matches none of these branches. Each branch hands its holder to the parent, which throws
        // NullPointerException if the parent element never started.
        if (s2.equalsIgnoreCase("Opts")) {

            pidOptions.setDeviceDetails(opts);
        } else if (s2.equalsIgnoreCase("Demo")) {

            pidOptions.setServiceConfig(demo);
        } else if (s2.equalsIgnoreCase("CustOpts")) {

            pidOptions.setValueMap(customOptions);
        } else if (s2.equalsIgnoreCase("PidOptions")) {

            Log.i("PidOptsReqHandler", "PidOptions");
        } else if (s2.equalsIgnoreCase("Pi")) {

            // demo is created only in the Demo branch of startElement, so a Pi, Pa or Pfa closing
            // outside a Demo element fails here.
            demo.setOptions(pidInfo);
        } else if (s2.equalsIgnoreCase("Pa")) {

            demo.setSession(pidAddress);
        } else if (s2.equalsIgnoreCase("Pfa")) {

            demo.setCapture(pidFaceAuth);
        } else if (s2.equalsIgnoreCase("Param")) {

            // Runs at the end of each Param, each time passing the same growing map, so after the
            // last Param customOptions holds all pairs.
            customOptions.setValues(params);
        }
    }

    /**
     *
     * @param s the namespace uri.
     * @param s1 The local name (without prefix), or the empty string.
     * @param s2 The qualified name (with prefix), or the empty string.
     * @param attributes the attributes that will be accessed from the xml tag.
     */
    @Override
    public void startElement(String s, String s1, String s2,
                             Attributes attributes){

        // Each PidOptions start replaces the response, dropping holders attached to an earlier
        // one; the ver attribute becomes the response text.
        if (s2.equalsIgnoreCase("PidOptions")) {

            pidOptions = new DeviceResponse();
            pidOptions.setResponseText(attributes.getValue("ver"));
        } else if (s2.equalsIgnoreCase("Opts")) {

            // opts, demo and pidInfo are created once per handler and then reused, so a repeated
            // element overwrites earlier values only for the attributes this branch sets.
            if (opts == null) {

                opts = new DeviceDetails();
            }
            // isNotEmpty skips absent or blank values and leaves the earlier field value in place.
            // A non-numeric value such as fCount="two" makes Integer.parseInt throw
            // NumberFormatException out of the parse. For fCount="2", minQuality becomes 2.
            if (PidUtility.isNotEmpty(attributes.getValue("fCount"))) {

                opts.setMinQuality(Integer.parseInt(attributes.getValue("fCount")));
            }
            if (PidUtility.isNotEmpty(attributes.getValue("fType"))) {

                opts.setTimeoutSeconds(Integer.parseInt(attributes.getValue("fType")));
            }
            if (PidUtility.isNotEmpty(attributes.getValue("iCount"))) {

                opts.setDeviceType(attributes.getValue("iCount"));
            }
            if (PidUtility.isNotEmpty(attributes.getValue("iType"))) {

                opts.setModelName(attributes.getValue("iType"));
            }
            if (PidUtility.isNotEmpty(attributes.getValue("pCount"))) {

                opts.setFingerprintType(attributes.getValue("pCount"));
            }
            if (PidUtility.isNotEmpty(attributes.getValue("pType"))) {

                opts.setFingerType(attributes.getValue("pType"));
            }
            if (PidUtility.isNotEmpty(attributes.getValue("format"))) {

                opts.setBrand(attributes.getValue("format"));
            }
            if (PidUtility.isNotEmpty(attributes.getValue("timeout"))) {

                opts.setFormat(attributes.getValue("timeout"));
            }
            if (PidUtility.isNotEmpty(attributes.getValue("pidVer"))) {

                opts.setMode(attributes.getValue("pidVer"));
            }
            // Unlike the guarded attributes, otp, wadh and env are copied even when absent, so a
            // missing one sets its field to null.
            opts.setEncoding(attributes.getValue("otp"));
            opts.setDomain(attributes.getValue("wadh"));
            if (PidUtility.isNotEmpty(attributes.getValue("posh"))) {

                opts.setRegion(attributes.getValue("posh"));
            }
            opts.setNonce(attributes.getValue("env"));
        } else if (s2.equalsIgnoreCase("Demo")) {

            if (demo == null) {

                demo = new ServiceConfig();
            }
            demo.setPidVersion(attributes.getValue("lang"));
        } else if (s2.equalsIgnoreCase("Pi")) {

            if (pidInfo == null) {

                pidInfo = new PidOptions();
            }
            pidInfo.setPidFormat(attributes.getValue("ms"));
            if (PidUtility.isNotEmpty(attributes.getValue("mv"))) {

                pidInfo.setTimeout(Integer.parseInt(attributes.getValue("mv")));
            }
            pidInfo.setBioType(attributes.getValue("name"));
            pidInfo.setTemplateVersion(attributes.getValue("lname"));
            if (PidUtility.isNotEmpty(attributes.getValue("lmv"))) {

                pidInfo.setQualityThreshold(Integer.parseInt(attributes.getValue("lmv")));
            }
            pidInfo.setNoiseLevel(attributes.getValue("gender"));
            pidInfo.setModality(attributes.getValue("dob"));
            pidInfo.setOutputFormat(attributes.getValue("dobt"));
            if (PidUtility.isNotEmpty(attributes.getValue("age"))) {

                pidInfo.setMaxRetries(Integer.parseInt(attributes.getValue("age")));
            }
            pidInfo.setEnvironment(attributes.getValue("phone"));
            pidInfo.setDeviceFilter(attributes.getValue("email"));
        } else if (s2.equalsIgnoreCase("Pa")) {

            // Pa, Pfa and CustOpts get a fresh holder on every start, unlike the reused holders
            // above.
            pidAddress = new SessionInfo();
            pidAddress.setLogLevel(attributes.getValue("ms"));
            pidAddress.setSessionId(attributes.getValue("co"));
            pidAddress.setClientId(attributes.getValue("house"));
            pidAddress.setTransactionRef(attributes.getValue("street"));
            pidAddress.setAccountId(attributes.getValue("lm"));
            pidAddress.setTenantId(attributes.getValue("loc"));
            pidAddress.setEndpointUrl(attributes.getValue("vtc"));
            pidAddress.setAuthToken(attributes.getValue("subdist"));
            pidAddress.setUserId(attributes.getValue("dist"));
            pidAddress.setRequestTime(attributes.getValue("state"));
            pidAddress.setPayload(attributes.getValue("country"));
            if (PidUtility.isNotEmpty(attributes.getValue("pc"))) {

                pidAddress.setResponseCode(attributes.getValue("pc"));
            }

            pidAddress.setStatusText(attributes.getValue("po"));
        } else if (s2.equalsIgnoreCase("Pfa")) {

            pidFaceAuth = new CaptureInfo();
            pidFaceAuth.setCaptureFormat(attributes.getValue("ms"));
            if (PidUtility.isNotEmpty(attributes.getValue("mv"))) {

                pidFaceAuth.setQuality(Integer.parseInt(attributes.getValue("mv")));
            }
            pidFaceAuth.setCaptureMode(attributes.getValue("av"));
            pidFaceAuth.setFingerCode(attributes.getValue("lav"));
            if (PidUtility.isNotEmpty(attributes.getValue("lmv"))) {

                pidFaceAuth.setBufferSize(Integer.parseInt(attributes.getValue("lmv")));
            }
        } else if (s2.equalsIgnoreCase("CustOpts")) {

            customOptions = new ValueMap();
        } else if (s2.equalsIgnoreCase("Param")) {

            // Example: <Param name="a" value="1"/> followed by <Param name="b" value="2"/> leaves
            // params as {a=1, b=2}. A missing name attribute stores a null key.
            if (params == null) {

                params = new HashMap<>();
            }
            params.put(attributes.getValue("name"), attributes.getValue("value"));
        }
    }
}
