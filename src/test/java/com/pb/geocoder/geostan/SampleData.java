/*
 * Builds the fixtures the tests share: a configuration holding one USA country whose properties
 * point at the stub dictionary directories, fixed geocoder preferences, USA addresses, and an
 * in-process geocoder. inProcess joins preferences() with a configuration whose USA properties
 * gain REMOTE=false.
 */
package com.pb.geocoder.geostan;

import com.mapinfo.geocode.GeocoderPreferences;
import com.mapinfo.geocode.api.Address;
import com.mapinfo.geocode.api.DistanceUnit;
import com.mapinfo.geocode.api.GeocodingAPI;
import com.pb.geocoding.config.ConfigurationModel;
import com.pb.geocoding.config.JsonConfigurationImpl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sample configuration, preferences and addresses the tests share.
 */
public final class SampleData {

    private SampleData() {
    }

    /**
     * @param usa USA properties added to (or, with a null value, removed from) the sample ones, given as key,
     *            value pairs
     */
    public static JsonConfigurationImpl configuration(String... usa) {
        // Copied into a LinkedHashMap because Map.of gives an immutable map, and the loop below
        // must put and remove keys.
        Map<String, String> properties = new LinkedHashMap<>(Map.of(
                "DICTIONARY_COUNT", "2",
                "DICTIONARY_PATH1", "stubs/data/us",
                "DICTIONARY_PATH2", "stubs/data/custom",
                "REMOTE_JVM_OPTS", "-Djava.rmi.server.hostname=127.0.0.1"));
        // Arguments are read as key, value pairs, so an odd count makes usa[i + 1] throw
        // ArrayIndexOutOfBoundsException. For example ("REMOTE", "false", "DICTIONARY_PATH2",
        // null) adds REMOTE=false and drops the second path, while DICTIONARY_COUNT stays 2. A
        // later pair for the same key wins.
        for (int i = 0; i < usa.length; i += 2) {
            if (usa[i + 1] == null) {
                properties.remove(usa[i]);
            } else {
                properties.put(usa[i], usa[i + 1]);
            }
        }
        ConfigurationModel.Country country = new ConfigurationModel.Country();
        country.setCountry("USA");
        country.setProperties(properties);
        ConfigurationModel model = new ConfigurationModel();
        model.setConfig(new LinkedHashMap<>(Map.of("sdk.location", "target/lib", "res.location", "stubs/data")));
        model.setCountries(List.of(country));
        return new JsonConfigurationImpl(model);
    }

    public static GeocoderPreferences preferences() {
        // Each call builds a new object, so a test may change it without affecting others.
        GeocoderPreferences preferences = new GeocoderPreferences();
        preferences.setMaxReturnedCandidates(10);
        preferences.setReturnAllCandidateInfo(true);
        preferences.setDistance(150);
        preferences.setDistanceUnits(DistanceUnit.FEET);
        return preferences;
    }

    public static Address address(String mainLine, String lastLine) {
        Address address = new Address();
        address.setMainAddressLine(mainLine);
        address.setAddressLastLine(lastLine);
        // The country is fixed to USA, the only country the sample configuration defines.
        address.setCountry("USA");
        return address;
    }

    /**
     * @return the in-process geocoder of the sample configuration
     */
    public static GeocodingAPI inProcess() throws Exception {
        // Each call builds a new factory and a new configuration.
        return new GeocoderFactoryImpl().getGeocoder(preferences(), configuration("REMOTE", "false"));
    }
}
