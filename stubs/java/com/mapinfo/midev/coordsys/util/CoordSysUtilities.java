package com.mapinfo.midev.coordsys.util;

import com.mapinfo.midev.coordsys.CoordSys;

/**
 * Stand-in for the coordinate library's helpers: the SRS name of a coordinate system.
 */
public final class CoordSysUtilities {

    private CoordSysUtilities() {
    }

    public static String getSRSName(CoordSys coordSys) {
        return coordSys.getName();
    }
}
