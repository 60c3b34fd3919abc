package org.galdarel.tool.magnetsearch.util;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Counts shakes on the accelerometer while registered. When the set number of shakes is reached,
 * it broadcasts ACTION_RESTORE with the restore value as PROGRESS and starts counting again.
 */
public class ShakeEventManager implements SensorEventListener {

    private String TAG = ShakeEventManager.class.getSimpleName();

    /**
     * A shake is a reading of at least this many times gravity.
     */
    private static final float SHAKE_THRESHOLD = 2.0f;

    /**
     * Readings this soon after the last counted shake belong to that shake.
     */
    private static final long SHAKE_GAP_NS = 300000000L;

    private final Context context;
    private final SensorManager sensorManager;
    private int noOfShakes;
    private int restoreValue;
    private int shakeCount;
    private long lastShakeTimestamp;

    public ShakeEventManager(Context context, int noOfShakes, int restoreValue) {
        this.context = context;
        this.noOfShakes = noOfShakes;
        this.restoreValue = restoreValue;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setNoOfShakes(int noOfShakes) {
        this.noOfShakes = noOfShakes;
    }

    public void setRestoreValue(int restoreValue) {
        this.restoreValue = restoreValue;
    }

    public void register() {
        shakeCount = 0;
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    public void unregister() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        double gForce = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        if (gForce < SHAKE_THRESHOLD || event.timestamp - lastShakeTimestamp < SHAKE_GAP_NS) {
            return;
        }
        lastShakeTimestamp = event.timestamp;
        shakeCount++;
        Log.d(TAG, "Shake " + shakeCount + " of " + noOfShakes);
        if (shakeCount >= noOfShakes) {
            shakeCount = 0;
            Intent restoreIntent = new Intent(Constants.ACTION_RESTORE);
            restoreIntent.putExtra(Constants.PROGRESS, restoreValue);
            context.sendBroadcast(restoreIntent);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
