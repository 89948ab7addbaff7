package com.mapinfo.geocode.api;

/**
 * Stand-in for the host geocoding API's country-independent match modes.
 */
public enum StandardMatchMode implements MatchMode {
    RELAXED, EXACT, STANDARD, CUSTOM
}
