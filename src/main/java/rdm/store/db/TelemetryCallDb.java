/*
 * Tracks one record per serial number and device code pair in the TELEMETRY_CALL_DETAILS table of
 * the shared rdm-client.db file. getTelemetryCallDetails looks a pair up,
 * insertTelemetryCallDetails adds a record, and updateLastAccessTime refreshes the access time of
 * an existing one. Because the update never adds rows, a pair without a record must be inserted
 * first. Each method opens the database through getWritableDatabase and closes it in finally, and
 * the single helper comes from getInstance.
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
import app.main.core.client.storage.cache.model.CacheSummary;
import rdm.client.lib.core.app.context.AppContextHolder;

public class TelemetryCallDb extends SQLiteOpenHelper {

    /**
     * Created lazily, then reused by every later getInstance call.
     */
    private static TelemetryCallDb instance;

    /**
     * Same file and version as the other helpers here.
     */
    private TelemetryCallDb(Context context) {
        super(context, "rdm-client.db", null, 1);
    }

    public static TelemetryCallDb getInstance() throws CommandException {
        Application app = AppContextHolder.getContext();
        if (instance == null) {
            instance = new TelemetryCallDb(app);
        }
        return instance;
    }

    /**
     * A row must match both arguments. RD_SERVICE_VERSION is written on insert but is not in this
     * projection, so it is not read back.
     */
    public CacheSummary getTelemetryCallDetails(String serial, String code) throws CallLogException {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        CacheSummary cacheSummary;
        try {
            database = getWritableDatabase();
            cursor = database.query("TELEMETRY_CALL_DETAILS", new String[]{
                            "ID",
                            "SERIAL_NO",
                            "HOST_ID",
                            "MODEL_ID",
                            "DEVICE_CODE",
                            "LAST_ACCESS_TIME",
                            "CREATED_ON"
                    }, "SERIAL_NO=? and DEVICE_CODE=?",
                    new String[]{serial, code}, null, null, null, null);
            int count = cursor.getCount();
            RdmUtils.logDebug("Count:" + count);

            // Caught by the catch below and rethrown with the "Error in getLastCallDetails :"
            // prefix.
            if (count > 1) {
                throw new CallLogException("Found more than one record for the given serial no nad device code.");
            }

            cacheSummary = new CacheSummary();

            // With no matching row the caller gets the CacheSummary as newly constructed. Indexes
            // 0 to 6 follow the projection order.
            if (cursor.moveToFirst()) {
                cacheSummary.setId(cursor.getInt(0));
                cacheSummary.setSerialNo(cursor.getString(1));
                cacheSummary.setHostId(cursor.getString(2));
                cacheSummary.setModelId(cursor.getString(3));
                cacheSummary.setDeviceCode(cursor.getString(4));
                cacheSummary.setLastAccessTime(cursor.getLong(5));
                cacheSummary.setCreatedOn(cursor.getLong(6));
            }

        } catch (Exception ex) {
            RdmUtils.logError("TELEMETRY_CALL_DETAILS," + ex.getMessage(), ex);
            throw new CallLogException("Error in getLastCallDetails :" + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
        return cacheSummary;
    }


    /**
     * Failures are only logged, and a -1 from SQLiteDatabase.insert is ignored, so the caller is
     * not told whether the record was stored. ID is left to the table definition.
     */
    public void insertTelemetryCallDetails(CacheSummary cacheSummary) {
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
            // Matched by releaseReference in finally, before close.
            database.acquireReference();

            ContentValues values = new ContentValues();
            values.put("SERIAL_NO", cacheSummary.getSerialNo());
            values.put("HOST_ID", cacheSummary.getHostId());
            values.put("MODEL_ID", cacheSummary.getModelId());
            values.put("RD_SERVICE_VERSION", cacheSummary.getRdServiceVersion());
            values.put("DEVICE_CODE", cacheSummary.getDeviceCode());
            values.put("LAST_ACCESS_TIME", cacheSummary.getLastAccessTime());
            values.put("CREATED_ON", cacheSummary.getCreatedOn());

            database.insert("TELEMETRY_CALL_DETAILS", null, values);


        } catch (Exception ex) {
            RdmUtils.logError(ex.getMessage(), ex);
        } finally {
            if (database != null) {
                database.releaseReference();
                database.close();
            }
        }
    }

    public void updateLastAccessTime(String serial, String code, long lastAccessTime) throws CallLogException {
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();


            // SERIAL_NO and DEVICE_CODE are set to the values they are matched on, so only
            // LAST_ACCESS_TIME actually changes. For example, ("S1", "D2", 1000) sets
            // LAST_ACCESS_TIME to 1000 on the S1/D2 row.
            ContentValues values = new ContentValues();
            values.put("SERIAL_NO", serial);
            values.put("DEVICE_CODE", code);
            values.put("LAST_ACCESS_TIME", lastAccessTime);

            // When no row matches, nothing is written, no row is created and no error is raised.
            database.update("TELEMETRY_CALL_DETAILS", values, "SERIAL_NO=? and DEVICE_CODE=?", new String[]{serial, code});

        } catch (Exception ex) {
            RdmUtils.logError("TELEMETRY_CALL_DETAILS," + ex.getMessage(), ex);
            throw new CallLogException("Error in updateLastCallDetails :" + ex.getMessage());
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }


    /**
     * Creates all three tables when the shared file is first made, whichever helper opens it
     * first.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(RDMConstants.CREATE_TELEMETRY_CALL_DETAILS_TABLE);
        database.execSQL(RDMConstants.CREATE_DEVICE_EVENTS_TABLE);
        database.execSQL(RDMConstants.CREATE_CLIENT_SETTINGS_TABLE);
    }

    /**
     * Left empty. It runs only if the stored version is below 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
