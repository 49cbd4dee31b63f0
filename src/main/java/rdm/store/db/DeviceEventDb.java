/*
 * Keeps device events in the DEVICE_EVENTS table of the shared rdm-client.db file.
 * insertDeviceEvent adds one event stamped with the current time, and getDeviceEvents reads at
 * most 50 events in ascending ID order, returning their ids. deleteDeviceEvents removes events by
 * those ids, so a caller can empty the table in batches. Each method opens the database through
 * getWritableDatabase, closes it in finally, and turns any failure into a CallLogException. The
 * single instance comes from getInstance.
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

import java.util.ArrayList;
import java.util.List;

import rdm.client.lib.core.exception.CallLogException;
import rdm.client.lib.core.exception.CommandException;
import app.main.core.client.storage.cache.model.CacheEntryDetails;
import rdm.client.lib.core.app.context.AppContextHolder;

public class DeviceEventDb extends SQLiteOpenHelper {

    /**
     * Created lazily, then shared by every caller of getInstance.
     */
    private static DeviceEventDb instance;

    /**
     * Opens the same file at version 1 as the other helpers in this package.
     */
    private DeviceEventDb(Context context) {
        super(context, "rdm-client.db", null, 1);
    }

    public static DeviceEventDb getInstance() throws CommandException {
        Application app = AppContextHolder.getContext();
        if (instance == null) {
            instance = new DeviceEventDb(app);
        }
        return instance;
    }

    /**
     * ID is not written, and CREATED_ON comes from System.currentTimeMillis at insert time rather
     * than from the entry. Errors are logged and rethrown as CallLogException, whereas the
     * settings and telemetry inserts only log them.
     */
    public void insertDeviceEvent(CacheEntryDetails entry) throws CallLogException {
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
            // Balanced by releaseReference in finally, before close.
            database.acquireReference();

            ContentValues values = new ContentValues();
            values.put("MODEL_ID", entry.getModelId());
            values.put("DEVICE_CODE", entry.getDeviceCode());
            values.put("EVENT_SOURCE", entry.getEventSource());
            values.put("EVENT_TYPE", entry.getEventType());
            values.put("EVENT_DATA", entry.getEventData());
            values.put("ENCRYPTED_SESSION_KEY", entry.getEncryptedSessionKey());
            values.put("EVENT_TIME_STAMP", entry.getEventTimeStamp());
            values.put("GEOLOCATION", entry.getGeolocation());
            values.put("SIGNATURE", entry.getSignature());
            values.put("PUBLIC_KEY_ID", entry.getPublicKeyId());
            values.put("RD_SERVICE_VERSION", entry.getRdServiceVersion());
            values.put("COMPLIANCE_LEVEL", entry.getComplianceLevel());
            values.put("CREATED_ON", System.currentTimeMillis());

            database.insert("DEVICE_EVENTS", null, values);


        } catch (Exception ex) {
            RdmUtils.logError(ex.getMessage(), ex);
            throw new CallLogException("Error inserting DeviceEvent:" + ex.getMessage());

        } finally {
            if (database != null) {
                database.releaseReference();
                database.close();
            }
        }
    }

    public void deleteDeviceEvents(int[] ids) throws CallLogException {
        // Returns before touching the database when RdmUtils.size reports zero, so the delete
        // below never runs with an empty id list.
        if (RdmUtils.size(ids) == 0) {
            return;
        }
        SQLiteDatabase database = null;
        try {
            // comma-separated list of the ids for the IN clause
            StringBuilder builder = new StringBuilder();
            for (int id : ids) {
                // A comma goes before every id except the first. For ids {4, 7, 9} the builder
                // becomes "4,7,9" and the clause becomes "ID IN (4,7,9)".
                if (RdmUtils.length(builder.toString()) > 0) {
                    builder.append(",");
                }
                builder.append(id);
            }
            RdmUtils.logDebug("Deleting Device Events IDs:" + builder.toString());

            database = getWritableDatabase();
            // The ids are Java ints, so the inlined text holds only digits, commas and minus
            // signs. Ids with no matching row are skipped, and the returned count shows how many
            // rows were removed.
            int count = database.delete("DEVICE_EVENTS", "ID IN (" + builder.toString() + ")", null);

            RdmUtils.logDebug("Deleted count:" + count + "<--");

        } catch (Exception ex) {
            RdmUtils.logError("TELEMETRY_CALL_DETAILS," + ex.getMessage(), ex);
            throw new CallLogException("Error in deleting deviceEvents :" + ex.getMessage());
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Returns an empty array, not null, when the table has no rows. With more than 50 stored
     * events, reaching all of them takes repeated rounds of reading and deleting.
     */
    public CacheEntryDetails[] getDeviceEvents() throws CallLogException {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        CacheEntryDetails[] entries;
        try {
            database = getWritableDatabase();
            // "ID ASC" with limit "50" returns the rows with the lowest IDs first, at most 50 of
            // them.
            cursor = database.query("DEVICE_EVENTS", new String[]{
                            "ID",
                            "MODEL_ID",
                            "DEVICE_CODE",
                            "EVENT_SOURCE",
                            "EVENT_TYPE",
                            "EVENT_DATA",
                            "ENCRYPTED_SESSION_KEY",
                            "EVENT_TIME_STAMP",
                            "GEOLOCATION",
                            "SIGNATURE",
                            "PUBLIC_KEY_ID",
                            "RD_SERVICE_VERSION",
                            "COMPLIANCE_LEVEL",
                            "CREATED_ON"
                    },
                    null, null, null, null, "ID ASC", "50");
            RdmUtils.logDebug("No of Event Found:" + cursor.getCount());
            List<CacheEntryDetails> events = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    // Starting at -1 makes the first ++index read column 0. Each getter must stay
                    // in the same order as the projection above, and CREATED_ON at index 13 is not
                    // read.
                    int index = -1;
                    CacheEntryDetails entry = new CacheEntryDetails();
                    entry.setId(cursor.getInt(++index));
                    entry.setModelId(cursor.getString(++index));
                    entry.setDeviceCode(cursor.getString(++index));
                    entry.setEventSource(cursor.getString(++index));
                    entry.setEventType(cursor.getString(++index));
                    entry.setEventData(cursor.getString(++index));
                    entry.setEncryptedSessionKey(cursor.getString(++index));
                    entry.setEventTimeStamp(cursor.getLong(++index));
                    entry.setGeolocation(cursor.getString(++index));
                    entry.setSignature(cursor.getString(++index));
                    entry.setPublicKeyId(cursor.getInt(++index));
                    entry.setRdServiceVersion(cursor.getString(++index));
                    entry.setComplianceLevel(cursor.getString(++index));

                    events.add(entry);
                } while (cursor.moveToNext());
            }
            // Passing a zero-length array lets toArray allocate one of the right size.
            entries = events.toArray(new CacheEntryDetails[0]);


        } catch (Exception ex) {
            RdmUtils.logError("DEVICE_EVENTS," + ex.getMessage(), ex);
            throw new CallLogException("Error in getLastCallDetails :" + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
        return entries;
    }


    /**
     * Runs only when the file is first created. A failing statement is logged and not rethrown, so
     * the open continues, but the CREATE statements after the failing one in the try are skipped.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        try {
            database.execSQL(RDMConstants.CREATE_TELEMETRY_CALL_DETAILS_TABLE);
            database.execSQL(RDMConstants.CREATE_DEVICE_EVENTS_TABLE);
            database.execSQL(RDMConstants.CREATE_CLIENT_SETTINGS_TABLE);
        } catch (Throwable th) {
            RdmUtils.logError(th.getMessage(), th);
        }

    }

    /**
     * Left empty. It is reached only when the stored version is below 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
