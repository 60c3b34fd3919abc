/*
 * Runs as a foreground service that keeps a full-screen system overlay view on screen. The view's
 * layered background darkens the display and can add a blue light tint. updateWindow merges intent
 * extras over the values stored in "dimlyservice_prefs", saves them, converts progress through
 * Util.calculateBrightness, and applies the color and, when high enough, a window brightness. A
 * receiver registered at runtime handles update, restore, configure and turn-off broadcasts plus
 * screen on and off. Screen-on arms a ShakeEventManager that a Handler runnable disarms ten
 * seconds later. onDestroy picks the notification to leave behind, removes the overlay and
 * unregisters the listeners.
 */
package org.galdarel.tool.magnetsearch;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.galdarel.tool.magnetsearch.factory.NotificationFactory;
import org.galdarel.tool.magnetsearch.object.Brightness;
import org.galdarel.tool.magnetsearch.util.Constants;
import org.galdarel.tool.magnetsearch.util.ShakeEventManager;
import org.galdarel.tool.magnetsearch.util.Util;

/**
 * Overlay dimming service.
 */
public class DimlyService extends Service {
    private static final String TAG = DimlyService.class.getSimpleName();
    /**
     * The foreground notification and any notification posted in onDestroy share this id, so the
     * later one replaces the earlier.
     */
    private static final int NOTIFICATION_ID = 88;
    private Notification notification;
    private NotificationManager mNotificationManager;
    private SharedPreferences sharedPrefs;
    /**
     * Created lazily on the first screen-on; it stays null until then, hence the null checks
     * elsewhere.
     */
    public ShakeEventManager shakeEventManager;
    private Handler handler;
    /**
     * Unregisters the shake listener; enableShakeOverride posts it with a 10-second delay.
     */
    private Runnable runnable;
    private BroadcastReceiver internalReceiver;
    /**
     * Set only by a scheduled turn-off, so that onDestroy shows the timer notification instead of
     * the sticky one.
     */
    private boolean turnOffTimer = false;
    private View dimmerView;
    private WindowManager.LayoutParams windowParams;
    private WindowManager windowManager;
    private LayerDrawable layeredBackground;
    private GradientDrawable blackLayer, bluelightFilterLayer;
    /**
     * windowFlags starts at 0 and gets its flags ORed in setUpView.
     */
    private int bluelightFilterColor, windowFlags;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        // A private file separate from the settings screen's default preferences, so settings
        // reach the service through CONFIGURE broadcasts.
        sharedPrefs = getSharedPreferences("dimlyservice_prefs", MODE_PRIVATE);
        notification = NotificationFactory.getNotification(this);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The overlay is added before the receiver is registered, so any broadcast that calls
        // updateWindow finds the view already attached.
        setUpView();

