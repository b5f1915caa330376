/*
 * Listens to four sensors and records rotated motion data to the service's recorder. Gravity and
 * magnetic events rebuild a shared rotation matrix through updateOrientation. Linear acceleration
 * and gyroscope vectors are multiplied by that matrix and written as CSV lines, so both vectors
 * are dropped until a gravity reading and a magnetic reading have produced a matrix. checkSensors
 * shows an exit dialog for the first missing required sensor. startListening and stopListening
 * register and release all listeners. The orientation arrays and sensorDelayMs are static, so
 * every instance shares them.
 */
package io.elnenia.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import io.elnenia.R;
import io.elnenia.SensorReading;
import io.elnenia.config.SupportConfig;

public class MotionSensorListener implements SensorEventListener, SupportConfig   {


    //fields
    private static Integer sensorDelayMs;

    private long lastAccelTime = 0;

    private long lastGyroTime = 0;

    private SensorManager sensorManager;
    private SensorReading sensorData;

    /**
     * The latest raw gravity and magnetic arrays and the last good row-major 3x3 matrix; all
     * instances share them.
     */
    private static float[] magneticValues;
    private static float[] gravityValues;
    private static float[] rotationMatrix;
    public Context context;

    //construct
    public MotionSensorListener(Context context) {
        this.context = context;
        sensorDelayMs = 100;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.sensorData = new SensorReading();

    }


    //method


    // @return sensorDelayMs
    public static Integer getSensorDelay() {
        return sensorDelayMs;
    }


    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float[] values = sensorEvent.values;

        Sensor sensor = sensorEvent.sensor;
        long currentTime = System.currentTimeMillis();

        // Age of the event in ms from its nanosecond timestamp; for example an event 25,000,000 ns
        // old gives 25.
        long eventAgeMs = (System.nanoTime() - sensorEvent.timestamp) / 1000000L;

