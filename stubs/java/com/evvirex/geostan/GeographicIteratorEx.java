/*
 * Stand-in for the native address engine's class GeographicIteratorEx: walks the centroids found
 * by GeoStan.createGeographicIteratorEx; next() gives GeographicQueryEx objects.
 */
package com.evvirex.geostan;

import java.util.Iterator;
import java.util.List;

public class GeographicIteratorEx {

    private final Iterator<GeographicQueryEx> results;

    GeographicIteratorEx(List<GeographicQueryEx> results) {
        this.results = results.iterator();
    }

    public boolean hasNext() {
        return results.hasNext();
    }

    public Object next() {
        return results.next();
    }
}
