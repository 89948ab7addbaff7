package com.mapinfo.midev.coordsys;

import java.io.Serializable;
import java.util.Locale;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;

/**
 * Stand-in for the coordinate library's coordinate system: one named {@code epsg:NNNN}, whose definition comes
 * from proj4j.
 */
public class CoordSys implements Serializable {

    private static final CRSFactory CRS_FACTORY = new CRSFactory();

    private final String name;
    private transient CoordinateReferenceSystem crs;

    /**
     * @throws RuntimeException when proj4j knows no such coordinate system
     */
    public CoordSys(String name) {
        this.name = name.trim().toLowerCase(Locale.ROOT);
        getCrs();
    }

    public String getName() {
        return name;
    }

    public CoordinateReferenceSystem getCrs() {
        if (crs == null) {
            crs = CRS_FACTORY.createFromName(name.toUpperCase(Locale.ROOT));
        }
        return crs;
    }

    /**
     * @return true when both name the same coordinate system
     */
    public boolean equivalent(CoordSys other) {
        return other != null && name.equals(other.name);
    }

    @Override
    public String toString() {
        return name;
    }
}
