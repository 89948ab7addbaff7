package com.pb.geocoding.rmi;

import com.mapinfo.geocode.GeocodingException;
import com.mapinfo.geocode.api.Address;
import com.mapinfo.geocode.api.CapabilitiesResponse;
import com.mapinfo.geocode.api.Dictionary;
import com.mapinfo.geocode.api.GeocodeType;
import com.mapinfo.geocode.api.Key;
import com.mapinfo.geocode.api.KeyType;
import com.mapinfo.geocode.api.Preferences;
import com.mapinfo.geocode.api.Response;
import com.mapinfo.geocode.service.Points;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * Stand-in for the host SDK's remote geocoder: the geocoder calls, reachable over RMI, and the initialization of a
 * server started in another JVM with the preferences and configuration as JSON.
 */
public interface RemoteGeocodingAPI extends Remote {

    void initialize(String preferences, String config) throws GeocodingException, RemoteException;

    Response geocode(GeocodeType type, Address address, Preferences preferences) throws GeocodingException, RemoteException;

    List<Response> geocodeMultiple(GeocodeType type, List<Address> addressList, Preferences preferences) throws GeocodingException, RemoteException;

    Response reverseGeocode(double x, double y, String csys, String country, Preferences preferences) throws GeocodingException, RemoteException;

    List<Response> reverseGeocodeMultiple(List<Points> locationList, Preferences preferences) throws GeocodingException, RemoteException;

    Response keyLookup(KeyType type, Key key, Preferences preferences) throws GeocodingException, RemoteException;

    Response keyLookup(KeyType type, String keyValue, Preferences preferences) throws GeocodingException, RemoteException;

    List<Response> keyLookupMultiple(KeyType type, List<Key> keys, Preferences preferences) throws GeocodingException, RemoteException;

    CapabilitiesResponse getCapabilities() throws GeocodingException, RemoteException;

    CapabilitiesResponse getCapabilities(String country) throws GeocodingException, RemoteException;

    CapabilitiesResponse getCapabilities(String country, String operation) throws GeocodingException, RemoteException;

    List<Dictionary> getConfiguredDictionaries() throws GeocodingException, RemoteException;

    List<Dictionary> getConfiguredDictionaries(String country) throws GeocodingException, RemoteException;
}
