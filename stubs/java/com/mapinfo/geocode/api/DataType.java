package com.mapinfo.geocode.api;

/**
 * Stand-in for the host geocoding API's kinds of dictionary data.
 */
public enum DataType {
    POINT, STREET
}
