package com.mapinfo.geocode.api;

import java.io.Serializable;

/**
 * Stand-in for the host geocoding API's lookup key.
 */
public class Key implements Serializable {

    private final String value;

    public Key(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
