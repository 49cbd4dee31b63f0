/*
 * Checks the device-event queue. Events go in one at a time and come back at most fifty per read,
 * in insertion order, with every field intact. They leave only by id. Set-up drains leftovers with
 * the same read-and-delete loop, so the test starts from an empty queue, and ids() turns a batch
 * into the id array that deleteDeviceEvents takes.
 */
package rdm.store.db;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.main.core.client.storage.cache.model.CacheEntryDetails;
import in.goi.UIDAI.DALLAVAN.InfoActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceEventDbTest {

    private DeviceEventDb db;

    @Before
    public void startApp() throws Exception {
        // The program hands the store its application when the INFO screen starts.
        Robolectric.buildActivity(InfoActivity.class).create();
        db = DeviceEventDb.getInstance();
        // The database outlives a test: drain what earlier runs in this process recorded.
        for (CacheEntryDetails[] left = db.getDeviceEvents(); left.length > 0; left = db.getDeviceEvents()) {
            db.deleteDeviceEvents(ids(left));
        }
    }

    /**
     * Every varying field carries n, so a row read back can be matched to its insert and its
     * position checked.
     */
    private static CacheEntryDetails event(int n) {
        CacheEntryDetails event = new CacheEntryDetails();
        event.setModelId("MODEL-" + n);
        event.setDeviceCode("DC-" + n);
        event.setEventSource("DEVICE");
        event.setEventType("COMMAND_COMPLETED");
        event.setEventData("{\"n\":" + n + "}");
        event.setEncryptedSessionKey("session-key-" + n);
        event.setEventTimeStamp(1000L + n);
        event.setGeolocation("12.9,77.6");
        event.setSignature("signature-" + n);
        event.setPublicKeyId(40 + n);
        event.setRdServiceVersion("1.0.2");
        event.setComplianceLevel("L0");
        return event;
    }

    /**
     * Collects the ids the store assigned to each row of a batch, in batch order.
     */
    private static int[] ids(CacheEntryDetails[] events) {
        int[] ids = new int[events.length];
        for (int i = 0; i < events.length; i++) {
            ids[i] = events[i].getId();
        }
        return ids;
    }

    @Test
    public void readsAtMostFiftyOldestFirstAndDeletesByIds() throws Exception {
        // 53 rows is one full batch of 50 plus 3, so the second read shows both the cap and where
        // the first read stopped.
        for (int n = 0; n < 53; n++) {
            db.insertDeviceEvent(event(n));
        }

        CacheEntryDetails[] first = db.getDeviceEvents();
        assertEquals(50, first.length);
        for (int n = 0; n < 50; n++) {
            CacheEntryDetails read = first[n];
            // Row n of the first batch is the nth inserted, so reads go oldest first.
            assertEquals("MODEL-" + n, read.getModelId());
            assertEquals("DC-" + n, read.getDeviceCode());
            assertEquals("DEVICE", read.getEventSource());
            assertEquals("COMMAND_COMPLETED", read.getEventType());
            assertEquals("{\"n\":" + n + "}", read.getEventData());
            assertEquals("session-key-" + n, read.getEncryptedSessionKey());
            assertEquals(1000L + n, read.getEventTimeStamp());
            assertEquals("12.9,77.6", read.getGeolocation());
            assertEquals("signature-" + n, read.getSignature());
            assertEquals(40 + n, read.getPublicKeyId());
            assertEquals("1.0.2", read.getRdServiceVersion());
            assertEquals("L0", read.getComplianceLevel());
        }

        // An empty id array is accepted and removes nothing, as the count of 3 below confirms.
        db.deleteDeviceEvents(new int[0]);
        db.deleteDeviceEvents(ids(first));
        CacheEntryDetails[] rest = db.getDeviceEvents();
        // 53 inserted minus 50 deleted leaves 3, and the oldest of them is event 50.
        assertEquals(3, rest.length);
        assertEquals("MODEL-50", rest[0].getModelId());

        // Deleting events 50 and 52 while skipping 51 leaves only 51, so rows are removed by exact
        // id and not by range.
        db.deleteDeviceEvents(new int[]{rest[0].getId(), rest[2].getId()});
        CacheEntryDetails[] left = db.getDeviceEvents();
        assertEquals(1, left.length);
        assertEquals("MODEL-51", left[0].getModelId());
        // Empties the queue so the shared database keeps nothing from this test.
        db.deleteDeviceEvents(ids(left));
    }
}
