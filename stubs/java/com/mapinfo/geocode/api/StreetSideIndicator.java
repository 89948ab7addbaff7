package com.mapinfo.geocode.api;

/**
 * Stand-in for the host geocoding API's side of the street of a range.
 */
public enum StreetSideIndicator {
    LEFT, RIGHT, BOTH, UNKNOWN
}
