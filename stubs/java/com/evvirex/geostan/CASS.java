/*
 * Stand-in for the native address engine's class CASS: only the two false-positive record types,
 * which nothing here ever produces (the DPV and LACSLink modules never start).
 */
package com.evvirex.geostan;

public final class CASS {

    private CASS() {
    }

    public static final class FalsePositiveHeader {
    }

    public static final class FalsePositiveDetail {
    }
}
