/*
 * Stand-in for the native address engine's property bags (InitProps, FindProps, StatusProps):
 * values keyed by property number.
 */
package com.evvirex.geostan;

import java.util.HashMap;
import java.util.Map;

class Props {

    final Map<Integer, Object> values = new HashMap<>();

    public void set(int prop, boolean value) {
        values.put(prop, value);
    }

    public void set(int prop, int value) {
        values.put(prop, value);
    }

    public void set(int prop, String value) {
        values.put(prop, value);
    }

    public boolean contains(int prop) {
        return values.containsKey(prop);
    }

    /** True only for a boolean true (or the text "true"); false when absent. */
    public boolean getBool(int prop) {
        Object value = values.get(prop);
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    /** The value as text, "" when absent. */
    public String getAsStr(int prop) {
        Object value = values.get(prop);
        return value == null ? "" : value.toString();
    }

    int getInt(int prop, int defaultValue) {
        Object value = values.get(prop);
        if (value instanceof Integer) {
            return (Integer) value;
        }
        try {
            return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void clear() {
        values.clear();
    }
}
