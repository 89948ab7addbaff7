package com.pb.geocoding.config;

import com.pb.geocoding.config.api.GeocodingConfiguration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the host SDK's configuration read from JSON into a {@link ConfigurationModel}.
 */
public class JsonConfigurationImpl implements GeocodingConfiguration {

    private final ConfigurationModel model;

    public JsonConfigurationImpl(ConfigurationModel model) {
        this.model = model;
    }

    @Override
    public Object getConfig(String key) {
        return model.getConfig().get(key);
    }

    @Override
    public Map<String, Object> getConfigurations() {
        return model.getConfig();
    }

    /**
     * @return the properties of each country, by country code
     */
    @Override
    public Map<String, Properties> getCountryProperties() {
        Map<String, Properties> result = new LinkedHashMap<>();
        for (ConfigurationModel.Country country : model.getCountries()) {
            Properties properties = new Properties();
            properties.putAll(country.getProperties());
            result.put(country.getCountry(), properties);
        }
        return result;
    }

    /**
     * @return the country's entry, or null when the country is not configured
     */
    @Override
    public ConfigurationModel.Country getConfigByCountry(String country) {
        return model.getCountries().stream().filter(c -> country.equals(c.getCountry())).findFirst().orElse(null);
    }

    @Override
    public List<String> getRoots() {
        return model.getRoots();
    }
}
