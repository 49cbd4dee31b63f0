/*
 * Exercises PidUtility: requestPidData parses PID options XML into a DeviceResponse, and
 * isPidDataInvalid judges that same result. The tests read each parsed section back through the
 * DeviceResponse getters. The invalid helper wraps Opts attributes in a PidOptions root carrying
 * ver 1.0, so each rule case varies only the Opts attributes.
 */
package app.safetynet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.dallavan.data.DeviceDetails;
import app.dallavan.data.DeviceResponse;
import app.dallavan.data.PidOptions;
import app.dallavan.data.SessionInfo;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PidUtilityTest {

    @Test
    public void requestPidDataReadsEverySection() {
        // The text has a PID_OPTIONS= prefix and an XML declaration ahead of the PidOptions
        // element, and the parse still reaches every section.
        DeviceResponse options = PidUtility.requestPidData("PID_OPTIONS=<?xml?>\n<PidOptions ver=\"1.0\">"
                + "<Opts fCount=\"2\" fType=\"0\" iCount=\"0\" pCount=\"1\" pType=\"FACE\" format=\"0\""
                + " pidVer=\"2.0\" timeout=\"10000\" otp=\"\" wadh=\"h1=\" posh=\"UNKNOWN\" env=\"P\"/>"
                + "<Demo lang=\"06\"><Pi ms=\"P\" mv=\"90\" name=\"Asha\" lmv=\"80\" age=\"33\"/>"
                + "<Pa co=\"C\" state=\"ST\" country=\"IN\" pc=\"560001\" po=\"PO\"/>"
                + "<Pfa ms=\"P\" mv=\"70\" av=\"addr\" lav=\"la\" lmv=\"60\"/></Demo>"
                + "<CustOpts><Param name=\"k\" value=\"v\"/></CustOpts></PidOptions>");

        assertFalse(PidUtility.isPidDataInvalid(options));
        // The root's ver comes back as the response text. The Opts values land in DeviceDetails by
        // value: fCount 2 as min quality, pCount 1 as fingerprint type, pType as finger type,
        // pidVer as mode and wadh as domain.
        assertEquals("1.0", options.getResponseText());
        DeviceDetails opts = options.getDeviceDetails();
        assertEquals(0, opts.getTimeoutSeconds());
        assertEquals(2, opts.getMinQuality());
        assertEquals("1", opts.getFingerprintType());
        assertEquals("FACE", opts.getFingerType());
        assertEquals("0", opts.getBrand());
        assertEquals("2.0", opts.getMode());
        assertEquals("h1=", opts.getDomain());
        // The Demo lang attribute is what getPidVersion returns.
        assertEquals("06", options.getServiceConfig().getPidVersion());
        // Pi mv, lmv and age each keep their own value.
        PidOptions pi = options.getServiceConfig().getOptions();
        assertEquals(Integer.valueOf(90), pi.getTimeout());
        assertEquals(Integer.valueOf(80), pi.getQualityThreshold());
        assertEquals(Integer.valueOf(33), pi.getMaxRetries());
        assertEquals("Asha", pi.getBioType());
        // Pa country, state and pc come back as payload, request time and response code. Pfa mv
        // and lmv come back as capture quality and buffer size.
        SessionInfo pa = options.getServiceConfig().getSession();
        assertEquals("IN", pa.getPayload());
        assertEquals("ST", pa.getRequestTime());
        assertEquals("560001", pa.getResponseCode());
        assertEquals(Integer.valueOf(70), options.getServiceConfig().getCapture().getQuality());
        assertEquals(Integer.valueOf(60), options.getServiceConfig().getCapture().getBufferSize());
        // Each CustOpts Param adds its value, not its name, to the value list.
        assertEquals(Collections.singletonList("v"), options.getValueMap().getValueList());
    }

    @Test
    public void textWithoutPidOptionsGivesAnEmptyRequest() {
        DeviceResponse options = PidUtility.requestPidData("<Options ver=\"1.0\"/>");

        // With an Options root instead of PidOptions, not even the root's ver is read, and the
        // empty result is judged invalid.
        assertNull(options.getResponseText());
        assertNull(options.getDeviceDetails());
        assertTrue(PidUtility.isPidDataInvalid(options));
    }

    @Test
    public void isPidDataInvalidChecksEachOptsRule() {
        // The accepted case shows fType 1, fCount at 10 and format 1 all pass together with pidVer
        // 2.0.
        assertFalse(invalid("fType=\"1\" fCount=\"10\" format=\"1\" pidVer=\"2.0\""));

        // Each assertion below changes one thing from fType 0, fCount 1, format 0, pidVer 2.0
        // under ver 1.0: fType 2, fCount 0 or 11, format 2 or non-numeric, format missing, pidVer
        // missing, and finally the root's ver missing.
        assertTrue(invalid("fType=\"2\" fCount=\"1\" format=\"0\" pidVer=\"2.0\""));
        assertTrue(invalid("fType=\"0\" fCount=\"0\" format=\"0\" pidVer=\"2.0\""));
        assertTrue(invalid("fType=\"0\" fCount=\"11\" format=\"0\" pidVer=\"2.0\""));
        assertTrue(invalid("fType=\"0\" fCount=\"1\" format=\"2\" pidVer=\"2.0\""));
        assertTrue(invalid("fType=\"0\" fCount=\"1\" format=\"P\" pidVer=\"2.0\""));
        assertTrue(invalid("fType=\"0\" fCount=\"1\" pidVer=\"2.0\""));
        assertTrue(invalid("fType=\"0\" fCount=\"1\" format=\"0\""));
        assertTrue(PidUtility.isPidDataInvalid(PidUtility.requestPidData(
                "<PidOptions><Opts fType=\"0\" fCount=\"1\" format=\"0\" pidVer=\"2.0\"/></PidOptions>")));
    }

    /**
     * The root always carries ver 1.0, so only the given Opts attributes can decide the outcome.
     */
    private static boolean invalid(String optsAttributes) {
        return PidUtility.isPidDataInvalid(PidUtility.requestPidData(
                "<PidOptions ver=\"1.0\"><Opts " + optsAttributes + "/></PidOptions>"));
    }
}
