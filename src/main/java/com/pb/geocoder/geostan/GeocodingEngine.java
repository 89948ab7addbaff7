/*
 * Bean that describes one geocoding engine: name, version, vintage, primary country, supported
 * countries and dictionary order. Values are set through plain setters and read through the
 * GeocodeEngine getters. Both lists start empty and non-null. toString passes the four single
 * values to GeocodeUtils, then appends each country and each dictionary name, each followed by
 * GeocodeUtils.appendNewline.
 */
package com.pb.geocoder.geostan;

import com.mapinfo.geocode.api.GeocodeEngine;
import com.pb.geocoder.geostan.util.GeocodeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the meta data about an available geocoding engine
 */
public class GeocodingEngine implements GeocodeEngine {

    private String name;
    private String version;
    private String vintage;
    private String primaryCountry;
    /**
     * The list keeps entries in the order given. The setter stores the caller's list by reference.
     */
    private List<String> dictionaryOrdering;
    private List<String> supportedCountries = new ArrayList<String>();


    /**
     * Constructs a new <code>GeocodingEngine</code>
     */
    public GeocodingEngine () {
        dictionaryOrdering = new ArrayList<String>();
    }


    /**
     * Get the name of the engine
     * @return data provider name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Set the data provider name
     * @param name data provider name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the engine version
     * @return engine version
     */
    @Override
    public String getVersion() {
        return version;
    }

    /**
     * Set the engine version
     * @param version engine version
     */
    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String getPrimaryCountry() {
        return primaryCountry;

    }

    public void setPrimaryCountry(String name) {
        this.primaryCountry = name;
    }

    @Override
    public List<String> getSupportedCountries() {
        return this.supportedCountries;
    }

    /**
     * Stores the reference. Passing null makes toString fail with NullPointerException when it
     * loops over the list.
     */
    public void setSupportedCountries(List<String> countries) {
        this.supportedCountries = countries;
    }

    @Override
    public List<String> getDictionaryOrdering() {
        return dictionaryOrdering;
    }

    public void setDictionaryOrdering(List<String> dicts) {
        this.dictionaryOrdering = dicts;
    }

    public String getVintage() {
        return vintage;
    }

    public void setVintage(String vintage) {
        this.vintage = vintage;
    }

    @Override
    public String toString() {
        // 512 is only the starting capacity; the builder grows as needed.
        StringBuilder sb = new StringBuilder(512);
        GeocodeUtils.appendNonNullValues(sb, "\tName: ", getName() );
        GeocodeUtils.appendNonNullValues(sb, "\tVersion: ", getVersion());
        GeocodeUtils.appendNonNullValues(sb, "\tPrimaryCountry: ", getPrimaryCountry());
        GeocodeUtils.appendNonNullValues(sb, "\tVintage: ", getVintage());

        sb.append("Supported countries: ");
        GeocodeUtils.appendNewline(sb);
        for(String country : this.supportedCountries) {
            sb.append(country);
            GeocodeUtils.appendNewline(sb);
        }

        sb.append("Supported dictionary names: ");
        GeocodeUtils.appendNewline(sb);
        for(String dict : this.dictionaryOrdering) {
            sb.append(dict);
            GeocodeUtils.appendNewline(sb);
        }

        return sb.toString();
    }
}
