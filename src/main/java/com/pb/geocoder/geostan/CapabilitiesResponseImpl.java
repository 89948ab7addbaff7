/*
 * Mutable holder for a capabilities answer. The service name, description and core version start
 * with fixed defaults, the constructor fills the supported-country list with seven codes, and the
 * engine, custom object, operation and version lists start empty. Every getter returns the field
 * itself and every setter replaces it by reference, so callers share the stored lists and can
 * change them. toString lists the eight values by name through ToStringBuilder.
 */
package com.pb.geocoder.geostan;

import com.mapinfo.geocode.GeocodingException;
import com.mapinfo.geocode.Pair;
import com.mapinfo.geocode.api.CapabilitiesResponse;
import com.mapinfo.geocode.api.CustomObject;
import com.mapinfo.geocode.api.Operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class CapabilitiesResponseImpl implements CapabilitiesResponse {
    private static final String WORLD_GEOCODER = "XWG";
    private String serviceName = "Geocoding Server";
    private String serviceDesc = "Provides geocoding and reverse geocoding capabilities";
    private String coreVersion = "1.0";
    /**
     * This list and the three lists below start empty and growable. The getters return these same
     * instances, so a caller can fill them in place instead of calling the setters.
     */
    private List<String> geocodingEngines = new ArrayList<String>();
    private List<String> supportedCountries = new ArrayList<String>();
    private List<CustomObject> customObjects = new ArrayList<CustomObject>();
    private List<Operation> supportedOperations = new ArrayList<Operation>();
    private List<Pair<String, String>> geocoderVersions = new ArrayList<Pair<String, String>>();

    public CapabilitiesResponseImpl() throws GeocodingException {
        // Arrays.asList gives a fixed-size list backed by an array. Add or remove on the list
        // returned by getSupportedCountries throws UnsupportedOperationException until
        // setSupportedCountries installs another list; replacing an element in place still works.
        supportedCountries =  Arrays.asList("USA", "PRI", "GUM", "ASM", "MNP", "PLW", "VIR");
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public void setServiceName(String name) {
        this.serviceName = name;
    }

    @Override
    public String getServiceDesc() {
        return serviceDesc;
    }

    @Override
    public void setServiceDesc(String desc) {
        this.serviceDesc = desc;
    }

    @Override
    public String getCoreVersion() {
        return coreVersion;
    }

    @Override
    public void setCoreVersion(String desc) {
        this.coreVersion = desc;
    }

    @Override
    public List<String> getSupportedCountries() {
        // Returns the stored list itself, not a copy, and returns null if a setter stored null.
        return supportedCountries;
    }

    @Override
    public void setSupportedCountries(List<String> countries) {
        this.supportedCountries = countries;
    }

    @Override
    public List<CustomObject> getCustomObjects() {
        return customObjects;
    }

    @Override
    public void setCustomObjects(List<CustomObject> customObjects) {
        this.customObjects = customObjects;
    }

    @Override
    public List<Pair<String, String>> getGeocoderVersions() {
        return geocoderVersions;
    }

    @Override
    public void setGeocoderVersions(List<Pair<String, String>> geocoderVersions) {
        this.geocoderVersions = geocoderVersions;
    }

    @Override
    public List<Operation> getSupportedOperations() {
        return supportedOperations;
    }

    @Override
    public void setSupportedOperations(List<Operation> operations) {
        // Stores the caller's list by reference, so later changes the caller makes to it show up
        // here.
        supportedOperations = operations;
    }

    @Override
    public List<String> getGeocodingEngines() {
        return geocodingEngines;
    }

    @Override
    public void setGeocodingEngines(List<String> geocodeEngines) {
        this.geocodingEngines = geocodeEngines;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("serviceName", serviceName)
                .append("serviceDesc", serviceDesc)
                .append("coreVersion", coreVersion)
                .append("geocodingEngines", geocodingEngines)
                .append("supportedCountries", supportedCountries)
                .append("customObjects", customObjects)
                .append("supportedOperations", supportedOperations)
                .append("geocoderVersions", geocoderVersions)
                .toString();
    }
}