        // The Handler binds to the looper of the thread running onCreate, so the timeout runnable
        // runs on that thread.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Unregister shakeEventManager");
                shakeEventManager.unregister();
            }
        };

        setUpBroadcastReceiver();
    }

    /**
     * Setup broadcast receiver
     */
    private void setUpBroadcastReceiver() {
        internalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                Log.d(TAG, "Received intent action: " + action);
                switch (action) {
                    // UP and DOWN are matched but take no action.
                    case "android.dimly.UP":
                        break;
                    case "android.dimly.DOWN":
                        break;
                    case "android.dimly.RESTORE":
                        // Restore to previous value
                        updateWindow(intent);
                        // After applying the intent, the progress is echoed in an OVERRIDE
                        // broadcast; if the intent had no progress extra, OVERRIDE carries none.
                        Intent sliderIntent = new Intent("android.dimly.OVERRIDE");
                        if (intent.hasExtra("progress")) {
                            int progress = intent.getIntExtra("progress", Constants.DEFAULT_PROGRESS);
                            sliderIntent.putExtra("progress", progress);
                        }
                        sendBroadcast(sliderIntent);
                        break;
                    case "android.dimly.UPDATE":
                        updateWindow(intent);
                        break;
                    case "android.dimly.TURN_OFF":
                        // FINISH is broadcast first, and stopSelf then leads to onDestroy, which
                        // does the cleanup.
                        sendBroadcast(new Intent("android.dimly.FINISH"));
                        stopSelf();
                        break;
                    case "android.dimly.SCHEDULED_TURN_OFF":
                        sendBroadcast(new Intent("android.dimly.FINISH"));
                        // Set before stopSelf so that onDestroy sees it.
                        turnOffTimer = true;
                        stopSelf();
                        break;
                    case "android.dimly.CONFIGURE":
                        // Only the first extra present is stored, checked in this order; for
                        // example, an intent carrying both the shake and the sticky extras updates
                        // only brightness_restore.
                        if (intent.hasExtra("com.android.dimly.shakeToRestore")) {
                            int sensitivity = intent.getIntExtra("com.android.dimly.shakeToRestore", 2);
                            Log.d(TAG, "Sensitivity: " + sensitivity);
                            sharedPrefs.edit().putInt("brightness_restore", sensitivity)
                                    .apply();
                        } else if (intent.hasExtra("com.android.dimly.stickyNotification")) {
                            boolean enabled = intent.getBooleanExtra("com.android.dimly.stickyNotification", true);
                            Log.d(TAG, "Sticky notification " + enabled);
                            sharedPrefs.edit().putBoolean("sticky_notification", enabled)
                                    .apply();
                        } else if (intent.hasExtra("com.android.dimly.maxBrightness")) {
                            int maxBrightness = intent.getIntExtra("com.android.dimly.maxBrightness",
                                    Constants.MAXIMUM_VALUE);
                            Log.d(TAG, "Max brightness value: " + maxBrightness);
                            sharedPrefs.edit().putInt("max_brightness", maxBrightness)
                                    .apply();
                        }
                        break;
                    case Intent.ACTION_SCREEN_ON:
                        Log.d(TAG, "Screen is ON!");
                        // Starts true, so if the stored value has the wrong type the key is
                        // removed and shake-to-restore is still enabled this time.
                        boolean shakeToRestore = true;
                        try {
                            int value = sharedPrefs.getInt("brightness_restore", 2);
                            // 0 disables the feature, and any positive value, including the
                            // default 2, enables it.
                            if (value > 0) {
                                shakeToRestore = true;
                            } else {
                                shakeToRestore = false;
                            }
                        } catch (ClassCastException ce) {
                            Log.e(TAG, "Wrong persisted value type from previous version. Clearing.");
                            sharedPrefs.edit().remove("brightness_restore").apply();
                        }
                        if (shakeToRestore) {
                            Log.d(TAG, "ENABLE SHAKE TO RESTORE");
                            enableShakeOverride();
                        }
                        break;
                    case Intent.ACTION_SCREEN_OFF:
                        Log.d(TAG, "Screen is OFF!");
                        // Screen-off stops shake listening and cancels the pending timeout.
                        disableShakeOverride();
                        break;
                }
            }
        };

        IntentFilter internalFilter = new IntentFilter();
        internalFilter.addAction("android.dimly.UPDATE");
        internalFilter.addAction("android.dimly.RESTORE");
        internalFilter.addAction("android.dimly.CONFIGURE");
        internalFilter.addAction("android.dimly.TURN_OFF");
        internalFilter.addAction("android.dimly.SCHEDULED_TURN_OFF");
        internalFilter.addAction(Intent.ACTION_SCREEN_ON);
        internalFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on and off broadcasts reach only receivers registered at runtime, which is why
        // registration happens here.
        registerReceiver(internalReceiver, internalFilter);
    }

    private void setUpView() {
        dimmerView = new View(this);
        // The view draws this drawable, so recoloring its black and filter layers changes what the
        // overlay shows.
        layeredBackground = (LayerDrawable) getResources().getDrawable(R.drawable.layered_background);
        blackLayer = (GradientDrawable) layeredBackground.findDrawableByLayerId(R.id.item_black_color);
        bluelightFilterLayer = (GradientDrawable) layeredBackground.findDrawableByLayerId(R.id.item_bluefilter);
        bluelightFilterColor = getResources().getColor(R.color.bluelight_filter);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // NOT_FOCUSABLE keeps key input going to other windows, and LAYOUT_NO_LIMITS lets the
        // window extend past the screen edges to fit the padded size.
        windowFlags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowFlags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        windowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                windowFlags,
                PixelFormat.TRANSLUCENT);
        Point screenSize = getWindowDimensions();
        // The size is set explicitly from getWindowDimensions instead of matching the parent.
        windowParams.width = screenSize.x;
        windowParams.height = screenSize.y;
        windowManager.addView(dimmerView, windowParams);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, String.format("onStartCommand, flags: %d, startId: %d", flags, startId));
        // When the system restarts a sticky service the intent can be null, and updateWindow then
        // falls back to the stored values.
        updateWindow(intent);
        startForeground(NOTIFICATION_ID, notification);
        return START_STICKY;
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG, "onTrimMemory: " + level);
        super.onTrimMemory(level);
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Three outcomes: a timer notification after a scheduled turn-off, a sticky notification
        // if that preference is on, and otherwise the notification is cancelled.
        if (turnOffTimer) {
            mNotificationManager.notify(NOTIFICATION_ID,
                    NotificationFactory.getTimerNotification(this));
        } else if (sharedPrefs.getBoolean("sticky_notification", false)) {
            mNotificationManager.notify(NOTIFICATION_ID,
                    NotificationFactory.getStickyNotification(this));
        } else {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
        // Removes the overlay; every added view must be removed before the service goes away.
        windowManager.removeView(dimmerView);
        if (shakeEventManager != null) {
            shakeEventManager.unregister();
        }
        unregisterReceiver(internalReceiver);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "Screen orientation change detected");
        // Recomputes the padded size, since width and height swap on rotation.
        Point size = getWindowDimensions();
        windowParams.width = size.x;
        windowParams.height = size.y;
        windowManager.updateViewLayout(dimmerView, windowParams);
    }

    /**
     * Get the screen's real size. Has corrections for bottom bar.
     *
     * @return Point with width as x and height as y.
     */
    private Point getWindowDimensions() {
        Point realSize = new Point();
        Display display = windowManager.getDefaultDisplay();
        // On API 17 and later getRealSize is used; older versions call getRawWidth and
        // getRawHeight by reflection. If reflection fails, realSize stays at 0,0 and the result is
        // 256 by 256.
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(realSize);
            Log.d(TAG, "Real size x: " + realSize.x);
            Log.d(TAG, "Real size y: " + realSize.y);
        } else {
            try {
                // getRawHeight returns height including the bottom bar size.
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                // getRawWidth returns width including any vertical bar on the side of screen.
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                int rawWidth = (Integer) mGetRawW.invoke(display);
                int rawHeight = (Integer) mGetRawH.invoke(display);
                Log.d(TAG, "Raw width: " + rawWidth);
                Log.d(TAG, "Raw height: " + rawHeight);
                realSize.set(rawWidth, rawHeight);
            } catch (NoSuchMethodException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        // Add extra padding beyond the screen size.
        realSize.x += 256;
        // Both sides get 256 pixels of padding; for example, a 1080 by 1920 screen gives 1336 by
        // 2176.
        realSize.y += 256;
        // Return real size
        return realSize;
    }

    /**
     * Update the window transparency main update method
     *
     * @param intent Optional intent with new values
     */
    private void updateWindow(Intent intent) {
        Log.d(TAG, "updateWindow");
        // Starts from the stored values; each intent extra overrides its value only when present.
        int progress = sharedPrefs.getInt("progress", Constants.DEFAULT_PROGRESS);
        boolean bluelightFilter = sharedPrefs.getBoolean("pref_bluelight_filter", false);
        if (intent != null) {
            if (intent.hasExtra("progress")) {
                progress = intent.getIntExtra("progress", Constants.DEFAULT_PROGRESS);
            }
            if (intent.hasExtra("pref_bluelight_filter")) {
                bluelightFilter = intent.getBooleanExtra("pref_bluelight_filter", false);
            }
        }
        // Saved before drawing, so a restart with a null intent reproduces the same state.
        saveState(progress, bluelightFilter);
        Brightness brightness = Util.calculateBrightness(progress);
        float backlight = brightness.getBacklight();
        int color = brightness.getColor();
        // The filter layer gets either the blue light color or transparent, so switching it off
        // fully removes the tint.
        if (bluelightFilter) {
            bluelightFilterLayer.setColor(bluelightFilterColor);
        } else {
            bluelightFilterLayer.setColor(Color.TRANSPARENT);
        }
        blackLayer.setColor(color);
        if (Build.VERSION.SDK_INT < 16) {
            dimmerView.setBackgroundDrawable(layeredBackground);
        } else {
            dimmerView.setBackground(layeredBackground);
        }
        // Values under 0.04 are skipped, so the window keeps its previous screenBrightness, which
        // at first is the default that follows the system setting.
        if (backlight >= 0.04f) {
            // Apply backlight.
            Log.d(TAG, "Apply BACKLIGHT value: " + backlight);
            windowParams.screenBrightness = backlight;
        }
        // Pushes the new background and params to the already attached view.
        windowManager.updateViewLayout(dimmerView, windowParams);
    }

    /**
     * Save the slider state to shared preferences
     */
    private void saveState(int progress, boolean bluelightFilter) {
        Log.d(TAG, "Saving progress: " + progress);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("progress", progress);
        editor.putBoolean("pref_bluelight_filter", bluelightFilter);
        editor.apply();
    }

    /**
     * Allow the user to override Dimly
     */
    private void enableShakeOverride() {
        int seconds;
        // This value comes from the shake-to-restore setting and is passed to the manager as its
        // number of shakes.
        int sensitivity = sharedPrefs.getInt("brightness_restore", 2);
        //Getting integer values
        int restoreValue = sharedPrefs.getInt("max_brightness", Constants.DEFAULT_MAX_BRIGHTNESS);
        Log.d(TAG, "ShakeEventManager " + sensitivity + " " + restoreValue);
        // An existing manager is reused and given the current sensitivity and restore value.
        if (shakeEventManager == null) {
            shakeEventManager = new ShakeEventManager(this, sensitivity, restoreValue);
        } else {
            shakeEventManager.setNoOfShakes(sensitivity);
            shakeEventManager.setRestoreValue(restoreValue);
        }
        // Cancels any earlier timeout, so each screen-on starts a fresh 10-second window instead
        // of stacking callbacks.
        handler.removeCallbacks(runnable);
        shakeEventManager.register();
        // Used only in the log message; the delay itself is the 10000 ms passed below.
        seconds = 10000 / 1000;
        handler.postDelayed(runnable, 10000);
        Log.d(TAG, String.format("Override active for %d seconds...", seconds));
    }

    /**
     * Cancel override callback and disable shakeEventListener
     */
    private void disableShakeOverride() {
        // The pending timeout is removed first so it cannot fire after the listener is already
        // off.
        handler.removeCallbacks(runnable);
        if (shakeEventManager != null) {
            shakeEventManager.unregister();
        }
    }
}
