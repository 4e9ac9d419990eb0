/*
 * Combines the latest accelerometer and magnetometer readings into a heading. Between start and
 * stop, each reading is copied into its own buffer. Once both buffers have been filled at least
 * once, every further reading from either sensor rebuilds the rotation matrix and passes the
 * azimuth to the listener, if one is set.
 */
package com.garlelor.praytimes.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reads the accelerometer and the magnetic field sensor and reports the device heading (azimuth)
 * in degrees from north, 0..360, to its listener.
 */
public class Compass implements SensorEventListener {

    public interface CompassListener {
        void onNewAzimuth(float azimuth);
    }

    private CompassListener listener;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;

    private float[] gravity = new float[3];
    private float[] geomagnetic = new float[3];
    private boolean gravitySet = false;
    private boolean geomagneticSet = false;
    private float[] rotation = new float[9];
    private float[] orientation = new float[3];

    public Compass(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void setListener(CompassListener l) {
        listener = l;
    }

    public void start() {
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, gravity, 0, 3);
            gravitySet = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetic, 0, 3);
            geomagneticSet = true;
        }
        // getRotationMatrix returns false when the two readings can't give an orientation, and
        // then no heading is reported for this event.
        if (gravitySet && geomagneticSet
                && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            SensorManager.getOrientation(rotation, orientation);
            // getOrientation gives the azimuth in radians from -pi to pi. Adding 360 before the
            // modulo folds it into 0..360, so -90 becomes 270 and 90 stays 90.
            float azimuth = (float) (Math.toDegrees(orientation[0]) + 360) % 360;
            if (listener != null)
                listener.onNewAzimuth(azimuth);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
