package com.mapinfo.midev.geometry;

import com.mapinfo.midev.coordsys.CoordSys;

import java.io.Serializable;

/**
 * Stand-in for the coordinate library's spatial information of a geometry: its coordinate system.
 */
public class SpatialInfo implements Serializable {

    private final CoordSys coordSys;

    public SpatialInfo(CoordSys coordSys) {
        this.coordSys = coordSys;
    }

    public CoordSys getCoordSys() {
        return coordSys;
    }
}
