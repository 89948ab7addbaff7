/*
 * Stand-in for the native address engine's class InitProps: the start-up settings of a handle,
 * keyed by property number (2 dictionary directories separated by ';', 3 path of us.z9, ...).
 */
package com.evvirex.geostan;

public class InitProps extends Props {

    public InitProps() {
    }

    public InitProps(InitProps other) {
        values.putAll(other.values);
    }
}
