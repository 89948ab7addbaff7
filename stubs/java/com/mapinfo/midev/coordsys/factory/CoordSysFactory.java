package com.mapinfo.midev.coordsys.factory;

import com.mapinfo.midev.coordsys.CoordSys;

/**
 * Stand-in for the coordinate library's factory of coordinate systems by name, such as {@code epsg:3857}.
 */
public class CoordSysFactory {

    private static final CoordSysFactory DEFAULT = new CoordSysFactory();

    public static CoordSysFactory getDefaultCoordSysFactory() {
        return DEFAULT;
    }

    public CoordSys getCoordSys(String name) {
        return new CoordSys(name);
    }
}
