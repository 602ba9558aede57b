/*
 * Starts and stops device sensors for module callbacks, keeping at most one listener per sensor
 * kind in its own field, chosen by integer codes: 0 accelerometer, 1 gyroscope, 2 magnetic field,
 * 3 proximity, 4 orientation, 5 pressure, 6 step counter. startSensor fetches the SensorManager
 * lazily from the runtime context, looks up the default sensor and registers a listener only if
 * that kind has none yet. Each listener turns every event into a JSON object with x, y, z,
 * proximity and status keys and passes it to success(..., false). stopSensor removes one kind and
 * interrupts its callback; stopAll removes every kind and drops the manager.
 */
package com.uzmap.pkg.device;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.uzmap.pkg.uzcore.RuntimeContext;
import com.uzmap.pkg.uzcore.external.JsonBuilder;
import com.uzmap.pkg.uzcore.uzmodule.internal.ModuleCallback;

public class SensorDispatcher {
    private AccelerometerListener accelerometer;
    private GyroscopeListener gyroscope;
    private ProximityListener proximity;
    private MagneticFieldListener magnetic;
    private PressureListener pressure;
    private OrientationListener orientation;
    /**
     * Non-null whenever any listener field is non-null, because listeners are only created after
     * the manager is obtained and stopAll clears the manager together with them; stopSensor relies
     * on this when it unregisters without a null check.
     */
    private SensorManager sensorManager;
    private StepCounterListener stepCounter;

