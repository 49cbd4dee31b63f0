/*
 * On every broadcast it receives, logs and overwrites the stored calibration value in the
 * "rd.service.shared.pref" preferences with -1, without checking the intent's action.
 */
package in.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import core.data.prefs.SharedPrefs;

@SuppressLint("LongLogTag")
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("com.example.rdserviceapp.receivers.BootCompletedReceiver", "BootCompletedReceiver onCreate() called");
        Log.i("com.example.rdserviceapp.receivers.BootCompletedReceiver", "Resetting the calibrated values in shared pref");
        SharedPrefs sharedPrefs = new SharedPrefs(context, "rd.service.shared.pref");
        // Only this exact key, with its trailing underscore and no suffix, is written, and -1
        // replaces any earlier value.
        sharedPrefs.putInt("calibratedValue_", -1);
        Log.i("com.example.rdserviceapp.receivers.BootCompletedReceiver", "Calibrated values resetted successfully in shared pref");
    }
}
