package com.mapinfo.midev.geometry;

import com.mapinfo.midev.coordsys.CoordSys;

import java.io.Serializable;

/**
 * Stand-in for the coordinate library's point.
 */
public interface IPoint extends Serializable {

    double getX();

    double getY();

    DirectPosition getDirectPosition();

    SpatialInfo getSpatialInfo();

    CoordSys getCoordSys();

    /**
     * @return a copy of this point in the given coordinate system
     */
    IPoint getCopy(CoordSys coordSys);
}
