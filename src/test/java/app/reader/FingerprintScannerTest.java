package app.reader;

import static app.reader.ReaderStandIn.frame;
import static app.reader.ReaderStandIn.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FingerprintScannerTest {

    private static final byte[] RAW = {0x1B, 0x42};
    private static final byte[] SELECT_MF = {0x1B, 0x2E, 1, 7, 0, 0, (byte) 0xA4, 0, 0, 2, 0x3F, 0};
    private static final byte[] SELECT_EF = {0x1B, 0x2E, 1, 7, 0, 0, (byte) 0xA4, 0, 0, 2, 0x30, 5};
    private static final byte[] CREATE_EF = {0x1B, 0x2E, 1, 0x13, 0, 0, (byte) 0xE0, 0, 0, 0x0E, 0x62, 0x0C,
            (byte) 0x80, 2, 0, 0, (byte) 0x82, 2, 1, 1, (byte) 0x83, 2, 0x30, 5};
    private static final byte[] READ = {0x1B, 0x2E, 1, 5, 0, 0, (byte) 0xB0, 0, 0, 0};
    private static final byte[] OK = {(byte) 0x90, 0};
    private static final byte[] NOT_FOUND = {0x6A, (byte) 0x82};

    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final ScannerListener listener = (ScannerListener) Proxy.newProxyInstance(
            ScannerListener.class.getClassLoader(), new Class<?>[] {ScannerListener.class},
            (proxy, method, args) -> {
                calls.add(method.getName() + (args == null ? "" : Arrays.deepToString(args)));
                return null;
            });
    private final ReaderStandIn reader = new ReaderStandIn("SN-1", "R-1");
    private final FingerprintScanner scanner = new FingerprintScanner();

    @Test
    public void commandsGoOutAndRepliesReachTheirCallbacks() throws Exception {
        byte[] template = {0x11, 0x22, 0x33};
        reader.reply(new byte[] {0x1B, 0x73, 0x6E, 0x01, 0x02, 50, 10}, frame(0x6E, template))
                .reply(new byte[] {0x1B, 0x77, 0}, frame(0x40, new byte[] {0x33}))
                .reply(new byte[] {0x1B, 0x77, 1}, status(0x80))
                .reply(ReaderStandIn.CAPTURE_COMMAND, frame(0x01, new byte[] {4}), status(0x48))
                .reply(new byte[] {0x1B, 0x63}, status(0x41))
                .reply(RAW, frame(0x15, new byte[] {2, 0, 0x41, 0x42}), frame(0x4F, new byte[] {'g'}));
        connect();

        scanner.sendScanSettings(TemplateFormat.ISO_FMR, 0x0201, 50, 10);
        awaitCalls(2);
        scanner.startNormalScan();
        awaitCalls(3);
        scanner.startWsqScan();
        awaitCalls(4);
        scanner.startCapture();
        awaitCalls(6);
        scanner.cancel();
        awaitCalls(7);
        scanner.sendRaw(RAW);
        awaitCalls(9);

        assertEquals(Arrays.asList("onConnected", "onPayload[[17, 34, 51]]", "onQuality[4]", "onWsqDone",
                "onComplete", "onCaptureStatus", "onCancelled", "onDataReceived[[65, 66]]", "onRawResponse[[103]]"),
                calls);
        assertEquals("[[27, 115, 110, 1, 2, 50, 10], [27, 119, 0], [27, 119, 1], [27, 118], [27, 99], [27, 66]]",
                Arrays.deepToString(reader.commands().toArray()));
    }

    @Test
    public void everyStatusAndIdentifierHasItsCallback() throws Exception {
        int[] codes = {0x01, 0x02, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x22, 0x23, 0x41, 0x42, 0x48, 0x4A, 0x4B, 0x50,
                0x60, 0x80, 0xC3, 0xC7, 0xD1, 0xDE, 0xE4, 0xE5, 0xEA, 0xEC, 0xED, 0xF1, 0xF4, 0xF5, 0xF9, 0xFA,
                0xFE, 0xFF, 0x33};
        List<byte[]> replies = new ArrayList<>();
        for (int code : codes) {
            replies.add(status(code));
        }
        for (int sub : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8}) {
            replies.add(frame(0x01, new byte[] {(byte) sub}));
        }
        replies.addAll(Arrays.asList(frame(0x04, new byte[] {3}), frame(0x08, new byte[] {9, 8}),
                frame(0x4C, new byte[] {1, (byte) 200}), frame(0x4C, new byte[] {2}), frame(0x4C, new byte[] {0x22}),
                frame(0x4C, new byte[] {0x23}), frame(0x4D, "SN-9".getBytes(StandardCharsets.US_ASCII)),
                frame(0x4E, new byte[] {7}), frame(0x40, new byte[] {(byte) 250}), frame(0x40, new byte[] {0})));
        reader.reply(RAW, replies.toArray(new byte[0][]));
        connect();

        scanner.sendRaw(RAW);

        assertEquals(Arrays.asList("onStatusCode[0]", "onRecalibrate", "onCommandDone", "onEnd", "onTimeout",
                "onWriteFailed", "onRetry", "onCancelScan", "onFingerRemoved", "onCancelled", "onStart2",
                "onCaptureStatus", "onHold", "onWriteSuccess", "onSample", "onPending", "onWsqDone", "onAck",
                "onPause2", "onIdle", "onVerified", "onDeviceReady", "onAck2", "onNotify", "onLiveScan", "onReady",
                "onCardError", "onSensorReady", "onStop", "onCaptureStopped", "onLock", "onStandby", "onFault",
                "onRawResponse[[0]]",
                "onNoFinger", "onAcquireStart", "onAbort", "onBlink", "onComplete", "onCapture",
                "onLatentFingerprint[Possible latent fingerprint. The fingerprint detected on the sensor is at the same place as a previous fingerprint acquisition.]",
                "onFingerDetected", "onScanMessage[Finger acquisition competed with success.Acquiring Data...]",
                "onIdentify[3]", "onImage[[9, 8]]", "onStatusCode[200]", "onRecalibrate", "onCancelScan",
                "onFingerRemoved", "onMatchData[[83, 78, 45, 57]]", "onRecord[[7]]", "onQuality[1]", "onQuality[5]"),
                awaitCalls(codes.length + 20).subList(1, codes.length + 20));
    }

    @Test
    public void checksummedRepliesPassOnlyWithTheirCrc() throws Exception {
        byte[] track = ("\u0001B4111111111111111^DOE/JOHN^2512101123?"
                + "\u00024111111111111111=25121015678?\u0003011234567890=1234?").getBytes(StandardCharsets.US_ASCII);
        reader.reply(RAW, frame(0x41, new byte[] {5, 6}), broken(frame(0x41, new byte[] {5, 6})),
                frame(0x15, new byte[] {1, 0, 9}), broken(frame(0x15, new byte[] {1, 0, 9})),
                frame(0x15, new byte[] {5, 0, 9}), frame(0x18, track), broken(frame(0x18, track)));
        connect();
        scanner.sendScanSettings(TemplateFormat.ANSI_378, 0, 0, 0);
        awaitCommands(1);

        scanner.sendRaw(RAW);

        assertEquals(Arrays.asList("onPayload[[5, 6]]", "onChecksumError", "onDataReceived[[9]]", "onChecksumError",
                "onChecksumError",
                "onTrackData[\nTrack 1 Data : \nFormat Code : B\nCard Number : 4111111111111111"
                        + "\nCard Holder's Name : DOEJOHN\nValid Upto (MMYY) : 12 / 25\nService Code : 101"
                        + "\nDiscretionary Data : 123\n\nTrack 2 Data : \nCard Number : 4111111111111111"
                        + "\nValid Upto (MMYY) : 12 / 25\nService Code : 101\nDiscretionary Data : 5678"
                        + "\n\nTrack 3 Data : \nCard Number : 011234567890\nDiscretionary Data : 1234]",
                "onChecksumError"), awaitCalls(8).subList(1, 8));
    }

    @Test
    public void scanSettingsCarryTheTemplateByteOfEachFormat() throws Exception {
        connect();
        for (TemplateFormat format : TemplateFormat.values()) {
            scanner.sendScanSettings(format, 0x1234, 60, 20);
            awaitCommands(format.ordinal() + 1);
        }
        StringBuilder bytes = new StringBuilder();
        for (byte[] command : reader.commands()) {
            assertArrayEquals(new byte[] {0x1B, 0x73, 0x34, 0x12, 60, 20},
                    new byte[] {command[0], command[1], command[3], command[4], command[5], command[6]});
            bytes.append(String.format("%02x ", command[2]));
        }
        // PK_COMP, PK_COMP_NORM, PK_MAT, PK_MAT_NORM, ANSI_378, ISO_FMC_NS, ISO_FMC_CS, ISO_FMR, MINEX_A,
        // DIN_V66400_UNORDERED, DIN_V66400_ORDERED, ISO_FMC_CS_AA
        assertEquals("02 37 03 35 41 6d 6c 6e 6f 7d 7e 7f ", bytes.toString());
    }

    @Test
    public void cardRepliesStepThroughTheCardStates() throws Exception {
        reader.reply(SELECT_MF, frame(0x2E, OK)).reply(SELECT_EF, frame(0x2E, OK))
                .reply(READ, frame(0x2E, new byte[] {2, 0x41, 0x42}));
        connect();
        // The program has no public way into a card operation: each step starts from the state and
        // the flags that operation would have set. The reader answers only the exact commands, so
        // each callback also shows the commands of the steps before it went out.
        card(CardState.Select_MF, false, SELECT_MF);
        assertEquals("onDataReceived[[65, 66]]", awaitCalls(2).get(1));

        reader.reply(SELECT_EF, frame(0x2E, NOT_FOUND)).reply(CREATE_EF, frame(0x2E, NOT_FOUND));
        card(CardState.Select_EF, false, SELECT_EF);
        assertEquals("onCommandDone", awaitCalls(3).get(2));
        card(CardState.Select_EF, true, SELECT_EF);
        assertEquals("onCardError", awaitCalls(4).get(3));

        reader.reply(SELECT_EF, frame(0x2E, OK))
                .reply(new byte[] {0x1B, 0x2E, 1, 8, 0, 0, (byte) 0xD6, 0, 0, 3, 2, 0x41, 0x42}, frame(0x2E, NOT_FOUND));
        card(CardState.Select_EF, true, SELECT_EF);
        assertEquals("onWriteFailed", awaitCalls(5).get(4));
        ReflectionHelpers.setField(scanner, "cardState", CardState.Card_CPU_APDU);
        scanner.sendRaw(SELECT_MF);
        assertEquals("onCardApdu[[-112, 0]]", awaitCalls(6).get(5));
    }

    @Test
    public void framesKeepTheirLengthsAcrossReplies() throws Exception {
        byte[] large = new byte[70000];
        for (int i = 0; i < large.length; i++) {
            large[i] = (byte) (i % 251);
        }
        // An error status is its header alone; a listed identifier reads two bytes more; a length of
        // 0xFFFF is followed by the whole length.
        reader.reply(RAW, status(0x19), frame(0x10, new byte[] {1, 2, 3}), frame(0x4F, new byte[] {4, 5}),
                frame(0x6E, large), frame(0x4F, new byte[] {6}));
        connect();
        scanner.sendScanSettings(TemplateFormat.ISO_FMR, 0, 0, 0);
        awaitCommands(1);

        scanner.sendRaw(RAW);

        List<String> got = awaitCalls(5);
        assertEquals(Arrays.asList("onWriteFailed", "onRawResponse[[4, 5]]"), got.subList(1, 3));
        assertTrue(got.get(3).equals("onPayload[" + Arrays.toString(large) + "]"));
        assertEquals("onRawResponse[[6]]", got.get(4));
    }

    @After
    public void disconnect() {
        scanner.disconnect();
    }

    private void connect() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        scanner.connect(reader.bond("00:11:22:33:44:55"), listener);
        assertEquals("onConnected", awaitCalls(1).get(0));
    }

    private void card(CardState state, boolean write, byte[] command) {
        ReflectionHelpers.setField(scanner, "cardState", state);
        ReflectionHelpers.setField(scanner, "writePending", write);
        ReflectionHelpers.setField(scanner, "readPending", !write);
        ReflectionHelpers.setField(scanner, "pendingData", new byte[] {0x41, 0x42});
        ReflectionHelpers.setField(scanner, "pendingFileId", (byte) 5);
        scanner.sendRaw(command);
    }

    private static byte[] broken(byte[] frame) {
        frame[frame.length - 1] ^= 1;
        return frame;
    }

    private List<String> awaitCalls(int count) throws InterruptedException {
        for (int i = 0; i < 1000 && calls.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, calls.size());
        return calls;
    }

    private void awaitCommands(int count) throws InterruptedException {
        for (int i = 0; i < 1000 && reader.commands().size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, reader.commands().size());
    }
}
