package com.mapinfo.geocode.api;

/**
 * Stand-in for the host geocoding API's house number parity of a range.
 */
public enum OddEvenIndicator {
    ODD, EVEN, BOTH, UNKNOWN
}
