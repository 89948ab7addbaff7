package com.mapinfo.geocode.api;

import java.util.List;

/**
 * Stand-in for the host geocoding API's description of a geocoding engine.
 */
public interface GeocodeEngine {

    String getName();

    String getVersion();

    String getPrimaryCountry();

    List<String> getSupportedCountries();

    List<String> getDictionaryOrdering();
}
