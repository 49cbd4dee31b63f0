/*
 * Exercises the settings store's key-value rows. One test covers insert, read, update and delete
 * of one key. The other covers the no-op and empty-result cases of an absent key, and the
 * exception a read raises when one key holds two rows.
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

import app.main.core.client.storage.cache.model.CacheEntry;
import in.goi.UIDAI.DALLAVAN.InfoActivity;
import rdm.client.lib.core.exception.CallLogException;

@RunWith(RobolectricTestRunner.class)
public class ClientSettingsDbTest {

    private ClientSettingsDb db;

    @Before
    public void startApp() throws Exception {
        // The program hands the store its application when the INFO screen starts.
        Robolectric.buildActivity(InfoActivity.class).create();
        db = ClientSettingsDb.getInstance();
    }

    private static CacheEntry entry(String key, String value, long timestamp) {
        CacheEntry entry = new CacheEntry();
        entry.setKey(key);
        entry.setValue(value);
        entry.setTimestamp(timestamp);
        return entry;
    }

    @Test
    public void insertGetUpdateDelete() throws Exception {
        db.insertSetting(entry("enable.debug.logs.S1.QA", "true", 1000L));
        CacheEntry read = db.getSetting("enable.debug.logs.S1.QA");
        assertEquals("enable.debug.logs.S1.QA", read.getKey());
        assertEquals("true", read.getValue());
        assertEquals(1000L, read.getTimestamp());

        db.updateSetting("enable.debug.logs.S1.QA", "false");
        read = db.getSetting("enable.debug.logs.S1.QA");
        assertEquals("false", read.getValue());
        // The update changes only the value, and the timestamp set at insert stays 1000.
        assertEquals(1000L, read.getTimestamp());

        db.deleteSetting("enable.debug.logs.S1.QA");
        // After a delete, getSetting returns an entry with null fields rather than null itself, so
        // the check goes through getValue.
        assertNull(db.getSetting("enable.debug.logs.S1.QA").getValue());
    }

    @Test
    public void absentKeysAreEmptyAndTwoRowsForOneKeyFailTheRead() throws Exception {
        // Updating and deleting an absent key throw nothing, and the read then gives an empty
        // entry whose key is null.
        db.updateSetting("absent", "x");
        db.deleteSetting("absent");
        assertNull(db.getSetting("absent").getKey());

        // The store does not make the key unique, so the second insert succeeds and leaves two
        // rows for it.
        db.insertSetting(entry("twice", "a", 1L));
        db.insertSetting(entry("twice", "b", 2L));
        assertTrue(assertThrows(CallLogException.class, () -> db.getSetting("twice")).getMessage()
                .contains("Found more than one value"));
        // Removes both rows so no duplicate stays in the database, which outlives the test.
        db.deleteSetting("twice");
    }
}
