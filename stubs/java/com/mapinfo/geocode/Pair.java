/*
 * Holds two final values; toString prints (first, second).
 */
package com.mapinfo.geocode;

import java.io.Serializable;

/**
 * Stand-in for the host geocoding API's pair of values.
 */
public class Pair<A, B> implements Serializable {

    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
