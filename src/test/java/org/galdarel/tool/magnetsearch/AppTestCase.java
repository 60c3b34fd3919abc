/*
 * Base for the app's Robolectric tests, giving each subclass helpers to launch MainActivity, start
 * DimlyService and inspect what the service shows. Lookups go through the two preference files,
 * the window manager's system overlay and the notification manager. The navigation helpers click
 * through the settings screen and flush fragment transactions and the main looper, so broadcasts
 * and posted work land before a test asserts.
 */
package org.galdarel.tool.magnetsearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The app as Robolectric hosts it: the launched screen, the running service and its overlay. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected final Application app = RuntimeEnvironment.getApplication();

    protected SharedPreferences defaults() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * A separate private file that the service writes; tests compare its progress with the one in
     * the default preferences to tell what the service applied from what the slider saved.
     */
    protected SharedPreferences servicePrefs() {
        return app.getSharedPreferences("dimlyservice_prefs", Context.MODE_PRIVATE);
    }

    protected static void idle() {
        // Runs every task queued on the main looper, which is where pending broadcasts and posted
        // messages get delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches MainActivity with the overlay permission held. */
    protected MainActivity launch() {
        ShadowSettings.setCanDrawOverlays(true);
        // setup() drives the activity through create, start and resume, so its views and any
        // services it starts exist on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected ServiceController<DimlyService> startService() {
        return Robolectric.buildService(DimlyService.class).create().startCommand(0, 1);
    }

    protected View overlay() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windowManager.getViews()) {
            // Returns the first view of type TYPE_SYSTEM_OVERLAY, or null, so overlayParams and
            // layerColor throw NullPointerException when no overlay has been added.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY) {
                return view;
            }
        }
        return null;
    }

    protected WindowManager.LayoutParams overlayParams() {
        return (WindowManager.LayoutParams) overlay().getLayoutParams();
    }

    protected int layerColor(int layerId) {
        LayerDrawable background = (LayerDrawable) overlay().getBackground();
        // The background must be a LayerDrawable whose layer with this id is a GradientDrawable,
        // else the casts throw.
        return ((GradientDrawable) background.findDrawableByLayerId(layerId)).getColor().getDefaultColor();
    }

    protected Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when nothing is posted under id 88, which is how tests check that the notification
        // was removed.
        return shadowOf(manager).getNotification(88);
    }

    protected ConfigurationFragment openSettings(MainActivity activity) {
        activity.findViewById(R.id.settings_button).performClick();
        // The settings fragment only lands in R.id.content once the pending transaction runs.
        activity.getFragmentManager().executePendingTransactions();
        idle();
        return (ConfigurationFragment) activity.getFragmentManager().findFragmentById(R.id.content);
    }

    /** Clicks a preference as its list row would, and lets what it sends arrive. */
    protected void click(ConfigurationFragment settings, String key) {
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        settings.getFragmentManager().executePendingTransactions();
        idle();
    }

    protected DialogFragment dialog(MainActivity activity, String tag) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }
}
