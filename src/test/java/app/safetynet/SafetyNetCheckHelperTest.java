package app.safetynet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import in.goi.UIDAI.DALLAVAN.InfoActivity;
import rdm.client.lib.core.device.command.CommandFixture;
import rdm.client.lib.core.exception.CommandException;

@RunWith(RobolectricTestRunner.class)
public class SafetyNetCheckHelperTest {

    @After
    public void idleBackgroundLoopers() {
        CommandFixture.idleBackgroundLoopers();
    }

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void storedPass() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("rd.service.shared.pref", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("isSafetyNetCheckPassed", true).commit();
    }

    @Test
    public void storedPassSkipsTheApi() throws Exception {
        new SafetyNetCheckHelper(app, "api-key").runSafetyNetCheck(false);

        assertTrue(prefs.getBoolean("isSafetyNetCheckPassed", false));
    }

    @Test
    public void forcedCheckFailsAndStoresFalse() {
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        SafetyNetCheckHelper helper = new SafetyNetCheckHelper(activity.getApplicationContext(), "api-key");
        // A second run must end as the first does.
        for (int run = 0; run < 2; run++) {
            assertTrue(assertThrows(CommandException.class, () -> helper.runSafetyNetCheck(true)).getMessage()
                    .startsWith("SafetyNet check failed."));
        }
        assertFalse(prefs.getBoolean("isSafetyNetCheckPassed", true));
    }

    @Test
    public void safetyNetNoticeRunsTheForcedCheck() {
        Robolectric.buildActivity(InfoActivity.class).setup();

        // The screen listens for the notice twice (onStart and onResume): both runs must end.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("SAFETYNET_INTENT").putExtra("MESSAGE", "check"));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.getBoolean("isSafetyNetCheckPassed", true));
    }
}
