/*
 * Exercises the settings screen end to end: leaving it by back or toolbar navigation, the sticky
 * notification, the minimum and maximum brightness dialogs, the daily off timer, the ads switch,
 * and the about entry with the toolbar menu. Each test launches MainActivity, opens
 * ConfigurationFragment and clicks preferences by key. It then checks the default preferences, the
 * service's preference file, the alarm manager, the notification or the started intents. Dialog
 * fragments are found by their tags after a click.
 */
package org.galdarel.tool.magnetsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen. */
public class SettingsTest extends AppTestCase {

    @Test
    public void settingsOpenWithTheirToolbarAndBackOrNavigationReturns() {
        MainActivity activity = launch();
        openSettings(activity);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.settings_toolbar);
        assertEquals(activity.getString(R.string.settings), toolbar.getTitle());
        // Back returns from settings to the slider fragment.
        activity.onBackPressed();
        assertSliderShown(activity);

        openSettings(activity);
        toolbar = (Toolbar) activity.findViewById(R.id.settings_toolbar);
        // The navigation button is found by type among the toolbar's children and clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertSliderShown(activity);
    }

    private void assertSliderShown(MainActivity activity) {
        // Runs the pending transaction so the fragment swap is visible before R.id.content is
        // read.
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content) instanceof SliderFragment);
    }

    @Test
    public void stickyNotificationStaysWhenTheServiceStops() {
        ServiceController<DimlyService> service = startService();
        ConfigurationFragment settings = openSettings(launch());
        // Turning sticky on before the service stops leaves a stopped notification in place of the
        // running one.
        click(settings, "pref_sticky_notification");
        app.sendBroadcast(new Intent("android.dimly.TURN_OFF"));
        idle();
        service.destroy();
        assertEquals(app.getString(R.string.stat_stopped_title),
                notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void minimumBrightnessDialogSavesAndTheSliderRangeFollows() {
        MainActivity activity = launch();
        click(openSettings(activity), "pref_min_brightness");
        AlertDialog dialog = (AlertDialog) dialog(activity, "fragment_min_brightness").getDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(40);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(40, defaults().getInt("min_brightness", -1));

        activity.onBackPressed();
        activity.getFragmentManager().executePendingTransactions();
        // The slider's maximum is 325 minus the minimum: 325 - 40 = 285.
        assertEquals(325 - 40, ((SeekBar) activity.findViewById(R.id.seekbar_main)).getMax());
    }

    @Test
    public void maximumBrightnessDialogPreviewsRevertsAndOkTellsTheService() {
        startService();
        defaults().edit().putInt("progress", 100).commit();
        MainActivity activity = launch();
        ConfigurationFragment settings = openSettings(activity);
        click(settings, "pref_max_brightness");
        AlertDialog dialog = (AlertDialog) dialog(activity, "fragment_max_brightness").getDialog();
        SeekBar seekbar = (SeekBar) dialog.findViewById(R.id.seekbar);
        seekbar.setProgress(145);
        idle();
        // A seekbar position of 145 previews as 400, which is 255 above the position.
        assertEquals(400, servicePrefs().getInt("progress", -1));
        shadowOf(seekbar).getOnSeekBarChangeListener().onStopTrackingTouch(seekbar);
        idle();
        // Stopping the drag returns to the earlier slider level: progress 100 plus the default
        // minimum 76 gives 176.
        assertEquals(176, servicePrefs().getInt("progress", -1));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancel stores max_brightness in neither file.
        assertFalse(defaults().contains("max_brightness"));
        assertFalse(servicePrefs().contains("max_brightness"));

        click(settings, "pref_max_brightness");
        dialog = (AlertDialog) dialog(activity, "fragment_max_brightness").getDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(145);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(400, defaults().getInt("max_brightness", -1));
        // OK stores 400 in both the default preferences and the service's file.
        assertEquals(400, servicePrefs().getInt("max_brightness", -1));
    }

    @Test
    public void offTimerSetsTheNextDailyAlarmThatStopsTheService() {
        ServiceController<DimlyService> service = startService();
        MainActivity activity = launch();
        ConfigurationFragment settings = openSettings(activity);
        CheckBoxPreference offTimer = (CheckBoxPreference) settings.findPreference("pref_off_timer");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // One time is an hour ahead and one an hour behind, so both a later-today alarm and a
        // tomorrow alarm are checked.
        for (int hours : new int[] {1, -1}) {
            Calendar chosen = Calendar.getInstance();
            chosen.add(Calendar.HOUR_OF_DAY, hours);
            click(settings, "pref_off_timer_time");
            TimePickerDialog picker = (TimePickerDialog) dialog(activity, "timePicker").getDialog();
            picker.updateTime(chosen.get(Calendar.HOUR_OF_DAY), chosen.get(Calendar.MINUTE));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();

            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            long now = System.currentTimeMillis();
            // The alarm falls within the next day, so a time already past today is scheduled for
            // tomorrow.
            assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + AlarmManager.INTERVAL_DAY);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            assertEquals(chosen.get(Calendar.HOUR_OF_DAY), at.get(Calendar.HOUR_OF_DAY));
            assertEquals(chosen.get(Calendar.MINUTE), at.get(Calendar.MINUTE));
            // The alarm repeats daily, and picking a time also checks the off-timer box.
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            assertTrue(offTimer.isChecked());
        }

        // Firing the alarm stops the service, which then posts a stopped-by-timer notification
        // when it is destroyed.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(app.getString(R.string.stat_stopped_by_timer_title),
                notification().extras.getString(Notification.EXTRA_TITLE));

        click(settings, "pref_off_timer");
        // Unchecking the box cancels the alarm; checking it again schedules one.
        assertNull(alarms.peekNextScheduledAlarm());
        click(settings, "pref_off_timer");
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void turningAdsOffTurnsTheExtrasOffAndRemovesTheAd() {
        // With these seeded values the ad is visible at launch.
        defaults().edit().putInt("launch_count", 8).putBoolean("pref_show_ads", true).commit();
        startService();
        MainActivity activity = launch();
        View ad = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // Turns on the blue-light filter, the sticky notification and the off timer so the ads
        // switch can be seen turning them off.
        activity.findViewById(R.id.bluelight_filter_switch).performClick();
        ConfigurationFragment settings = openSettings(activity);
        click(settings, "pref_sticky_notification");
        click(settings, "pref_off_timer");

        // Turning ads off hides the ad, unchecks sticky and the off timer, clears the service's
        // sticky flag, cancels the alarm, makes the filter layer transparent and shows an info
        // toast.
        click(settings, "pref_show_ads");
        assertEquals(View.GONE, ad.getVisibility());
        assertFalse(((CheckBoxPreference) settings.findPreference("pref_sticky_notification")).isChecked());
        assertFalse(servicePrefs().getBoolean("sticky_notification", true));
        assertFalse(((CheckBoxPreference) settings.findPreference("pref_off_timer")).isChecked());
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        assertEquals(Color.TRANSPARENT, layerColor(R.id.item_bluefilter));
        assertEquals(app.getString(R.string.info_show_ads), ShadowToast.getTextOfLatestToast());

        click(settings, "pref_show_ads");
        // Turning ads back on shows the ad again.
        assertEquals(View.VISIBLE, ad.getVisibility());
    }

    @Test
    public void aboutShowsTheVersionAndTheMenuSendsFeedbackOrRates() {
        MainActivity activity = launch();
        ConfigurationFragment settings = openSettings(activity);
        // The about summary and its dialog both carry the version name.
        assertEquals("1.0", settings.findPreference("pref_about").getSummary());
        click(settings, "pref_about");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("v1.0"));

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.settings_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_contact_developer, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SENDTO email whose subject holds the version.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains("1.0"));

        toolbar.getMenu().performIdentifierAction(R.id.action_rate, 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // With activity checking on, Robolectric throws ActivityNotFoundException when no activity
        // resolves the intent, so the rate action falls back to a toast.
        shadowOf(app).checkActivities(true);
        toolbar.getMenu().performIdentifierAction(R.id.action_rate, 0);
        // The expected text is the app's toast string verbatim.
        assertEquals("Cound not find app in Google Play", ShadowToast.getTextOfLatestToast());
    }
}
