package com.mapinfo.geocode.api;

/**
 * Stand-in for the host geocoding API's kinds of forward geocode.
 */
public enum GeocodeType {
    ADDRESS, POSTAL, GEOGRAPHIC
}
