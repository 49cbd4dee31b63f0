package reader.comm;

import static app.reader.ReaderStandIn.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import app.reader.ReaderStandIn;
import app.reader.comm.Response;
import app.reader.comm.ResponseListener;
import bluetooth.connection.DeviceConnection;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommConnectionTest {

    private static final byte[] FIRST = {0x1B, 0x01};
    private static final byte[] SECOND = {0x1B, 0x02};
    private static final byte[] THIRD = {0x1B, 0x03};

    /**
     * A copy-on-write list, so the listener can append while the test polls its size and removes
     * entries.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final ReaderStandIn reader = new ReaderStandIn("SN-1", "R-1");
    private DeviceConnection connection;

    @Test
    public void repliesFollowOneAnotherAndNothingComesAfterClose() throws Exception {
        // FIRST gets two response frames and SECOND gets one; the 0x4F passed to frame appears as
        // identifier 4f in the recorded strings.
        reader.reply(FIRST, frame(0x4F, new byte[] {1}), frame(0x4F, new byte[] {2}))
                .reply(SECOND, frame(0x4F, new byte[] {3}));
        connect(true);

        connection.write(FIRST, 7);
        // Four events: connected, progress 7 and two responses. The progress entry is removed on
        // its own, so its place among the others is not checked.
        await(4);
        assertTrue(events.remove("progress 7"));
        assertEquals(Arrays.asList("connected", "response 0 4f [1]", "response 0 4f [2]"), events);

        connection.write(SECOND, 9);
        for (int i = 0; i < 100 && reader.commands().size() < 2; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        assertTrue(connection.close());
        Thread.sleep(300);
        // After FIRST the list held three; still three here means neither SECOND's progress nor
        // its reply was recorded once close returned true.
        assertEquals(3, await(3).size());
    }

    @Test
    public void aLinkThatDropsIsReportedOnce() throws Exception {
        reader.reply(FIRST, frame(0x4F, new byte[] {1})).dropOn(SECOND);
        connect(true);
        connection.write(FIRST, 0);
        // Three events: connected, progress 0 and the response.
        await(3);

        connection.write(SECOND, 0);
        for (int i = 0; i < 100 && reader.commands().size() < 2; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
        // A write after the drop, so the assertion below also covers a write on a link that is
        // already down.
        connection.write(THIRD, 0);
        for (int i = 0; i < 500 && !events.contains("disconnected"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A long wait and a final idle give a late second disconnected time to appear before the
        // check.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();

        // Writes report their progress (SECOND too, maybe); the end of the link comes once and last.
        events.removeAll(Arrays.asList("progress 0"));
        assertEquals(Arrays.asList("connected", "response 0 4f [1]", "disconnected"), events);
    }

    @Test
    public void aLinkThatNeverComesUpIsAnError() throws Exception {
        connect(false);

        // With the adapter off, the only event is error 101, which the await(1) in connect already
        // waited for.
        assertEquals(Arrays.asList("error 101 Failed to connect"), events);
    }

    private void connect(boolean enabled) throws Exception {
        // Robolectric's shadow adapter decides whether Bluetooth counts as on for the connection.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
        connection = new DeviceConnection(new ResponseListener() {
            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onDisconnected() {
                events.add("disconnected");
            }

            @Override
            public void onProgress(int length) {
                events.add("progress " + length);
            }

            @Override
            public void onResponse(Response response) {
                events.add(String.format("response %x %x %s", response.status, response.identifier,
                        Arrays.toString(response.options)));
            }

            @Override
            public void onError(int error, String message) {
                events.add("error " + error + " " + message);
            }
        }, true, reader.bond("00:11:22:33:44:55"));
        connection.startConnecting();
        // Waits for exactly one event: connected when the link comes up, the error when it does
        // not.
        await(1);
    }

    private List<String> await(int count) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, idling the main looper each round so
        // callbacks posted there run.
        for (int i = 0; i < 1000 && events.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs callbacks posted late, so an extra event fails the count check instead
        // of slipping by.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, events.size());
        return events;
    }
}
