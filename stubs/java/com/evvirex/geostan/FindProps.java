/*
 * Stand-in for the native address engine's class FindProps: the options of one find, keyed by
 * property number (see the list at the top of GeoStan).
 */
package com.evvirex.geostan;

public class FindProps extends Props {

    /** Back to the defaults, which here means no option set. */
    public void reset() {
        values.clear();
    }
}
