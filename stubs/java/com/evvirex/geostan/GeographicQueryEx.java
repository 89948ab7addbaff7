/*
 * Stand-in for the native address engine's class GeographicQueryEx: one city, county or state
 * centroid; coordinates in millionths of a degree.
 */
package com.evvirex.geostan;

public class GeographicQueryEx {

    public String outCity = "";
    public String outCounty = "";
    public String outState = "";
    public String outLat = "";
    public String outLong = "";
    public String outResultCode = "";
    public String outLocCode = "";
    public boolean outClose;
}
