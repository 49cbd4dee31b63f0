/*
 * Checks that a boot-completed broadcast, routed by Robolectric to the receiver the manifest
 * registers, leaves the stored calibrated value at -1.
 */
package in.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {

    @Test
    public void bootResetsTheCalibratedValue() {
        Context context = RuntimeEnvironment.getApplication();
        // Seeds 37 so a reset to -1 is visible.
        context.getSharedPreferences("rd.service.shared.pref", Context.MODE_PRIVATE).edit()
                .putInt("calibratedValue_", 37).commit();

        // Reaches the receiver the manifest declares for the action.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so idling it runs the receiver before the
        // read below.
        shadowOf(Looper.getMainLooper()).idle();

        // The read default is 0 rather than -1, so if the receiver never ran this check fails.
        assertEquals(-1, context.getSharedPreferences("rd.service.shared.pref", Context.MODE_PRIVATE)
                .getInt("calibratedValue_", 0));
    }
}
