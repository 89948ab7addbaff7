package com.mapinfo.geocode;

/**
 * Stand-in for the host geocoding API's well-known custom field keys; this module names none of them.
 */
public enum AdditionalFieldKeys {
}
