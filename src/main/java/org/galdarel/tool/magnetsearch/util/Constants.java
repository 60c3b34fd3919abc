/*
 * Shared string keys and numeric defaults. The groups are SharedPreferences keys, broadcast action
 * names, intent extra names, progress-scale numbers and preference-screen keys.
 */
package org.galdarel.tool.magnetsearch.util;

public class Constants {

    /**
     * Keys into SharedPreferences. ActionReceiver reads MIN_BRIGHTNESS and writes PROGRESS.
     */
    public static final String MIN_BRIGHTNESS = "min_brightness";
    public static final String MAX_BRIGHTNESS = "max_brightness";
    public static final String LAUNCH_COUNT = "launch_count";
    public static final String BRIGHTNESS_RESTORE = "brightness_restore";
    public static final String STICKY_NOTIFICATION_ON = "sticky_notification";
    public static final String PROGRESS = "progress";
    public static final String BLUELIGHT_FILTER_ON = "pref_bluelight_filter";
    public static final String LAUNCH_COUNT_PREVIOUS_VERSION = "launch_count_v058";
    public static final String OFF_TIMER_HOUR = "off_timer_hour";
    public static final String OFF_TIMER_MINUTE = "off_timer_minute";

    /**
     * Broadcast actions. NotificationFactory sends ACTION_TURN_OFF from its exit button, and
     * ActionReceiver handles ACTION_OVERRIDE.
     */
    public static final String ACTION_TURN_OFF = "android.dimly.TURN_OFF";
    public static final String ACTION_RESTORE = "android.dimly.RESTORE";
    public static final String ACTION_CONFIGURE = "android.dimly.CONFIGURE";
    public static final String ACTION_UPDATE = "android.dimly.UPDATE";
    public static final String ACTION_FINISH = "android.dimly.FINISH";
    public static final String ACTION_OVERRIDE = "android.dimly.OVERRIDE";
    public static final String ACTION_SCHEDULED_TURN_OFF = "android.dimly.SCHEDULED_TURN_OFF";
    public static final String ACTION_UP = "android.dimly.UP";
    public static final String ACTION_DOWN = "android.dimly.DOWN";
    /**
     * Extra names carried by configure intents. They are separate from the preference keys above.
     */
    public static final String EXTRA_CONFIGURE_MAX_BRIGHTNESS = "com.android.dimly.maxBrightness";
    public static final String EXTRA_CONFIGURE_STICKY_NOTIFICATION = "com.android.dimly.stickyNotification";
    public static final String EXTRA_CONFIGURE_SHAKE_TO_RESTORE = "com.android.dimly.shakeToRestore";

    public static final int AD_FREE_VIEWS = 8;
    /**
     * Top of the progress scale. Util.progress2Percent divides by it, so 510 maps to 100, and
     * ActionReceiver stores it when an override has no progress extra.
     */
    public static final int MAXIMUM_VALUE = 510;
    /**
     * ActionReceiver passes this to getIntExtra. That call checks hasExtra first, so the default
     * is returned only if the extra is not an int.
     */
    public static final int DEFAULT_PROGRESS = 275;
    public static final int DEFAULT_MAX_BRIGHTNESS = 325;
    public static final int DEFAULT_MIN_BRIGHTNESS = 76;

    /**
     * Keys used by the settings preferences, distinct from the runtime state keys at the top.
     */
    public static final String PREF_MINIMIZE_TAP = "pref_minimize_tap";
    public static final String PREF_MINIMUM_BRIGHTNESS = "pref_min_brightness";
    public static final String PREF_MAXIMUM_BRIGHTNESS = "pref_max_brightness";
    public static final String PREF_ABOUT = "pref_about";
    public static final String PREF_OFF_TIMER = "pref_off_timer";
    public static final String PREF_SHOW_ADS = "pref_show_ads";
}
