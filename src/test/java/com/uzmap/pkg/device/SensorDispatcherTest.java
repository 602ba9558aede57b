/*
 * Tests SensorDispatcher against Robolectric's shadow SensorManager: sensors are added to the
 * shadow, readings are pushed to registered listeners, and each reading reaches the ModuleCallback
 * started for that dispatcher type. Callback flattens each JSON result into
 * "x,y,z,proximity,status" text, so the assertions compare strings. The tests check the values for
 * each of types 0 to 6, that stopping a type interrupts only that callback and unregisters it, and
 * that a type with no sensor or out of range is refused.
 */
package com.uzmap.pkg.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.uzmap.pkg.uzcore.RuntimeContext;
import com.uzmap.pkg.uzcore.uzmodule.internal.ModuleCallback;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorDispatcherTest {

    /**
     * Records each result as text and whether interrupt was called.
     */
    static class Callback implements ModuleCallback {
        final List<String> results = new ArrayList<String>();
        boolean interrupted;

        @Override
        public void success(JSONObject ret, boolean delete) {
            // optString returns "" for a missing key and the value's own text otherwise, so an int
            // 0 prints as "0" and a double as "0.0".
            results.add(ret.optString("x") + "," + ret.optString("y") + "," + ret.optString("z") + ","
                    + ret.optBoolean("proximity") + "," + ret.optBoolean("status"));
        }

        @Override
        public void interrupt() {
            interrupted = true;
        }
    }

    private ShadowSensorManager sensors;
    private final SensorDispatcher dispatcher = new SensorDispatcher();

    @Before
    public void setUp() {
        RuntimeContext.getInstance().setContext(RuntimeEnvironment.getApplication());
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    private Sensor add(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    private void send(Sensor sensor, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
    }

    @Test
    public void deliversReadingsOfEachType() {
        // All six hardware types are added so each of the seven dispatcher types can start.
        Sensor accel = add(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = add(Sensor.TYPE_MAGNETIC_FIELD);
        int[] types = {Sensor.TYPE_GYROSCOPE, Sensor.TYPE_PROXIMITY, Sensor.TYPE_PRESSURE, Sensor.TYPE_STEP_COUNTER};
        Sensor[] others = new Sensor[types.length];
        for (int i = 0; i < types.length; i++) {
            others[i] = add(types[i]);
        }
        Callback[] callbacks = new Callback[7];
        for (int type = 0; type < 7; type++) {
            callbacks[type] = new Callback();
            // The second argument is -5 here, and startSensor still accepts it.
            assertTrue(dispatcher.startSensor(type, -5, callbacks[type]));
        }
        send(accel, 1, 2, 3);
        send(magnetic, 0, 30, 0);
        send(others[0], 4, 5, 6);
        send(others[1], 0.5f, 0, 0);
        send(others[2], 1000);
        send(others[3], 12);
        // Accelerometer 1,2,3 arrives as -1.0,-2.0,-3.0 with status true; type 1 gets the
        // gyroscope's 4,5,6 negated the same way.
        assertEquals("[-1.0,-2.0,-3.0,false,true]", callbacks[0].results.toString());
        assertEquals("[-4.0,-5.0,-6.0,false,true]", callbacks[1].results.toString());
        // The magnetic field values pass through unchanged.
        assertEquals("[0.0,30.0,0.0,false,true]", callbacks[2].results.toString());
        // A proximity reading of 0.5 gives proximity true, with x, y and z as int 0.
        assertEquals("[0,0,0,true,true]", callbacks[3].results.toString());
        // Type 4 gets two results from these six readings; only their count is checked.
        assertEquals(2, callbacks[4].results.size());
        // Pressure and step count go to x alone, with y and z 0.0.
        assertEquals("[1000.0,0.0,0.0,false,true]", callbacks[5].results.toString());
        assertEquals("[12.0,0.0,0.0,false,true]", callbacks[6].results.toString());

        // Stopping type 0 interrupts its callback and unregisters its listener, so a later
        // accelerometer reading adds nothing.
        dispatcher.stopSensor(0);
        assertTrue(callbacks[0].interrupted);
        send(accel, 1, 1, 1);
        assertEquals(1, callbacks[0].results.size());
        // stopAll unregisters every listener but does not call interrupt on the callbacks.
        dispatcher.stopAll();
        assertFalse(callbacks[1].interrupted);
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void missingSensorIsRefused() {
        Callback callback = new Callback();
        // With no sensors added, type 1 is refused; type 9 is outside 0 to 6 and is refused too.
        assertFalse(dispatcher.startSensor(1, 3, callback));
        assertFalse(dispatcher.startSensor(9, 3, callback));
        // Stopping a type that never started leaves the callback uninterrupted.
        dispatcher.stopSensor(1);
        assertFalse(callback.interrupted);
    }
}
