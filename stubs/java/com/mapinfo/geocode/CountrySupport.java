/*
 * Holds country and data-type sets; setters store the given set itself, not a copy.
 */
package com.mapinfo.geocode;

import com.mapinfo.geocode.api.DataType;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the host geocoding API's description of the countries and data types a dictionary covers.
 */
public class CountrySupport implements Serializable {

    private Set<String> supportedCountries = new HashSet<>();
    private Set<DataType> supportedDataTypes = new HashSet<>();

    public Set<String> getSupportedCountries() {
        return supportedCountries;
    }

    public void setSupportedCountries(Set<String> supportedCountries) {
        this.supportedCountries = supportedCountries;
    }

    public Set<DataType> getSupportedDataTypes() {
        return supportedDataTypes;
    }

    public void setSupportedDataTypes(Set<DataType> supportedDataTypes) {
        this.supportedDataTypes = supportedDataTypes;
    }

    @Override
    public String toString() {
        return "countries=" + supportedCountries + ", dataTypes=" + supportedDataTypes;
    }
}
