/*
 * Checks what a launch of MainActivity does: with the overlay permission it starts DimlyService,
 * without it it requests the permission and handles denials, and with seeded launch counters it
 * shows a rating dialog.
 */
package org.galdarel.tool.magnetsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

/** Launching MainActivity, with and without the overlay permission. */
public class LaunchTest extends AppTestCase {

    @Test
    public void withPermissionShowsSliderAndStartsService() {
        MainActivity activity = launch();
        assertNotNull(activity.findViewById(R.id.seekbar_main));

        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(DimlyService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the started service, so the test builds and starts it from the
        // recorded intent before the overlay and notification can appear.
        Robolectric.buildService(DimlyService.class, started).create().startCommand(0, 1);
        assertNotNull(overlay());
        assertNotNull(notification());
    }

    @Test
    public void withoutPermissionAsksAndADenialShowsTheRationale() {
        // Set before the activity is built so its permission check sees the permission as missing.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        // No service starts while the permission is missing.
        assertEquals(null, shadowOf(activity).getNextStartedService());

        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        // After a denial the rationale's positive button requests the permission again.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        // A second denial answered with the negative button finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void seventhLaunchAsksForARating() {
        // Seeds both launch counters so that this launch is the one that shows the rating dialog.
        defaults().edit().putInt("launch_count", 2).putInt("launch_count_v058", 4).commit();
        MainActivity activity = launch();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_rate_title), shadowOf(rate).getTitle());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
