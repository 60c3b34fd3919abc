/*
 * Drives a started DimlyService through its notification, the shake restore and rotation, using
 * shadow sensor and display objects. Shake events are built with a running nanosecond clock so the
 * shake manager's gap rule is either hit or passed on purpose.
 */
package org.galdarel.tool.magnetsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

/** What DimlyService does while it runs. */
public class ServiceTest extends AppTestCase {
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * Starts above zero so the first reading is already more than 300 ms past the manager's
     * initial last-shake time of 0.
     */
    private long timestamp = 1000000000L;

    @Test
    public void runningNotificationOpensTheAppAndItsExitTurnsOff() throws Exception {
        ServiceController<DimlyService> service = startService();
        MainActivity activity = launch();
        Notification running = notification();
        assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        running.contentIntent.send();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The first action is the exit action: it stops the service and finishes the activity.
        running.actions[0].actionIntent.send();
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shakesAfterTheScreenTurnsOnRestoreTheMaximum() {
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The service can only listen to an accelerometer the shadow sensor manager knows about.
        shadowOf(sensorManager).addSensor(accelerometer);
        defaults().edit().putInt("min_brightness", 50).commit();
        startService();
        ConfigurationFragment settings = openSettings(launch());
        click(settings, "pref_shake_override");
        // Index 3 picks three shakes, as the summary below confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle();
        assertEquals("3 shakes", settings.findPreference("pref_shake_override").getSummary());
        app.sendBroadcast(new Intent("android.dimly.CONFIGURE").putExtra("com.android.dimly.maxBrightness", 400));
        app.sendBroadcast(new Intent("android.dimly.UPDATE").putExtra("progress", 100));
        // The shakes are only counted once the screen-on broadcast has arrived.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();

        shake(sensorManager);
        shake(sensorManager);
        // Two shakes are below the setting, so the service still holds 100.
        assertEquals(100, servicePrefs().getInt("progress", -1));
        shake(sensorManager);
        assertEquals(400, servicePrefs().getInt("progress", -1));
        // The restore writes 400 to the service and 350 = 400 - 50 to the slider's progress, which
        // is stored relative to the minimum.
        assertEquals(350, defaults().getInt("progress", -1));

        app.sendBroadcast(new Intent("android.dimly.UPDATE").putExtra("progress", 100));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // After screen off, three shakes change nothing.
        for (int i = 0; i < 3; i++) {
            shake(sensorManager);
        }
        assertEquals(100, servicePrefs().getInt("progress", -1));
    }

    private void shake(SensorManager sensorManager) {
        // Readings within the same shake come close together and count once.
        for (int reading = 0; reading < 3; reading++) {
            // Readings are 50 ms apart; each one is about 27.3 m/s², roughly 2.79 g and over the 2
            // g threshold, but only the first is more than 300 ms after the last counted shake.
            timestamp += 50000000L;
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {25f, 5f, 9.8f}).setTimestamp(timestamp).build());
        }
        // A full second before the next shake puts its first reading past the 300 ms gap.
        timestamp += 1000000000L;
        idle();
    }

    @Test
    public void rotationResizesTheOverlay() {
        ServiceController<DimlyService> service = startService();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRealWidth(1920);
        display.setRealHeight(1080);
        service.get().onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
        // The overlay is 256 pixels larger than the rotated display in each direction.
        assertEquals(1920 + 256, overlayParams().width);
        assertEquals(1080 + 256, overlayParams().height);
    }
}
