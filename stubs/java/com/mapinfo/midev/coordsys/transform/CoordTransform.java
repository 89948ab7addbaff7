package com.mapinfo.midev.coordsys.transform;

import com.mapinfo.midev.coordsys.CoordSys;
import com.mapinfo.midev.geometry.DirectPosition;

import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Stand-in for the coordinate library's transform between two coordinate systems; proj4j does the maths.
 */
public class CoordTransform {

    private final CoordinateTransform transform;

    public CoordTransform(CoordSys source, CoordSys target) {
        transform = new CoordinateTransformFactory().createTransform(source.getCrs(), target.getCrs());
    }

    public void transform(DirectPosition source, DirectPosition target) {
        ProjCoordinate result = transform.transform(new ProjCoordinate(source.getX(), source.getY()), new ProjCoordinate());
        target.setX(result.x);
        target.setY(result.y);
    }
}
