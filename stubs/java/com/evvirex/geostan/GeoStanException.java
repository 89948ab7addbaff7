/*
 * Stand-in for the native address engine's class GeoStanException: the checked error of every
 * engine call.
 */
package com.evvirex.geostan;

public class GeoStanException extends Exception {

    private static final long serialVersionUID = 1L;

    public GeoStanException(String message) {
        super(message);
    }
}