    /**
     * Unregisters every listener and resets all fields, but unlike stopSensor it calls interrupt
     * on no callback. Does nothing when no manager was ever fetched.
     */
    public void stopAll() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(accelerometer);
            sensorManager.unregisterListener(gyroscope);
            sensorManager.unregisterListener(magnetic);
            sensorManager.unregisterListener(proximity);
            sensorManager.unregisterListener(orientation);
            sensorManager.unregisterListener(pressure);
            sensorManager.unregisterListener(stepCounter);
            // Dropping the manager makes the next startSensor fetch it from the runtime context
            // again.
            sensorManager = null;
            accelerometer = null;
            gyroscope = null;
            magnetic = null;
            proximity = null;
            orientation = null;
            pressure = null;
            stepCounter = null;
        }
    }

    /**
     * Unregisters the listener for one sensor code, clears its field, then interrupts the callback
     * it was started with. An unknown code or a kind that is not running changes nothing and
     * interrupts nothing.
     */
    public void stopSensor(int sensorType) {
        ModuleCallback callback = null;
        switch (sensorType) {
            default:
                return;

            case 0:
                if (accelerometer != null) {
                    sensorManager.unregisterListener(accelerometer);
                    callback = accelerometer.getCallback();
                    accelerometer = null;
                }
                break;

            case 1:
                if (gyroscope != null) {
                    sensorManager.unregisterListener(gyroscope);
                    callback = gyroscope.getCallback();
                    gyroscope = null;
                }
                break;

            case 3:
                if (proximity != null) {
                    sensorManager.unregisterListener(proximity);
                    callback = proximity.getCallback();
                    proximity = null;
                }
                break;

            case 2:
                if (magnetic != null) {
                    sensorManager.unregisterListener(magnetic);
                    callback = magnetic.getCallback();
                    magnetic = null;
                }
                break;

            case 4:
                if (orientation != null) {
                    sensorManager.unregisterListener(orientation);
                    callback = orientation.getCallback();
                    orientation = null;
                }
                break;

            case 5:
                if (pressure != null) {
                    sensorManager.unregisterListener(pressure);
                    callback = pressure.getCallback();
                    pressure = null;
                }
                break;

            case 6:
                if (stepCounter != null) {
                    sensorManager.unregisterListener(stepCounter);
                    callback = stepCounter.getCallback();
                    stepCounter = null;
                }
                break;
        }
        // The interrupt runs after the field is cleared, so a second stopSensor for the same code
        // finds no listener and does not interrupt again.
        if (callback != null)
            callback.interrupt();
    }

    /**
     * Returns true when the requested sensor is running after the call, including when it already
     * was; in that case the new callback and delay are ignored and the first caller's callback
     * keeps receiving events. Returns false for an unknown code, a missing sensor service or a
     * device without the needed default sensor.
     */
    public boolean startSensor(int sensorType, int delay, ModuleCallback callback) {
        boolean started = true;
        // Negative delays become 1 before they reach registerListener; any other value is passed
        // through unchanged, e.g. 3 stays 3.
        if (delay < 0)
            delay = 1;
        // "sensor" is the sensor service name; the manager is fetched once and reused until
        // stopAll.
        if (sensorManager == null)
            sensorManager = ((SensorManager) RuntimeContext.getInstance().getContext().getSystemService("sensor"));
        if (sensorManager == null) {
            started = false;
        } else {
            switch (sensorType) {
                default:
                    return false;

                case 0:
                    Sensor accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    if (accelSensor == null)
                        return false;
                    // The field doubles as the running flag: non-null means this kind is already
                    // registered, so nothing is registered twice.
                    if (accelerometer == null) {
                        accelerometer = new AccelerometerListener(callback);
                        sensorManager.registerListener(accelerometer, accelSensor, delay);
                    }
                    break;

                case 1:
                    Sensor gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                    if (gyroSensor == null)
                        return false;
                    if (gyroscope == null) {
                        gyroscope = new GyroscopeListener(callback);

                        sensorManager.registerListener(gyroscope, gyroSensor, delay);
                    }
                    break;

                case 3:
                    Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                    if (proximitySensor == null)
                        return false;
                    if (proximity == null) {
                        proximity = new ProximityListener(callback);
                        sensorManager.registerListener(proximity, proximitySensor, delay);
                    }
                    break;

                case 2:
                    Sensor magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                    if (magneticSensor == null)
                        return false;
                    if (magnetic == null) {
                        magnetic = new MagneticFieldListener(callback);
                        sensorManager.registerListener(magnetic, magneticSensor, delay);
                    }
                    break;

                // Orientation needs both the accelerometer and the magnetic field sensor; if
                // either is absent nothing is registered and false is returned.
                case 4:
                    Sensor orientationAccelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    if (orientationAccelSensor == null)
                        return false;
                    Sensor orientationMagneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                    if (orientationMagneticSensor == null)
                        return false;
                    if (orientation == null) {
                        orientation = new OrientationListener(callback);
                        // One listener object is registered for both sensors, so its
                        // onSensorChanged tells their events apart by sensor type.
                        sensorManager.registerListener(orientation, orientationAccelSensor, delay);
                        sensorManager.registerListener(orientation, orientationMagneticSensor, delay);
                    }
                    break;

                case 5:
                    Sensor pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
                    if (pressureSensor == null)
                        return false;
                    if (pressure == null) {
                        pressure = new PressureListener(callback);
                        // Pressure and step counter use SENSOR_DELAY_NORMAL and ignore the delay
                        // argument.
                        sensorManager.registerListener(pressure, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
                    }
                    break;

                case 6:
                    Sensor stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
                    if (stepSensor == null)
                        return false;
                    if (stepCounter == null) {
                        stepCounter = new StepCounterListener(callback);
                        sensorManager.registerListener(stepCounter, stepSensor, SensorManager.SENSOR_DELAY_NORMAL);
                    }
                    break;
            }
        }
        return started;
    }

    /**
     * Reports acceleration with every axis sign-flipped; e.g. raw values (0.5, -9.8, 1.2) are sent
     * as x=-0.5, y=9.8, z=-1.2.
     */
    private class AccelerometerListener implements SensorEventListener {
        private ModuleCallback callback;

        public AccelerometerListener(ModuleCallback callback) {
            this.callback = callback;
        }

        public ModuleCallback getCallback() {
            return callback;
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            float x = -1.0F * event.values[0];
            float y = -1.0F * event.values[1];
            float z = -1.0F * event.values[2];
            JsonBuilder result = new JsonBuilder();
            result.put("x", x);
            result.put("y", y);
            result.put("z", z);
            result.put("proximity", false);
            result.put("status", true);
            callback.success(result.build(), false);
        }
    }

    /**
     * Same sign flip as the accelerometer listener, applied to the three angular rates.
     */
    private class GyroscopeListener implements SensorEventListener {
        private ModuleCallback callback;

        public GyroscopeListener(ModuleCallback callback) {
            this.callback = callback;
        }

        public ModuleCallback getCallback() {
            return callback;
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            float x = -1.0F * event.values[0];
            float y = -1.0F * event.values[1];
            float z = -1.0F * event.values[2];
            JsonBuilder result = new JsonBuilder();
            result.put("x", x);
            result.put("y", y);
            result.put("z", z);
            result.put("proximity", false);
            result.put("status", true);
            this.callback.success(result.build(), false);
        }
    }

    /**
     * Passes the three field values through unchanged, unlike the accelerometer and gyroscope
     * listeners, which negate them.
     */
    private class MagneticFieldListener implements SensorEventListener {
        private ModuleCallback callback;

        public MagneticFieldListener(ModuleCallback callback) {
            this.callback = callback;
        }

        public ModuleCallback getCallback() {
            return callback;
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            JsonBuilder result = new JsonBuilder();
            result.put("x", x);
            result.put("y", y);
            result.put("z", z);
            result.put("proximity", false);
            result.put("status", true);
            this.callback.success(result.build(), false);
        }
    }

    /**
     * Combines the latest accelerometer and magnetic field readings into device angles; whichever
     * sensor fires, the last stored values of the other one are reused, and both arrays start as
     * zeros.
     */
    private class OrientationListener implements SensorEventListener {
        private float[] accelValues = new float[3];

        private ModuleCallback callback;
        private float[] magneticValues = new float[3];

        private float[] orientationAngles = new float[3];

        private float[] rotationMatrix = new float[9];

        public OrientationListener(ModuleCallback callback) {
            this.callback = callback;
        }

        public ModuleCallback getCallback() {
            return callback;
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                accelValues = event.values;
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
                magneticValues = event.values;
            // The inclination matrix is not needed, hence null; getOrientation then writes
            // azimuth, pitch and roll in radians into orientationAngles.
            SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magneticValues);
            SensorManager.getOrientation(rotationMatrix, orientationAngles);
            // Only the azimuth is converted to degrees; pitch and roll stay in radians. E.g.
            // angles (0.5, 0.1, -0.2) rad are sent as x=-28.65, y=-0.1, z=0.2.
            orientationAngles[0] = (float) Math.toDegrees(orientationAngles[0]);
            float x = -1.0F * orientationAngles[0];
            final float y = -1.0F * orientationAngles[1];
            float z = -1.0F * orientationAngles[2];

            JsonBuilder result = new JsonBuilder();
            result.put("x", x);
            result.put("y", y);
            result.put("z", z);
            result.put("proximity", false);
            result.put("status", true);
            callback.success(result.build(), false);
        }
    }

    private class PressureListener implements SensorEventListener {
        private ModuleCallback callback;

        public PressureListener(ModuleCallback callback) {
            this.callback = callback;
        }

        public ModuleCallback getCallback() {
            return callback;
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            // A barometer event carries one value; y and z are 0.
            float x = event.values[0];
            float y = 0;
            float z = 0;

            JsonBuilder result = new JsonBuilder();
            result.put("x", x);
            result.put("y", y);
            result.put("z", z);
            result.put("proximity", false);
            result.put("status", true);
            this.callback.success(result.build(), false);
        }
    }

    private class ProximityListener implements SensorEventListener {
        private ModuleCallback callback;

        public ProximityListener(ModuleCallback callback) {
            this.callback = callback;
        }

        public ModuleCallback getCallback() {
            return callback;
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /**
         * Reports only the proximity flag, with x, y and z fixed at 0. A reading below 1.0 counts
         * as near: 0.0 gives proximity=true, 5.0 gives false.
         */
        public void onSensorChanged(SensorEvent event) {
            boolean near = true;
            if (event.values[0] >= 1.0F)
                near = false;

            JsonBuilder result = new JsonBuilder();
            result.put("x", 0);
            result.put("y", 0);
            result.put("z", 0);
            result.put("proximity", near);
            result.put("status", true);
            this.callback.success(result.build(), false);
        }
    }

    /**
     * startSensor registers this only on the step counter sensor, whose single value is a running
     * step total.
     */
    class StepCounterListener implements SensorEventListener {
        float stepCount;
        private float lastTotalSteps;
        private ModuleCallback callback;

        public StepCounterListener(ModuleCallback callback) {
            this.callback = callback;
        }

        private void setLastTotal(float total) {
            lastTotalSteps = total;
        }

        public ModuleCallback getCallback() {
            return callback;
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER)
                setLastTotal(event.values[0]);
            if ((event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) && (event.values[0] == 1.0D)) {
                stepCount += 1.0F;
            }
            JsonBuilder result = new JsonBuilder();
            // x carries the raw first value of the event, not stepCount or lastTotalSteps.
            result.put("x", event.values[0]);
            // Step events carry one value; y and z are 0.
            result.put("y", 0.0F);
            result.put("z", 0.0F);
            result.put("proximity", false);
            result.put("status", true);
            callback.success(result.build(), false);
        }
    }
}
