package com.mapinfo.geocode.api;

/**
 * Stand-in for the host geocoding API's USA match modes.
 */
public enum USAMatchMode implements MatchMode {
    RELAXED, EXACT, STANDARD, CASS, INTERACTIVE, CUSTOM
}
