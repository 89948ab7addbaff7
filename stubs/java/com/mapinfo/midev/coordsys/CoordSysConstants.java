package com.mapinfo.midev.coordsys;

/**
 * Stand-in for the coordinate library's well-known coordinate systems.
 */
public final class CoordSysConstants {

    public static final CoordSys longLatWGS84 = new CoordSys("epsg:4326");
    public static final CoordSys longLatNAD83 = new CoordSys("epsg:4269");

    private CoordSysConstants() {
    }
}
