package com.mapinfo.geocode.api;

/**
 * Stand-in for the host geocoding API's match mode when none was chosen.
 */
public enum DefaultMatchMode implements MatchMode {
    UNSPECIFIED
}
