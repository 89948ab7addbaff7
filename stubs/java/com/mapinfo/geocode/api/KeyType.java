package com.mapinfo.geocode.api;

/**
 * Stand-in for the host geocoding API's key types for a key lookup.
 */
public enum KeyType {
    PB_KEY
}
