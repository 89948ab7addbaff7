package com.pb.geocoding.config.api;

import com.pb.geocoding.config.ConfigurationModel;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the host SDK's geocoding configuration: global settings, per-country properties and roots.
 */
public interface GeocodingConfiguration {

    Object getConfig(String key);

    Map<String, Object> getConfigurations();

    Map<String, Properties> getCountryProperties();

    ConfigurationModel.Country getConfigByCountry(String country);

    List<String> getRoots();
}
