/*
 * Stand-in for the native address engine's class GeoStanBase: the field-name table and the
 * data-type names shared by every handle.
 */
package com.evvirex.geostan;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class GeoStanBase {

    /** Names of the output fields the callers look up, with their field numbers. */
    public static final Map<String, Short> FIELD_IDS;

    static {
        Map<String, Short> ids = new LinkedHashMap<>();
        ids.put("LOC_CODE", (short) 14);
        ids.put("MATCH_CODE", (short) 17);
        ids.put("LAT", (short) 11);
        ids.put("LON", (short) 15);
        ids.put("UNIT_TYPE", (short) 30);
        ids.put("LOUNIT", (short) 37);
        ids.put("HIUNIT", (short) 36);
        ids.put("STREET_SIDE", (short) 39);
        ids.put("RANGE_PARITY", (short) 41);
        ids.put("NEAREST_DIST", (short) 544);
        ids.put("PB_KEY", (short) 595);
        ids.put("TYPE", (short) 27);
        ids.put("DATATYPE", (short) 540);
        ids.put("MATCH_SCORE", (short) 38);
        FIELD_IDS = Collections.unmodifiableMap(ids);
    }

    public static class DataSetStatus {

        /** Name of a dictionary data-type number: 1 street range, 2 address point, 10 custom. */
        public static String getDataTypeName(short dataType) {
            switch (dataType) {
                case 1:
                    return "STREET RANGE";
                case 2:
                    return "ADDRESS POINT";
                case 10:
                    return "CUSTOM";
                default:
                    return "UNKNOWN";
            }
        }
    }
}
