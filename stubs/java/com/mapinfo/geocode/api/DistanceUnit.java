package com.mapinfo.geocode.api;

import com.mapinfo.midev.unit.LinearUnit;

/**
 * Stand-in for the host geocoding API's distance units, each with its linear unit.
 */
public enum DistanceUnit {
    FEET(LinearUnit.FOOT), METERS(LinearUnit.METER), KILOMETERS(LinearUnit.KILOMETER);

    private final LinearUnit linearUnit;

    DistanceUnit(LinearUnit linearUnit) {
        this.linearUnit = linearUnit;
    }

    public LinearUnit getLinearUnit() {
        return linearUnit;
    }
}
