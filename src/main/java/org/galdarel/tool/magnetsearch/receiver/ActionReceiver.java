/*
 * Handles the ACTION_OVERRIDE broadcast by writing a progress value into default SharedPreferences
 * under Constants.PROGRESS. Every other action is only logged.
 */
package org.galdarel.tool.magnetsearch.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.galdarel.tool.magnetsearch.util.Constants;

public class ActionReceiver extends BroadcastReceiver {

    private String TAG = ActionReceiver.class.getSimpleName();

    @Override

    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "Received intent action: " + action);
        if (action.equals(Constants.ACTION_OVERRIDE)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            // With no progress extra, the full-scale value of 510 is stored without any offset.
            int progress = Constants.MAXIMUM_VALUE;
            if (intent.hasExtra(Constants.PROGRESS)) {
                progress = intent.getIntExtra(Constants.PROGRESS, Constants.DEFAULT_PROGRESS);
                // Shifts the extra down by the stored minimum, e.g. an extra of 300 with
                // min_brightness 76 stores 224. A missing minimum counts as 0.
                progress -= prefs.getInt(Constants.MIN_BRIGHTNESS, 0);
            }
            Log.d(TAG, "Overriding persisted progress with value: " + progress);
            // apply() writes in the background, so the value may not be on disk yet when onReceive
            // returns.
            prefs.edit().putInt(Constants.PROGRESS, progress).apply();
        }
    }
}
