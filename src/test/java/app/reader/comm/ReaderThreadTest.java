/*
 * Checks that ReaderThread stops after reporting a single failure when its byte stream ends before
 * a full reply. Each truncated input gets a fresh report list and its own Handler on the main
 * looper. The test starts the thread over a ByteArrayInputStream and waits for it, then drains the
 * main looper so that the reader's messages reach handleMessage before the assertions.
 */
package app.reader.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderThreadTest {

    /**
     * A link that ends inside the header or inside the data is a failed read (101), reported once,
     * and the reader stops.
     */
    @Test
    public void aStreamThatEndsBeforeTheReplyIsCompleteFails() throws Exception {
        // The first array stops inside the header. The second gets past the header and stops part
        // way into the data.
        for (byte[] received : new byte[][] {{0, 0x4D}, {0, 0x4D, 4, 0, 'R', 'D'}}) {
            List<Integer> reported = new ArrayList<>();
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    reported.add(msg.what);
                }
            };
            ReaderThread reader = new ReaderThread(new ByteArrayInputStream(received), handler.obtainMessage(2));
            reader.start();
            reader.join(2000);
            reader.cancel();
            shadowOf(Looper.getMainLooper()).idle();

            assertFalse(reader.isAlive());
            // Only 101 is recorded, not the 2 of the message given to the constructor, and it is
            // recorded exactly once.
            assertEquals(List.of(101), reported);
        }
    }
}
