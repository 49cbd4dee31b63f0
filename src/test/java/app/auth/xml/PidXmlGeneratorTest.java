/*
 * Checks that PidXmlGenerator turns parsed PID options and a finished capture into the Pid and
 * PidData XML documents and the protobuf form of the Pid. It also covers the device-info,
 * service-info and error documents. Each test builds its options with PidUtility.requestPidData
 * from a PidOptions string and pairs them with the fixed request from capture(), so every expected
 * value can be traced back to that request. Byte arrays come out Base64-encoded, and dataLength
 * and fingerCount come out as nmPoints and qScore. The helpers signed and resp cut out the PidData
 * document or its Resp element, while field, string and nested walk a protobuf stream one tag at a
 * time.
 */
package app.auth.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.auth.errors.ErrorMessages;
import app.dallavan.data.DeviceResponse;
import app.dallavan.model.DeviceInfo;
import app.dallavan.model.PidRequest;
import app.safetynet.PidUtility;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PidXmlGeneratorTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh generator.
     */
    private final PidXmlGenerator generator = new PidXmlGenerator();

    @Test
    public void captureWritesPidAndPidData() {
        // fType 0 with format 0 and two fingers is a valid set, so the Resp below carries errCode
        // 0 and echoes each option.
        DeviceResponse options = PidUtility.requestPidData("<PidOptions ver=\"1.0\">"
                + "<Opts fCount=\"2\" fType=\"0\" format=\"0\" pidVer=\"2.0\" wadh=\"w1=\"/><Demo lang=\"06\">"
                + "<Pi ms=\"P\" mv=\"90\" name=\"Asha\"/><Pa co=\"C\" country=\"IN\"/><Pfa av=\"addr\" lmv=\"60\"/>"
                + "</Demo></PidOptions>");
        PidRequest request = capture();

        // Pi keeps its own ms of P, while Pa and Pfa, which have none, gain ms="E". fType 0 labels
        // each Bio FMR. Each record's head becomes bs and its tail the element text: {1,2,3} gives
        // AQID and {9,8} gives CQg=. dih is the hash {0,1,2}, which gives AAEC.
        assertEquals("<Pid ts=\"2024-05-06T07:08:09\" ver=\"2.0\" wadh=\"w1=\"><Demo lang=\"06\">"
                + "<Pi ms=\"P\" mv=\"90\" name=\"Asha\"/><Pa ms=\"E\" co=\"C\" country=\"IN\"/>"
                + "<Pfa ms=\"E\" av=\"addr\" lmv=\"60\"/></Demo><Bios dih=\"AAEC\">"
                + "<Bio type=\"FMR\" posh=\"UNKNOWN\" bs=\"AQID\">CQg=</Bio>"
                + "<Bio type=\"FMR\" posh=\"UNKNOWN\" bs=\"BA==\">BwcH</Bio></Bios></Pid>",
                generator.buildPidXml(options, request));
        // nmPoints 42 is dataLength and qScore 77 is fingerCount. Skey ci is the request's
        // modelId, and its text is the session key {5,6}, which gives BQY=. Hmac is the signature
        // {13,14}, giving DQ4=. Data holds xmlData {10,11,12} as CgsM and is typed X for format 0.
        assertEquals("<PidData><Resp errCode=\"0\" errInfo=\"" + ErrorMessages.getErrorInfo("0")
                + "\" fType=\"0\" fCount=\"2\" format=\"0\" nmPoints=\"42\" qScore=\"77\" />"
                + "<DeviceInfo dpId=\"SCRIPT\" rdsId=\"RDS.AND\" rdsVer=\"1.0.2\" dc=\"dc-1\" mi=\"MI-1\" mc=\"mc-1\"/>"
                + "<Skey ci=\"20250101\">BQY=</Skey><Hmac>DQ4=</Hmac><Data type=\"X\">CgsM</Data></PidData>",
                generator.buildPidDataXml(options, request));
    }

    @Test
    public void buildPidProtobufWritesTheRecordsInOrder() throws IOException {
        DeviceResponse options = options("fCount=\"1\" fType=\"1\" format=\"1\" pidVer=\"2.0\" wadh=\"w1=\"", "<Demo/>");

        // Each helper asserts the next tag before reading, so a field out of order fails at once.
        CodedInputStream pid = CodedInputStream.newInstance(generator.buildPidProtobuf(options, capture()));

        // Field numbers are those of the Auth stand-in: Pid 1 ts, 2 ver, 3 wadh, 4 bios, 5 demo,
        // 6 pv; Bios 1 dih, 2 bio; Bio 1 type (FIR = 1), 2 posh, 3 bs, 4 content.
        assertEquals("2024-05-06T07:08:09", string(pid, 1));
        assertEquals("2.0", string(pid, 2));
        assertEquals("w1=", string(pid, 3));
        // The submessage is read as its own stream, so isAtEnd below checks the end of that
        // message alone.
        CodedInputStream bios = nested(pid, 4);
        assertEquals("AAEC", string(bios, 1));
        String[] heads = {"AQID", "BA=="};
        byte[][] tails = {{9, 8}, {7, 7, 7}};
        for (int i = 0; i < 2; i++) {
            CodedInputStream bio = nested(bios, 2);
            // fType 1 here, so the type enum reads 1. The FMR/FIR label in the XML follows fType
            // the same way.
            field(bio, 1, WireFormat.WIRETYPE_VARINT);
            assertEquals(1, bio.readEnum());
            // posh is the zero enum value, the one the XML writes as UNKNOWN.
            field(bio, 2, WireFormat.WIRETYPE_VARINT);
            assertEquals(0, bio.readEnum());
            assertEquals(heads[i], string(bio, 3));
            // Unlike bs, which stays a Base64 string, the tail is carried as raw bytes.
            field(bio, 4, WireFormat.WIRETYPE_LENGTH_DELIMITED);
            assertArrayEquals(tails[i], bio.readByteArray());
            assertTrue(bio.isAtEnd());
        }
        assertTrue(bios.isAtEnd());
        // The empty Demo in the options still produces a demo field, and pv is present too; both
        // carry no fields.
        assertTrue(nested(pid, 5).isAtEnd());
        assertTrue(nested(pid, 6).isAtEnd());
        assertTrue(pid.isAtEnd());
    }

    @Test
    public void deviceInfoAndServiceDocuments() {
        // This document lists its attributes alphabetically, not in the order used inside PidData.
        // The device id SER1 is written in neither.
        assertEquals("<DeviceInfo dc=\"dc-1\" dpId=\"SCRIPT\" mc=\"mc-1\" mi=\"MI-1\" rdsId=\"RDS.AND\" rdsVer=\"1.0.2\"/>",
                generator.buildDeviceInfoXml(capture().getDevice()));
        // Unset fields are written as empty attributes rather than left out.
        assertEquals("<DeviceInfo dc=\"\" dpId=\"\" mc=\"\" mi=\"\" rdsId=\"\" rdsVer=\"\"/>",
                generator.buildDeviceInfoXml(new DeviceInfo()));
        // The status argument is the only variable part; the info attribute and the two interfaces
        // are the same on every call.
        assertEquals("<DallaVan info=\"\" status=\"READY\">"
                + "<Interface id=\"CAPTURE\" path=\"in.gov.uidai.dallavan.fp.CAPTURE\"/>"
                + "<Interface id=\"DEVICEINFO\" path=\"in.gov.uidai.dallavan.fp.INFO\"/></DallaVan>",
                generator.buildServiceInfoXml("READY"));
        // The error document pairs the code with ErrorMessages' text and leaves the device info,
        // Skey and Data empty.
        String error = generator.buildErrorPidXml("100");
        assertTrue(error, error.contains("errCode=\"100\" errInfo=\"" + ErrorMessages.getErrorInfo("100") + "\""));
        assertTrue(error, error.endsWith("<DeviceInfo dc=\"\" dpId=\"\" mc=\"\" mi=\"\" rdsId=\"\" rdsVer=\"\"/>"
                + "<Skey Hmac=\"\" ci=\"\"/><Data type=\"\"/></PidData>"));
    }

    @Test
    public void attributeValuesAreEscaped() {
        // Escaped values are unescaped when parsed, so the generator must escape them again on
        // output.
        DeviceResponse options = options("fCount=\"1\" fType=\"0\" pCount=\"'1'\" format=\"0\" pidVer=\"2.0\""
                + " wadh=\"a&amp;b\"", "<Demo lang=\"&lt;06&gt;\"><Pi ms=\"P\" name=\"A &quot;B&quot;\"/></Demo>");
        PidRequest request = capture();
        // A raw & and " in a request value must come out as &amp; and &quot;.
        request.getDevice().setDpId("S&\"1");

        // Pi has no mv here, so mv="100" is filled in.
        assertTrue(generator.buildPidXml(options, request).startsWith("<Pid ts=\"2024-05-06T07:08:09\" ver=\"2.0\""
                + " wadh=\"a&amp;b\"><Demo lang=\"&lt;06&gt;\"><Pi ms=\"P\" mv=\"100\" name=\"A &quot;B&quot;\"/></Demo>"));
        String pidData = generator.buildPidDataXml(options, request);
        // A single quote in a value is written as &apos;.
        assertTrue(pidData, pidData.contains(" pCount=\"&apos;1&apos;\" format=\"0\""));
        assertTrue(pidData, pidData.contains("<DeviceInfo dpId=\"S&amp;&quot;1\""));
    }

    @Test
    public void optsChecksAreNestedAndOnlyTheFirstFailureIsReported() {
        // fType 2 fails first, so no option attributes are written and fCount 11 is never
        // reported.
        assertEquals("<Resp errCode=\"110\" errInfo=\"" + ErrorMessages.getErrorInfo("110")
                + "\" nmPoints=\"42\" qScore=\"77\" />", resp("fType=\"2\" fCount=\"11\""));
        // fType 1 passes and is kept, then fCount 11 is rejected with 120, and the attributes
        // after it are dropped.
        assertEquals("<Resp errCode=\"120\" errInfo=\"" + ErrorMessages.getErrorInfo("120")
                + "\" fType=\"1\" nmPoints=\"42\" qScore=\"77\" />", resp("fType=\"1\" fCount=\"11\""));
        // A missing format keeps the attributes before it, and its Data is labelled P.
        assertEquals("<Resp errCode=\"190\" errInfo=\"" + ErrorMessages.getErrorInfo("190")
                + "\" fType=\"1\" fCount=\"3\" pCount=\"2\" pType=\"FACE\" nmPoints=\"42\" qScore=\"77\" />",
                resp("fType=\"1\" fCount=\"3\" pCount=\"2\" pType=\"FACE\""));
        assertTrue(signed("fType=\"0\" fCount=\"1\"").contains("<Data type=\"P\">CgsM</Data>"));
        // format 1 is also labelled P, while format 0 and 10 give X.
        assertTrue(signed("fType=\"0\" fCount=\"1\" format=\"1\"").contains("<Data type=\"P\">"));
        assertTrue(signed("fType=\"0\" fCount=\"1\" format=\"10\"").contains("<Data type=\"X\">"));
    }

    @Test
    public void absentValuesReadAsTheirDefaults() {
        // An empty lang reads as 23, an empty or missing ms as E, and a missing mv on Pi as 100.
        // fType 1 labels each Bio FIR.
        DeviceResponse options = options("fCount=\"1\" fType=\"1\" format=\"0\" pidVer=\"2.0\" wadh=\"\"",
                "<Demo lang=\"\"><Pi ms=\"\"/><Pa/><Pfa ms=\"\"/></Demo>");

        // A wadh shorter than 2 is written empty, like an absent one.
        assertEquals("<Pid ts=\"2024-05-06T07:08:09\" ver=\"2.0\" wadh=\"\"><Demo lang=\"23\">"
                + "<Pi ms=\"E\" mv=\"100\"/><Pa ms=\"E\"/><Pfa ms=\"E\"/></Demo><Bios dih=\"AAEC\">"
                + "<Bio type=\"FIR\" posh=\"UNKNOWN\" bs=\"AQID\">CQg=</Bio>"
                + "<Bio type=\"FIR\" posh=\"UNKNOWN\" bs=\"BA==\">BwcH</Bio></Bios></Pid>",
                generator.buildPidXml(options, capture()));
    }

    @Test
    public void requestWithoutDemoGivesError200() {
        // An empty demo string leaves out the Demo element entirely, and no wadh is given.
        DeviceResponse options = options("fCount=\"1\" fType=\"2\" format=\"0\" pidVer=\"2.0\"", "");
        PidRequest request = capture();

        // Building the Pid has a side effect: it records 200 on the request when Demo is missing,
        // and still writes an empty Demo.
        String pid = generator.buildPidXml(options, request);

        assertEquals(200, request.getErrorCode());
        assertTrue(pid, pid.contains(" wadh=\"\"><Demo lang=\"\"></Demo><Bios dih=\"AAEC\">"));
        // The code on the request wins over the 110 of fType 2.
        assertTrue(generator.buildPidDataXml(options, request).startsWith("<PidData><Resp errCode=\"200\""
                + " errInfo=\"" + ErrorMessages.getErrorInfo("200") + "\" nmPoints=\"42\""));
    }

    private String signed(String opts) {
        // pidVer and an empty Demo are appended so that only the Opts attributes under test vary.
        return generator.buildPidDataXml(options(opts + " pidVer=\"2.0\"", "<Demo/>"), capture());
    }

    private String resp(String opts) {
        String pidData = signed(opts);
        // Resp comes before DeviceInfo, so the first "/>" closes Resp itself.
        return pidData.substring(pidData.indexOf("<Resp"), pidData.indexOf("/>") + 2);
    }

    private static DeviceResponse options(String opts, String demo) {
        // The Opts attributes and the demo fragment are wrapped in a version 1.0 PidOptions
        // document.
        return PidUtility.requestPidData("<PidOptions ver=\"1.0\"><Opts " + opts + "/>" + demo + "</PidOptions>");
    }

    /** A capture after encryption: two records, the device-info hash, key, Hmac and data. */
    private static PidRequest capture() {
        PidRequest request = new PidRequest();
        // The transaction id is what the Pid writes as its ts attribute.
        request.setTransactionId("2024-05-06T07:08:09");
        request.setChunks(Arrays.asList(record(new byte[]{1, 2, 3}, new byte[]{9, 8}),
                record(new byte[]{4}, new byte[]{7, 7, 7})));
        request.setHash(new byte[]{0, 1, 2});
        request.setDataLength(42);
        request.setFingerCount(77);
        // The model id becomes the ci attribute of Skey, not any device-info value.
        request.setModelId("20250101");
        request.setSessionKey(new byte[]{5, 6});
        request.setSignature(new byte[]{13, 14});
        request.setXmlData(new byte[]{10, 11, 12});
        DeviceInfo device = new DeviceInfo();
        device.setDpId("SCRIPT");
        device.setRdsId("RDS.AND");
        device.setRdsVer("1.0.2");
        device.setDeviceCode("dc-1");
        device.setModelId("MI-1");
        device.setDeviceCert("mc-1");
        // No expected document contains this device id.
        device.setDeviceId("SER1");
        request.setDevice(device);
        return request;
    }

    private static PayloadParts record(byte[] head, byte[] tail) {
        // The head becomes a Bio's bs attribute, and the tail becomes its content.
        PayloadParts record = new PayloadParts();
        record.setHead(head);
        record.setTail(tail);
        return record;
    }

    private static void field(CodedInputStream in, int number, int wireType) throws IOException {
        // A tag is the field number shifted left three bits, ORed with the wire type. For example,
        // field 4 length-delimited (type 2) gives 34.
        assertEquals((number << 3) | wireType, in.readTag());
    }

    private static String string(CodedInputStream in, int number) throws IOException {
        field(in, number, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        return in.readString();
    }

    private static CodedInputStream nested(CodedInputStream in, int number) throws IOException {
        field(in, number, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        // The length-prefixed bytes are read whole, so the outer stream moves past the submessage.
        return CodedInputStream.newInstance(in.readByteArray());
    }
}
