package com.mapinfo.geocode.api;

import java.util.Map;

/**
 * Stand-in for the host geocoding API's conversion of a result into plain maps and lists.
 */
public interface GeoSerialize {

    Map<String, Object> convertToMap();
}
