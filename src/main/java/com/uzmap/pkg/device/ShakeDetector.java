/*
 * Singleton that watches the accelerometer and, when the change between samples is fast enough,
 * vibrates and calls every registered ShakeListener. addListener registers the sensor when it is
 * not yet listening and removeListener unregisters it once the list is empty, so the sensor runs
 * only while someone listens. The listener list is the lock for adds, removes and notification.
 */
package com.uzmap.pkg.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;


import java.util.ArrayList;
import java.util.List;

public class ShakeDetector implements SensorEventListener {
    /**
     * Created by the first getInstance call; the context passed to any later call is ignored.
     */
    private static ShakeDetector instance;
    private SensorManager sensorManager;
    private Context context;
    private List<ShakeListener> listeners = new ArrayList<>();

    private float lastX;
    private float lastY;
    private float lastZ;
    private long lastUpdateTime;
    private Vibrator vibrator;
    private boolean listening;

    private ShakeDetector(Context context) {
        // Keeps the application context, so the singleton holds no Activity.
        this.context = context != null ? context.getApplicationContext() : null;
    }

    public static final ShakeDetector getInstance(Context context) {
        if (instance == null) {
            instance = new ShakeDetector(context);
        }
        return instance;
    }

    private void registerSensor() {
        if (context != null) {
            // get sensor manager
            if (sensorManager == null) {
                try {
                    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                } catch (Exception e) {
                }
            }
            // register listener
            Sensor accelSensor = null;
            if (sensorManager != null) {
                accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }

            if (accelSensor != null) {
                sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_GAME);
            }
            // Set even when no sensor service or accelerometer was found, so later addListener
            // calls do not retry registration until removeListener has emptied the list.
            listening = true;
        }
    }

    private void unregisterSensor() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        listening = false;
    }

    private void notifyShake() {
        if (!listeners.isEmpty()) {
            if (vibrator == null) {
                try {
                    vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (vibrator != null) {
                // With repeat index -1 the pattern plays once: wait 100 ms, vibrate 300 ms, wait
                // 100 ms, vibrate 300 ms.
                vibrator.vibrate(new long[]{100L, 300L, 100L, 300L}, -1);
            }
            synchronized (listeners) {
                // A copy, so a listener may remove itself while it is told.
                for (ShakeListener listener : new ArrayList<>(listeners)) {
                    listener.onShake();
                }
            }
        }
    }

    public void addListener(ShakeListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
                if (!isListening()) {
                    registerSensor();
                }
            }
        }
    }

    public boolean isListening() {
        return listening;
    }

    public void removeListener(ShakeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
            if (listeners.isEmpty()) {
                unregisterSensor(); //是否停止侦听
            }
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent event) {
        long now = System.currentTimeMillis();
        long updateTime = now - lastUpdateTime;
        // Samples closer than 70 ms to the last processed one are dropped without updating the
        // stored axes.
        if (updateTime >= 70L) {
            lastUpdateTime = now;
            float newX = event.values[0];
            float newY = event.values[1];
            float newZ = event.values[2];
            float deltaX = newX - lastX;
            float deltaY = newY - lastY;
            float deltaZ = newZ - lastZ;
            lastX = newX;
            lastY = newY;
            lastZ = newZ;
            // Speed is the length of the change in the acceleration vector per millisecond, times
            // 10000. E.g. a change of length 21 over 70 ms gives 21 / 70 * 10000 = 3000, just
            // enough for a shake; the same change over 140 ms gives 1500. On the first sample
            // lastUpdateTime is 0, so the huge interval keeps speed near zero and the sample only
            // seeds lastX, lastY and lastZ.
            double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / updateTime * 10000.0;
            if (speed >= 3000.0) {
                notifyShake();
            }
        }
    }

    public static interface ShakeListener {
        public abstract void onShake();
    }
}
