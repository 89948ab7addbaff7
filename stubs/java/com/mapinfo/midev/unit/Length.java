package com.mapinfo.midev.unit;

/**
 * Stand-in for the coordinate library's length: a value in a linear unit, readable in any other.
 */
public class Length {

    private final double value;
    private final LinearUnit unit;

    public Length(double value, LinearUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    public double getValue(LinearUnit target) {
        return value * unit.getMeters() / target.getMeters();
    }
}
