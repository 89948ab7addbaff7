package com.mapinfo.geocode;

/**
 * Stand-in for the host geocoding API's fault codes: the ones this module raises.
 */
public enum ExceptionCode {
    INVALID_CONFIGURATION,
    INVALID_CLIENT_INPUT,
    REQUIRED_PARAMETER_MISSING,
    GEOSTAN_FATAL_EXCEPTION,
    MAPMARKER_FATAL_EXCEPTION
}
