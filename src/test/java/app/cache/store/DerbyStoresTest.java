package app.cache.store;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.main.core.client.storage.cache.model.CacheEntry;
import app.main.core.client.storage.cache.model.CacheEntryDetails;
import app.main.core.client.storage.cache.model.CacheSummary;
import rdm.client.lib.core.exception.CallLogException;

/**
 * The Derby stores' SQL stays hidden, so every statement fails and each store reports the SQL
 * error through its own error path.
 */
@RunWith(RobolectricTestRunner.class)
public class DerbyStoresTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String path(String name) {
        return new File(folder.getRoot(), name).getAbsolutePath();
    }

    @Before
    public void derbyHome() {
        System.setProperty("derby.system.home", folder.getRoot().getAbsolutePath());
    }

    private static void assertSqlError(String prefix, CallLogException e) {
        assertTrue(e.getMessage(), e.getMessage().startsWith(prefix));
        assertTrue(e.getMessage(), e.getMessage().contains("Syntax error"));
    }

    @Test
    public void cacheStoreReportsTheSqlError() {
        CacheStore store = CacheStore.getInstance(path("cache"));
        store.insertRecord(new CacheEntry());
        try {
            store.getDBValue("key");
            fail();
        } catch (CallLogException e) {
            assertSqlError("Error in getDBValue :", e);
        }
        try {
            store.updateLastCallDetails("key", "value");
            fail();
        } catch (CallLogException e) {
            assertSqlError("Error in updateLastCallDetails:", e);
        }
        try {
            store.deleteKey("key");
            fail();
        } catch (CallLogException e) {
            assertSqlError("Error in key deletion :", e);
        }
    }

    @Test
    public void callLogStoreReportsTheSqlError() {
        CallLogStore store = CallLogStore.getInstance(path("calls"));
        store.insertRecord(new CacheSummary());
        try {
            store.getLastCallDetails("SER-1", "DC-1");
            fail();
        } catch (CallLogException e) {
            assertSqlError("Error in getLastCallDetails :", e);
        }
        try {
            store.updateLastCallDetails("SER-1", "DC-1", 1L);
            fail();
        } catch (CallLogException e) {
            assertSqlError("Error in updateLastCallDetails:", e);
        }
    }

    @Test
    public void deviceEventStoreReportsTheSqlError() throws Exception {
        DeviceEventStore store = DeviceEventStore.getInstance(path("events"));
        store.insert(new CacheEntryDetails());
        store.deleteByIds(new int[0]);
        try {
            store.getAllEvents();
            fail();
        } catch (CallLogException e) {
            assertSqlError("ERROR in getAllDeviceEvents:", e);
        }
        try {
            store.deleteByIds(new int[]{1, 2});
            fail();
        } catch (CallLogException e) {
            assertSqlError("Error in deleting  deviceEvents : ", e);
        }
    }
}
