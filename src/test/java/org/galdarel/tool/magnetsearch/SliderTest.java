/*
 * Covers the main slider screen: moving the seekbar sets the service's brightness and overlay, the
 * blue-light switch, the expandable extra controls, closing on a tap outside, and quitting. Each
 * test launches MainActivity through the base class and reads results from the activity's views,
 * the preference files and the service's overlay.
 */
package org.galdarel.tool.magnetsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

/** The slider screen and the service behind it. */
public class SliderTest extends AppTestCase {

    @Test
    public void movingTheSliderDimsTheScreenAndTheSliderKeepsItsPlace() {
        startService();
        MainActivity activity = launch();
        SeekBar seekbar = (SeekBar) activity.findViewById(R.id.seekbar_main);
        seekbar.setProgress(24);
        // Calls the stop-tracking callback directly, as a finished drag would, to send the new
        // position.
        shadowOf(seekbar).getOnSeekBarChangeListener().onStopTrackingTouch(seekbar);
        idle();

        // 24 + min_brightness 76 = 100: the backlight at its floor and black at alpha 265 - 100.
        assertEquals(100, servicePrefs().getInt("progress", -1));
        assertEquals(0xA5000000, layerColor(R.id.item_black_color));
        assertEquals(0.04f, overlayParams().screenBrightness, 0f);

        MainActivity again = launch();
        // The relaunched slider shows 24, not 100, so the slider position is saved relative to the
        // minimum.
        assertEquals(24, ((SeekBar) again.findViewById(R.id.seekbar_main)).getProgress());
    }

    @Test
    public void blueLightFilterWorksOnlyWhileAdsAreShown() {
        startService();
        MainActivity activity = launch();
        SwitchCompat filter = (SwitchCompat) activity.findViewById(R.id.bluelight_filter_switch);
        filter.performClick();
        idle();
        // Without pref_show_ads the switch does not stay on and the filter layer stays
        // transparent.
        assertFalse(filter.isChecked());
        assertEquals(Color.TRANSPARENT, layerColor(R.id.item_bluefilter));

        defaults().edit().putBoolean("pref_show_ads", true).commit();
        filter.performClick();
        idle();
        // Once pref_show_ads is true the switch turns on and the layer takes the bluelight_filter
        // color.
        assertTrue(filter.isChecked());
        assertEquals(activity.getResources().getColor(R.color.bluelight_filter), layerColor(R.id.item_bluefilter));
    }

    @Test
    public void expandButtonShowsTheExtraControlsAndRemembers() {
        MainActivity activity = launch();
        activity.findViewById(R.id.expand_more_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.extra_controls_layout).getVisibility());

        MainActivity again = launch();
        // The expanded state survives a relaunch, and collapsing writes extracontrols as false.
        assertEquals(View.VISIBLE, again.findViewById(R.id.extra_controls_layout).getVisibility());
        again.findViewById(R.id.expand_more_button).performClick();
        assertEquals(View.GONE, again.findViewById(R.id.extra_controls_layout).getVisibility());
        assertFalse(defaults().getBoolean("extracontrols", true));
    }

    @Test
    public void tapOutsideTheControlsClosesTheScreenUnlessTurnedOff() {
        MainActivity activity = launch();
        activity.findViewById(R.id.transparentView).performClick();
        // By default a tap on the transparent view finishes the activity.
        assertTrue(activity.isFinishing());

        // With pref_minimize_tap false the same tap is ignored.
        defaults().edit().putBoolean("pref_minimize_tap", false).commit();
        MainActivity kept = launch();
        kept.findViewById(R.id.transparentView).performClick();
        assertFalse(kept.isFinishing());
    }

    @Test
    public void quitStopsTheServiceAndRemovesTheNotification() {
        ServiceController<DimlyService> service = startService();
        MainActivity activity = launch();
        activity.findViewById(R.id.quit_button).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // After quit, destroying the service leaves no notification, unlike the sticky case.
        assertNull(notification());
    }
}
