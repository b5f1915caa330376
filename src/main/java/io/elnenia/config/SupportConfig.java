/*
 * Groups shared constants as interface fields, which Java makes implicitly public, static and
 * final.
 */
package io.elnenia.config;

import android.hardware.Sensor;

public interface SupportConfig {
    Integer[] retryLimits = {10,4,2,9};
    String[] supportEmails = {"support@helpdesk.example"};
    /**
     * Holds Android sensor type codes, not Sensor instances.
     */
    int[] sensorTypes = {Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_AMBIENT_TEMPERATURE};
}
