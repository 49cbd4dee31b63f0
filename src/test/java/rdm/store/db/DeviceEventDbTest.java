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

    private static CacheEntryDetails event(int n) {
        CacheEntryDetails event = new CacheEntryDetails();
        event.setName("MODEL-" + n);
        event.setTitle("DC-" + n);
        event.setOwner("DEVICE");
        event.setRegion("COMMAND_COMPLETED");
        event.setHost("{\"n\":" + n + "}");
        event.setPath("session-key-" + n);
        event.setExpiry(1000L + n);
        event.setToken("12.9,77.6");
        event.setLabel("signature-" + n);
        event.setRetries(40 + n);
        event.setSource("1.0.2");
        event.setNote("L0");
        return event;
    }

    private static int[] ids(CacheEntryDetails[] events) {
        int[] ids = new int[events.length];
        for (int i = 0; i < events.length; i++) {
            ids[i] = events[i].getLevel();
        }
        return ids;
    }

    @Test
    public void readsAtMostFiftyOldestFirstAndDeletesByIds() throws Exception {
        for (int n = 0; n < 53; n++) {
            db.insertDeviceEvent(event(n));
        }

        CacheEntryDetails[] first = db.getDeviceEvents();
        assertEquals(50, first.length);
        for (int n = 0; n < 50; n++) {
            CacheEntryDetails read = first[n];
            assertEquals("MODEL-" + n, read.getName());
            assertEquals("DC-" + n, read.getTitle());
            assertEquals("DEVICE", read.getOwner());
            assertEquals("COMMAND_COMPLETED", read.getRegion());
            assertEquals("{\"n\":" + n + "}", read.getHost());
            assertEquals("session-key-" + n, read.getPath());
            assertEquals(1000L + n, read.getExpiry());
            assertEquals("12.9,77.6", read.getToken());
            assertEquals("signature-" + n, read.getLabel());
            assertEquals(40 + n, read.getRetries());
            assertEquals("1.0.2", read.getSource());
            assertEquals("L0", read.getNote());
        }

        db.deleteDeviceEvents(new int[0]);
        db.deleteDeviceEvents(ids(first));
        CacheEntryDetails[] rest = db.getDeviceEvents();
        assertEquals(3, rest.length);
        assertEquals("MODEL-50", rest[0].getName());

        db.deleteDeviceEvents(new int[]{rest[0].getLevel(), rest[2].getLevel()});
        CacheEntryDetails[] left = db.getDeviceEvents();
        assertEquals(1, left.length);
        assertEquals("MODEL-51", left[0].getName());
        db.deleteDeviceEvents(ids(left));
    }
}
