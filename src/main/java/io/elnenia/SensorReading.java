package io.elnenia;

/**
 * One sensor sample with all values as doubles. Fields are public and mutable, so an instance used
 * as a map or set key must not change while stored.
 */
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
            SensorReading temp = (SensorReading) obj;
            return ((this.xAxis == temp.xAxis) &&
                    (this.yAxis == temp.yAxis) &&
                    (this.zAxis == temp.zAxis) &&
                    (this.pitch == temp.pitch) &&
                    (this.roll == temp.roll) &&
                    (this.yaw == temp.yaw) &&
                    (this.eventAge == temp.eventAge) &&
                    (this.accuracy == temp.accuracy) &&
                    (this.timestamp == temp.timestamp));
        }
        return false;
    }

    @Override
    public int hashCode() {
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
