/*
 * Shared message texts for invalid country, key value and key type errors, held as string
 * constants.
 */
package com.pb.geocoder.geostan;

public class ErrorMessages {
    public static final String INVALID_COUNTRY =  "Invalid country input";
    public static final String INVALID_KEY_VALUE =  "Invalid key value";
    public static final String INVALID_KEY_TYPE =  "Invalid key type";
}
