/*
 * Plain holder for one sensor sample: three axis values, three orientation angles, event age,
 * accuracy and timestamp, all doubles with value-based equality.
 */
package io.elnenia;

public class SensorReading {
    public double xAxis;
    public double yAxis;
    public double zAxis;
    public double pitch;
    public double roll;
    public double yaw;
    public double eventAge;
    public double accuracy;
    public double timestamp;

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SensorReading) {
            SensorReading other = (SensorReading) obj;
            // Compares all nine fields with ==, so any NaN field makes two readings unequal, while
            // 0.0 and -0.0 count as equal.
            return ((this.xAxis == other.xAxis) &&
                    (this.yAxis == other.yAxis) &&
                    (this.zAxis == other.zAxis) &&
                    (this.pitch == other.pitch) &&
                    (this.roll == other.roll) &&
                    (this.yaw == other.yaw) &&
                    (this.eventAge == other.eventAge) &&
                    (this.accuracy == other.accuracy) &&
                    (this.timestamp == other.timestamp));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // XOR of each field's Double hash. The order does not matter, and two fields holding the
        // same value cancel; for example x = y = 1.0 adds 0.
        return ((Double) xAxis).hashCode() ^
                ((Double) yAxis).hashCode() ^
                ((Double) zAxis).hashCode() ^
                ((Double) pitch).hashCode() ^
                ((Double) roll).hashCode() ^
                ((Double) yaw).hashCode() ^
                ((Double) eventAge).hashCode() ^
                ((Double) accuracy).hashCode() ^
                ((Double) timestamp).hashCode();
    }
}
