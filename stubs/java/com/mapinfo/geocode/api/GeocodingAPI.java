package com.mapinfo.geocode.api;

import com.mapinfo.geocode.GeocodingException;
import com.mapinfo.geocode.service.Points;

import java.util.List;

/**
 * Stand-in for the host geocoding API's geocoder: the calls a host makes on the geocoder a factory gives it.
 */
public interface GeocodingAPI {

    Response geocode(GeocodeType type, Address address, Preferences preferences) throws GeocodingException;

    List<Response> geocodeMultiple(GeocodeType type, List<Address> addressList, Preferences preferences) throws GeocodingException;

    Response reverseGeocode(double x, double y, String csys, String country, Preferences preferences) throws GeocodingException;

    List<Response> reverseGeocodeMultiple(List<Points> locationList, Preferences preferences) throws GeocodingException;

    Response keyLookup(KeyType type, Key key, Preferences preferences) throws GeocodingException;

    Response keyLookup(KeyType type, String keyValue, Preferences preferences) throws GeocodingException;

    List<Response> keyLookupMultiple(KeyType type, List<Key> keys, Preferences preferences) throws GeocodingException;

    CapabilitiesResponse getCapabilities() throws GeocodingException;

    CapabilitiesResponse getCapabilities(String country) throws GeocodingException;

    CapabilitiesResponse getCapabilities(String country, String operation) throws GeocodingException;

    List<Dictionary> getConfiguredDictionaries() throws GeocodingException;

    List<Dictionary> getConfiguredDictionaries(String country) throws GeocodingException;
}
