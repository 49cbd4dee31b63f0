/*
 * A Robolectric test. concatPayload joins two byte arrays and a text end to end, buildRequestBytes
 * puts a fixed text prefix before the header, body and trailer, and nothing logged may contain the
 * body.
 */
package app.auth.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The Robolectric runner provides ShadowLog, which lets the test read back every message logged
 * while it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class PayloadBuilderTest {

    @Test
    public void payloadPartsAreJoinedWithoutSeparators() {
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, '<', '/', 'a', '>'},
                PayloadBuilder.concatPayload(new byte[]{1, 2, 3}, new byte[]{4, 5, 6, 7}, "</a>"));
        assertEquals("EXCO.VENDOREXCO.AND.0011.0.2<h>body</h>",
                new String(PayloadBuilder.buildRequestBytes("<h>", "body", "</h>"), StandardCharsets.UTF_8));
        // The request's credentials stay out of the log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("body"));
        }
    }
}
