package com.mapinfo.geocode.api;

import com.mapinfo.geocode.Pair;

import java.io.Serializable;
import java.util.List;

/**
 * Stand-in for the host geocoding API's capabilities of a geocoding service.
 */
public interface CapabilitiesResponse extends Serializable {

    String getServiceName();

    void setServiceName(String name);

    String getServiceDesc();

    void setServiceDesc(String desc);

    String getCoreVersion();

    void setCoreVersion(String version);

    List<String> getSupportedCountries();

    void setSupportedCountries(List<String> countries);

    List<CustomObject> getCustomObjects();

    void setCustomObjects(List<CustomObject> customObjects);

    List<Pair<String, String>> getGeocoderVersions();

    void setGeocoderVersions(List<Pair<String, String>> geocoderVersions);

    List<Operation> getSupportedOperations();

    void setSupportedOperations(List<Operation> operations);

    List<String> getGeocodingEngines();

    void setGeocodingEngines(List<String> geocodeEngines);
}
