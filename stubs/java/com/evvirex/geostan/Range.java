/*
 * Stand-in for the native address engine's class Range: the fields of one unit range, read by
 * field number (59 place, 30 unit type, 36 high unit, 37 low unit).
 */
package com.evvirex.geostan;

import java.util.HashMap;
import java.util.Map;

public class Range {

    private final Map<Integer, String> data;

    Range(Map<Integer, String> data) {
        this.data = new HashMap<>(data);
    }

    public String getData(int field) throws GeoStanException {
        return data.getOrDefault(field, "");
    }
}
