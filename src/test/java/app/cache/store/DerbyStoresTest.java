/*
 * Checks that CacheStore, CallLogStore and DeviceEventStore each throw CallLogException when a
 * statement fails. The message must start with the prefix for the failing operation and carry
 * Derby's syntax-error text. Each test opens one store under a temporary folder and calls every
 * operation once.
 */
package app.cache.store;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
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

    /**
     * The rule gives each test a new directory and removes it afterwards, so no database is left
     * over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String path(String name) {
        return new File(folder.getRoot(), name).getAbsolutePath();
    }

    @Before
    public void derbyHome() {
        // This runs before any store is opened, so Derby's system files also go into the temporary
        // folder.
        System.setProperty("derby.system.home", folder.getRoot().getAbsolutePath());
    }

    private static void assertSqlError(String prefix, ThrowingRunnable call) {
        String message = assertThrows(CallLogException.class, call).getMessage();
        // The prefix pins down which operation failed, and "Syntax error" shows the failure came
        // from the SQL itself.
        assertTrue(message, message.startsWith(prefix) && message.contains("Syntax error"));
    }

    @Test
    public void cacheStoreReportsTheSqlError() {
        CacheStore store = CacheStore.getInstance(path("cache"));
        assertSqlError("Error in insert record:", () -> store.insertRecord(new CacheEntry()));
        assertSqlError("Error in getDBValue :", () -> store.getDBValue("key"));
        assertSqlError("Error in updateLastCallDetails:", () -> store.updateLastCallDetails("key", "value"));
        assertSqlError("Error in key deletion :", () -> store.deleteKey("key"));
    }

    @Test
    public void callLogStoreReportsTheSqlError() {
        CallLogStore store = CallLogStore.getInstance(path("calls"));
        assertSqlError("Error in insert record:", () -> store.insertRecord(new CacheSummary()));
        assertSqlError("Error in getLastCallDetails :", () -> store.getLastCallDetails("SER-1", "DC-1"));
        assertSqlError("Error in updateLastCallDetails:", () -> store.updateLastCallDetails("SER-1", "DC-1", 1L));
    }

    @Test
    public void deviceEventStoreReportsTheSqlError() throws Exception {
        DeviceEventStore store = DeviceEventStore.getInstance(path("events"));
        assertSqlError("Error in insert record:", () -> store.insert(new CacheEntryDetails()));
        // An empty id array returns without throwing, unlike the two-id call below.
        store.deleteByIds(new int[0]);
        assertSqlError("ERROR in getAllDeviceEvents:", store::getAllEvents);
        assertSqlError("Error in deleting  deviceEvents : ", () -> store.deleteByIds(new int[]{1, 2}));
    }
}