        switch (sensor.getType()) {
            case Sensor.TYPE_LINEAR_ACCELERATION:

                // Each row multiplies the device-frame vector by the getRotationMatrix output,
                // which gives the vector in the world frame of east, north and up.
                if (rotationMatrix != null) {
                    float[] deviceRelativeAcceleration = new float[3];

                    deviceRelativeAcceleration[0] = values[0] * rotationMatrix[0] +
                            values[1] * rotationMatrix[1] +
                            values[2] * rotationMatrix[2];

                    deviceRelativeAcceleration[1] = values[0] * rotationMatrix[3] +
                            values[1] * rotationMatrix[4] +
                            values[2] * rotationMatrix[5];

                    deviceRelativeAcceleration[2] = values[0] * rotationMatrix[6] +
                            values[1] * rotationMatrix[7] +
                            values[2] * rotationMatrix[8];
                    sensorData.xAxis = deviceRelativeAcceleration[0];
                    sensorData.yAxis = deviceRelativeAcceleration[1];
                    sensorData.zAxis = deviceRelativeAcceleration[2];
                    // CSV columns are wall-clock ms, event age, event accuracy and the rotated x,
                    // y, z. Then come sensorData.accuracy, eventAge and timestamp, which
                    // updateOrientation filled with pitch, roll and azimuth.
                    if (((KarzService) context).getRecorder() != null) {
                        ((KarzService) context).getRecorder().writeSample(Sensor.TYPE_LINEAR_ACCELERATION, currentTime + "," + eventAgeMs + "," + sensorEvent.accuracy + "," + sensorData.xAxis + "," + sensorData.yAxis + "," + sensorData.zAxis + "," + sensorData.accuracy + "," + sensorData.eventAge + "," + sensorData.timestamp + "\n");
                        // Updated only when a recorder exists, so it marks the last written
                        // sample, not the last event received.
                        lastAccelTime = System.currentTimeMillis();
                    }
                }


                break;

            case Sensor.TYPE_GRAVITY:
                gravityValues = values;
                updateOrientation();
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:

                magneticValues = values;
                updateOrientation();
                break;
            case Sensor.TYPE_GYROSCOPE:
                if (rotationMatrix != null) {
                    float[] deviceRelativeGyrscope = new float[3];

                    deviceRelativeGyrscope[0] = values[0] * rotationMatrix[0] +
                            values[1] * rotationMatrix[1] +
                            values[2] * rotationMatrix[2];

                    deviceRelativeGyrscope[1] = values[0] * rotationMatrix[3] +
                            values[1] * rotationMatrix[4] +
                            values[2] * rotationMatrix[5];

                    deviceRelativeGyrscope[2] = values[0] * rotationMatrix[6] +
                            values[1] * rotationMatrix[7] +
                            values[2] * rotationMatrix[8];

                    // Rotated angular velocity about the world x, y and z axes, stored under
                    // pitch, roll and yaw.
                    sensorData.pitch = deviceRelativeGyrscope[0];
                    sensorData.roll = deviceRelativeGyrscope[1];
                    sensorData.yaw = deviceRelativeGyrscope[2];
                    if (((KarzService) context).getRecorder() != null) {
                        ((KarzService) context).getRecorder().writeSample(Sensor.TYPE_GYROSCOPE, currentTime + "," + eventAgeMs + "," + sensorEvent.accuracy + "," + sensorData.pitch + "," + sensorData.roll + "," + sensorData.yaw + "\n");

                        lastGyroTime = System.currentTimeMillis();
                    }
                }
                break;
            default:
                KarzUtils.logInfo("Unknown sensor changed!!");
                break;
        }


    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        KarzUtils.logInfo(sensor.getName() + " accuracy changed to " + i);
    }

    private void updateOrientation() {


        if (magneticValues != null && gravityValues !=null) {

            float[] tempRotationMatrix = new float[9];
            // getRotationMatrix returns false when gravity is too weak, for example in free fall;
            // the previous matrix is kept then.
            if (SensorManager.getRotationMatrix(tempRotationMatrix, null, gravityValues, magneticValues)) {
                rotationMatrix = tempRotationMatrix;
            }
        }

        if (rotationMatrix != null) {


            float[] orientation = new float[3];

            SensorManager.getOrientation(rotationMatrix, orientation);

            // Despite their names, these three fields hold azimuth, pitch and roll in radians.
            sensorData.timestamp = orientation[0];   // orientation contains: azimuth, pitch and roll
            sensorData.accuracy = orientation[1];
            sensorData.eventAge = orientation[2];

        }

    }

    public void startListening() {
        // Registers the first four entries of sensorTypes from SupportConfig at the shared period,
        // in microseconds.
        for (int i = 0; i < 4; i++) {


            sensorManager.registerListener(this, sensorManager.getDefaultSensor(sensorTypes[i]), MotionSensorListener.getSensorDelay() * 1000);
        }
    }

    public void stopListening() {
        sensorManager.unregisterListener(this);
    }

    public boolean checkSensors(Context context) {
        boolean allSensorsPresent = true;
        // Emulator builds, whose fingerprint starts with "generic", skip the check. The else-if
        // chain stops at the first missing sensor, in the order gyroscope, linear acceleration,
        // gravity, magnetic field, so at most one dialog appears.
        if (!Build.FINGERPRINT.startsWith("generic")) {
            if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.no_gyro))
                        .setCancelable(false);

                builder.setNeutralButton(context.getString(R.string.exit_choice), new GyroExitListener(this, context));
                AlertDialog alert = builder.create();
                // The dialog cannot be cancelled, and its only button finishes the activity, so
                // the context passed in must be an Activity.
                alert.show();
                KarzUtils.logInfo("No gyro");
                allSensorsPresent = false;
            } else if (sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.no_accelerometer))
                        .setCancelable(false);

                builder.setNeutralButton(context.getString(R.string.exit_choice), new AccelExitListener(this, context));
                AlertDialog alert = builder.create();
                alert.show();
                KarzUtils.logInfo("No ACC");
                allSensorsPresent = false;
            } else if (sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.no_gravity))
                        .setCancelable(false);

                builder.setNeutralButton(context.getString(R.string.exit_choice), new GravityExitListener(this, context));
                AlertDialog alert = builder.create();
                alert.show();
                KarzUtils.logInfo("No Gravity");
                allSensorsPresent = false;
            } else if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.no_magnet))
                        .setCancelable(false);

                builder.setNeutralButton(context.getString(R.string.exit_choice), new MagnetExitListener(this, context));
                AlertDialog alert = builder.create();
                alert.show();
                KarzUtils.logInfo("No Magnetic");
                allSensorsPresent = false;
            }
        }
        return allSensorsPresent;


    }


}
