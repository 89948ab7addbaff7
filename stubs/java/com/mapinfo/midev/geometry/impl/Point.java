package com.mapinfo.midev.geometry.impl;

import com.mapinfo.midev.coordsys.CoordSys;
import com.mapinfo.midev.coordsys.transform.CoordTransform;
import com.mapinfo.midev.geometry.DirectPosition;
import com.mapinfo.midev.geometry.IPoint;
import com.mapinfo.midev.geometry.SpatialInfo;

/**
 * Stand-in for the coordinate library's point: a position in a coordinate system.
 */
public class Point implements IPoint {

    private final SpatialInfo spatialInfo;
    private final DirectPosition position;

    public Point(SpatialInfo spatialInfo, DirectPosition position) {
        this.spatialInfo = spatialInfo;
        this.position = position;
    }

    @Override
    public double getX() {
        return position.getX();
    }

    @Override
    public double getY() {
        return position.getY();
    }

    @Override
    public DirectPosition getDirectPosition() {
        return position;
    }

    @Override
    public SpatialInfo getSpatialInfo() {
        return spatialInfo;
    }

    @Override
    public CoordSys getCoordSys() {
        return spatialInfo.getCoordSys();
    }

    @Override
    public IPoint getCopy(CoordSys coordSys) {
        DirectPosition target = new DirectPosition();
        new CoordTransform(getCoordSys(), coordSys).transform(position, target);
        return new Point(new SpatialInfo(coordSys), target);
    }
}
