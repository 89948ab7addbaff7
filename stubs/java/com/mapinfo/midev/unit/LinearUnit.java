package com.mapinfo.midev.unit;

/**
 * Stand-in for the coordinate library's linear units, each with its length in meters.
 */
public enum LinearUnit {
    FOOT(0.3048), METER(1.0), KILOMETER(1000.0);

    private final double meters;

    LinearUnit(double meters) {
        this.meters = meters;
    }

    public double getMeters() {
        return meters;
    }
}
