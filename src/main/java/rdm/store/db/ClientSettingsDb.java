/*
 * Stores key/value settings in the CLIENT_SETTINGS table of the shared rdm-client.db file, with
 * lookup by key plus insert, update and delete. Every data method gets the database from
 * getWritableDatabase and closes it in finally, so no connection is held between calls. A lookup
 * expects at most one row per key: more than one is reported as a CallLogException, and none
 * yields an empty CacheEntry. Instances come only from getInstance, which builds one helper from
 * the application context on first use.
 */
package rdm.store.db;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soldevia.rdm.security.impl.RdmUtils;
import com.soldevia.rdm.security.models.RDMConstants;

import rdm.client.lib.core.exception.CallLogException;
import rdm.client.lib.core.exception.CommandException;
import app.main.core.client.storage.cache.model.CacheEntry;
import rdm.client.lib.core.app.context.AppContextHolder;

public class ClientSettingsDb extends SQLiteOpenHelper {

    /**
     * Created lazily by getInstance; once set, it is returned to every later caller.
     */
    private static ClientSettingsDb instance;

    /**
     * Uses the same file name and version 1 as the other helpers in this package, so all of them
     * open one database and whichever opens it first runs its onCreate.
     */
    private ClientSettingsDb(Context context) {
        super(context, "rdm-client.db", null, 1);
    }

    public static ClientSettingsDb getInstance() throws CommandException {
        // The context is fetched on every call, though it is used only the first time, while
        // instance is still null.
        Application app = AppContextHolder.getContext();
        if (instance == null) {
            instance = new ClientSettingsDb(app);
        }
        return instance;
    }

    public CacheEntry getSetting(String key) throws CallLogException {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        CacheEntry entry;
        try {
            database = getWritableDatabase();
            cursor = database.query("CLIENT_SETTINGS", new String[]{"ID", "STORE_KEY", "VALUE", "CREATED_ON"}, "STORE_KEY=?", new String[]{key}, null, null, null, null);
            int count = cursor.getCount();
            RdmUtils.logDebug("Count:" + count);

            // A CallLogException thrown here is caught by the catch below and rethrown as a new
            // CallLogException whose message starts with "Error in getDBValue :".
            if (count > 1) {
                throw new CallLogException("Found more than one value/No Value for the given key: " + key);
            }

            entry = new CacheEntry();

            // With zero rows moveToFirst is false and the caller gets the CacheEntry as newly
            // constructed. Indexes 0 to 3 follow the projection order ID, STORE_KEY, VALUE,
            // CREATED_ON.
            if (cursor.moveToFirst()) {
                entry.setCode(cursor.getInt(0));
                entry.setKey(cursor.getString(1));
                entry.setValue(cursor.getString(2));
                entry.setTimestamp(cursor.getLong(3));
            }

        } catch (Exception ex) {
            RdmUtils.logError("CLIENT_SETTINGS," + ex.getMessage(), ex);
            throw new CallLogException("Error in getDBValue :" + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
        return entry;
    }


    /**
     * Failures are only logged, so the caller cannot tell whether the row was stored.
     * SQLiteDatabase.insert also returns -1 instead of throwing on an SQL error, and that result
     * is ignored. ID is not written, so its value comes from the table definition.
     */
    public void insertSetting(CacheEntry entry) {
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
            // Paired with releaseReference in finally, before close.
            database.acquireReference();

            ContentValues values = new ContentValues();
            values.put("STORE_KEY", entry.getKey());
            values.put("VALUE", entry.getValue());
            values.put("CREATED_ON", entry.getTimestamp());

            database.insert("CLIENT_SETTINGS", null, values);


        } catch (Exception ex) {
            RdmUtils.logError(ex.getMessage(), ex);
        } finally {
            if (database != null) {
                database.releaseReference();
                database.close();
            }
        }
    }

    /**
     * Changes only VALUE on every row whose STORE_KEY matches, and CREATED_ON keeps its old value.
     * When no row matches, nothing is written and no row is added.
     */
    public void updateSetting(String key, String value) throws CallLogException {
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();


            ContentValues values = new ContentValues();
            values.put("VALUE", value);

            database.update("CLIENT_SETTINGS", values, "STORE_KEY=?", new String[]{key});

        } catch (Exception ex) {
            RdmUtils.logError("TELEMETRY_CALL_DETAILS," + ex.getMessage(), ex);
            throw new CallLogException("Error in updateDBValue :" + ex.getMessage());
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Removes every row with this key, and a key with no rows is not an error. Failures are
     * rethrown without being logged first.
     */
    public void deleteSetting(String key) throws CallLogException {
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
            database.delete("CLIENT_SETTINGS", "STORE_KEY=?", new String[]{key});
        } catch (Exception ex) {
            throw new CallLogException("Error in deleteDBValue :" + ex.getMessage());
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }


    /**
     * SQLiteOpenHelper calls this only when the file does not exist yet, so all three tables of
     * the shared file are created by whichever helper opens it first.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(RDMConstants.CREATE_TELEMETRY_CALL_DETAILS_TABLE);
        database.execSQL(RDMConstants.CREATE_DEVICE_EVENTS_TABLE);
        database.execSQL(RDMConstants.CREATE_CLIENT_SETTINGS_TABLE);

    }

    /**
     * Left empty. It is called only when the stored version is lower than the requested one, and
     * every helper here requests version 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
