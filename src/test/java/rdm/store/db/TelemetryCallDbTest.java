/*
 * Tests the telemetry-call store, whose rows are found by the pair of serial number and device
 * code. A row inserted for a pair reads back field for field, and updateLastAccessTime changes
 * only that time. A pair that differs in either part matches nothing. A second insert for the same
 * pair is accepted, and the read then throws.
 */
package rdm.store.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.main.core.client.storage.cache.model.CacheSummary;
import in.goi.UIDAI.DALLAVAN.InfoActivity;
import rdm.client.lib.core.exception.CallLogException;

@RunWith(RobolectricTestRunner.class)
public class TelemetryCallDbTest {

    private TelemetryCallDb db;

    @Before
    public void startApp() throws Exception {
        // The program hands the store its application when the INFO screen starts.
        Robolectric.buildActivity(InfoActivity.class).create();
        db = TelemetryCallDb.getInstance();
    }

    /**
     * Host, model and version are fixed, and only the serial, the device code and the two times
     * vary between rows.
     */
    private static CacheSummary call(String serial, String deviceCode, long lastAccess, long createdOn) {
        CacheSummary summary = new CacheSummary();
        summary.setSerialNo(serial);
        summary.setHostId("host-1");
        summary.setModelId("MODEL-7");
        summary.setRdServiceVersion("1.0.2");
        summary.setDeviceCode(deviceCode);
        summary.setLastAccessTime(lastAccess);
        summary.setCreatedOn(createdOn);
        return summary;
    }

    @Test
    public void insertGetAndUpdateTheLastAccessTime() throws Exception {
        db.insertTelemetryCallDetails(call("SER-1", "DC-1", 100L, 50L));

        CacheSummary read = db.getTelemetryCallDetails("SER-1", "DC-1");
        assertEquals("SER-1", read.getSerialNo());
        assertEquals("host-1", read.getHostId());
        assertEquals("MODEL-7", read.getModelId());
        assertEquals("DC-1", read.getDeviceCode());
        assertEquals(100L, read.getLastAccessTime());
        assertEquals(50L, read.getCreatedOn());

        // 200 replaces 100 while createdOn stays 50, so the update touches just the one column.
        db.updateLastAccessTime("SER-1", "DC-1", 200L);
        read = db.getTelemetryCallDetails("SER-1", "DC-1");
        assertEquals(200L, read.getLastAccessTime());
        assertEquals(50L, read.getCreatedOn());
    }

    @Test
    public void onlyTheWholePairMatchesAndTwoRowsForOnePairFailTheRead() throws Exception {
        db.insertTelemetryCallDetails(call("SER-2", "DC-2", 100L, 50L));
        // No row has DC-other, so this update is a no-op and SER-2's time stays 100, as checked
        // below.
        db.updateLastAccessTime("SER-2", "DC-other", 999L);
        // A miss gives an empty summary whose fields are null, not a null result.
        assertNull(db.getTelemetryCallDetails("SER-2", "DC-other").getSerialNo());
        assertNull(db.getTelemetryCallDetails("SER-other", "DC-2").getSerialNo());
        assertEquals(100L, db.getTelemetryCallDetails("SER-2", "DC-2").getLastAccessTime());

        // The duplicate insert succeeds, since the store does not make the pair unique, and only
        // the read that follows objects.
        db.insertTelemetryCallDetails(call("SER-2", "DC-2", 2L, 2L));
        assertTrue(assertThrows(CallLogException.class, () -> db.getTelemetryCallDetails("SER-2", "DC-2"))
                .getMessage().contains("Found more than one record"));
    }
}
