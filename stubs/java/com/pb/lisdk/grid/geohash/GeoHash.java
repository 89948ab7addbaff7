package com.pb.lisdk.grid.geohash;

/**
 * Stand-in for the grid library's geohash: the encoding is handed to ch.hsr:geohash.
 */
public class GeoHash {

    private final String hash;

    private GeoHash(String hash) {
        this.hash = hash;
    }

    /**
     * @param x longitude
     * @param y latitude
     * @param level number of characters of the hash
     */
    public static GeoHash encode(double x, double y, int level) {
        return new GeoHash(ch.hsr.geohash.GeoHash.withCharacterPrecision(y, x, level).toBase32());
    }

    public String getHash() {
        return hash;
    }
}
