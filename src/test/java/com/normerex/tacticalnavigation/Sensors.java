package com.normerex.tacticalnavigation;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.shadows.SensorEventBuilder;

/**
 * Test helper for the compass sensors.
 */
public final class Sensors {

    private static final float[] FLAT = {0f, 0f, 9.81f};

    private Sensors() {
    }

    /**
     * The device lying flat (gravity 9.81 along z) in the given magnetic field: the given number
     * of readings of each sensor in turn, to all listeners of the manager.
     */
    public static void flat(SensorManager manager, Sensor accelerometer, Sensor magnetometer, float[] field, int times) {
        readings(manager, accelerometer, magnetometer, FLAT, field, SensorManager.SENSOR_STATUS_UNRELIABLE, times);
    }

    /** The same, with the magnetometer reporting the given accuracy. */
    public static void flat(SensorManager manager, Sensor accelerometer, Sensor magnetometer, float[] field,
                            int accuracy, int times) {
        readings(manager, accelerometer, magnetometer, FLAT, field, accuracy, times);
    }

    /** The device held so that it feels the given gravity, in the given field. */
    public static void readings(SensorManager manager, Sensor accelerometer, Sensor magnetometer, float[] gravity,
                                float[] field, int times) {
        readings(manager, accelerometer, magnetometer, gravity, field, SensorManager.SENSOR_STATUS_UNRELIABLE, times);
    }

    private static void readings(SensorManager manager, Sensor accelerometer, Sensor magnetometer, float[] gravity,
                                 float[] field, int accuracy, int times) {
        for (int i = 0; i < times; i++) {
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(gravity).build());
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(magnetometer).setValues(field).setAccuracy(accuracy).build());
        }
    }

    /** One reading of the sensor, to that sensor's listeners. */
    public static void send(SensorManager manager, Sensor sensor, float... values) {
        shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
    }
}
