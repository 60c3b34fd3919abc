package org.galdarel.tool.magnetsearch.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

/**
 * Schedules the daily off-timer as an AlarmManager broadcast of ACTION_SCHEDULED_TURN_OFF.
 */
public class DimlyTimer {

    private String TAG = DimlyTimer.class.getSimpleName();

    private final Context ctx;

    private Intent intent;

    private PendingIntent alarmIntent;

    private AlarmManager alarmManager;

    public DimlyTimer(Context context) {
        ctx = context;
        intent = new Intent(Constants.ACTION_SCHEDULED_TURN_OFF);
        // The same action, request code and flags yield an equal PendingIntent, so cancel()
        // matches what setRepeating registered.
        alarmIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Any earlier alarm is cancelled first, so only one schedule exists. The target is the next
     * occurrence of the given time: today, or tomorrow when it has already passed.
     */
    public Calendar setOffTimer(int hourOfDay, int minute) {
        cancelOffTimer();
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        now.set(Calendar.HOUR_OF_DAY, hourOfDay);
        now.set(Calendar.MINUTE, minute);
        now.set(Calendar.SECOND, 0);
        if (now.getTimeInMillis() <= System.currentTimeMillis()) {
            now.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Wakes the device and then repeats every 24 hours.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
        Log.d(TAG, String.format("Off set for %s", now.getTime()));
        return now;
    }

    public void cancelOffTimer() {
        if (alarmManager != null) {
            Log.d(TAG, "cancelOffTimer");
            alarmManager.cancel(alarmIntent);
        }
        // We cancel old version of timer if it was set
        Intent intent = new Intent(Constants.ACTION_TURN_OFF);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent, 0);
        alarmManager.cancel(pi);
    }
}
