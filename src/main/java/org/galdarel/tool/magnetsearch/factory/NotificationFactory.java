/*
 * Builds the three notifications the app posts, which differ in title, text, icon and flags. Each
 * one opens MainActivity when tapped, through the same launcher-style PendingIntent. Only the
 * first carries an exit button, which broadcasts Constants.ACTION_TURN_OFF. All methods are
 * static, take a Context only for resource lookups and keep no state between calls.
 */
package org.galdarel.tool.magnetsearch.factory;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.galdarel.tool.magnetsearch.MainActivity;
import org.galdarel.tool.magnetsearch.R;
import org.galdarel.tool.magnetsearch.util.Constants;

public class NotificationFactory {

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent slot
     * instead of adding a new one. The MAIN action and LAUNCHER category make the start behave
     * like a launcher tap.
     */
    private static PendingIntent getAppStartPendingIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The intent names only an action and no component, so any receiver registered for
     * ACTION_TURN_OFF gets the broadcast.
     */
    private static PendingIntent getAppStopPendingIntent(Context context) {
        Intent intent = new Intent(Constants.ACTION_TURN_OFF);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Ongoing keeps this notification from being swiped away, so the exit action is the way to
     * send the stop broadcast from it.
     */
    public static Notification getNotification(Context context) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setContentTitle(context.getString(R.string.stat_running_title))
                        .setContentText(context.getString(R.string.stat_running_text))
                        .setOngoing(true)
                        // this is level of details notification should appear on lockscreen
                        .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                        .setSmallIcon(R.drawable.ic_brightness_6_white_18dp)
                        .setContentIntent(getAppStartPendingIntent(context))
                        .addAction(R.drawable.ic_power_settings_new_white_18dp, context.getString(R.string.stat_action_exit), getAppStopPendingIntent(context));

        return mBuilder.build();
    }

    /**
     * Ongoing combined with auto-cancel means a swipe cannot remove it, but a tap removes it while
     * opening the app.
     */
    public static Notification getStickyNotification(Context context) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setContentTitle(context.getString(R.string.stat_stopped_title))
                        .setContentText(context.getString(R.string.stat_stopped_text))
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_brightness_4_white_18dp)
                        .setContentIntent(getAppStartPendingIntent(context))
                        .setAutoCancel(true)
                        // this is level of details notification should appear on lockscreen
                        .setVisibility(NotificationCompat.VISIBILITY_SECRET);

        return mBuilder.build();
    }

    /**
     * Not ongoing, so it can be swiped away. No visibility is set, so the default lock-screen
     * visibility applies, unlike the other two.
     */
    public static Notification getTimerNotification(Context context) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setContentTitle(context.getString(R.string.stat_stopped_by_timer_title))
                        .setContentText(context.getString(R.string.stat_stopped_text))
                        .setSmallIcon(R.drawable.ic_brightness_4_white_18dp)
                        .setContentIntent(getAppStartPendingIntent(context))
                        .setAutoCancel(true);

        return mBuilder.build();
    }
}
