/*
 * Opens the shared rdm-client.db file at version 1 and, when the file is first created, runs the
 * three CREATE statements for the telemetry, device event and settings tables. It has no data
 * methods. getInstance builds one helper from the application context on first use and returns it
 * on every later call.
 */
package rdm.store.db;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soldevia.rdm.security.models.RDMConstants;

import rdm.client.lib.core.exception.CommandException;
import rdm.client.lib.core.app.context.AppContextHolder;

public class SchemaOpenHelper extends SQLiteOpenHelper {

    private static SchemaOpenHelper instance;

    private SchemaOpenHelper(Context context) {
        super(context, "rdm-client.db", null, 1);
    }

    public static SchemaOpenHelper getInstance() throws CommandException {
        Application app = AppContextHolder.getContext();
        if (instance == null) {
            instance = new SchemaOpenHelper(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        database.execSQL(RDMConstants.CREATE_TELEMETRY_CALL_DETAILS_TABLE);
        database.execSQL(RDMConstants.CREATE_DEVICE_EVENTS_TABLE);
        database.execSQL(RDMConstants.CREATE_CLIENT_SETTINGS_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
