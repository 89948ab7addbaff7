package com.pb.geocoding.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host SDK's configuration model, read and written with Jackson: the global settings, the
 * countries with their properties, and the roots.
 */
public class ConfigurationModel {

    private Map<String, Object> config = new LinkedHashMap<>();
    private List<Country> countries = new ArrayList<>();
    private List<String> roots = new ArrayList<>();

    public Map<String, Object> getConfig() {
        return config;
    }

    public void setConfig(Map<String, Object> config) {
        this.config = config;
    }

    public List<Country> getCountries() {
        return countries;
    }

    public void setCountries(List<Country> countries) {
        this.countries = countries;
    }

    public List<String> getRoots() {
        return roots;
    }

    public void setRoots(List<String> roots) {
        this.roots = roots;
    }

    /**
     * A country code and its properties.
     */
    public static class Country {

        private String country;
        private Map<String, String> properties = new LinkedHashMap<>();

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public Map<String, String> getProperties() {
            return properties;
        }

        public void setProperties(Map<String, String> properties) {
            this.properties = properties;
        }
    }
}
