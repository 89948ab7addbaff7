package com.pb.geocoding.rmi;

import com.mapinfo.geocode.ExceptionCode;
import com.mapinfo.geocode.GeocodingException;
import com.mapinfo.geocode.api.Address;
import com.mapinfo.geocode.api.CapabilitiesResponse;
import com.mapinfo.geocode.api.Dictionary;
import com.mapinfo.geocode.api.GeocodeType;
import com.mapinfo.geocode.api.GeocodingAPI;
import com.mapinfo.geocode.api.Key;
import com.mapinfo.geocode.api.KeyType;
import com.mapinfo.geocode.api.Preferences;
import com.mapinfo.geocode.api.Response;
import com.mapinfo.geocode.service.Points;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Stand-in for the host SDK's proxy: a {@link GeocodingAPI} that hands each call to a {@link RemoteGeocodingAPI},
 * in this JVM or over RMI, and holds the server's process when it started one. A failing remote call becomes a
 * {@link GeocodingException}.
 */
public class RemoteProxy implements GeocodingAPI {

    private final RemoteGeocodingAPI api;
    private final Process process;

    public RemoteProxy(RemoteGeocodingAPI api) {
        this(api, null);
    }

    public RemoteProxy(RemoteGeocodingAPI api, Process process) {
        this.api = api;
        this.process = process;
    }

    private interface Call<T> {
        T run() throws GeocodingException, RemoteException;
    }

    private static <T> T call(Call<T> call) throws GeocodingException {
        try {
            return call.run();
        } catch (RemoteException e) {
            throw new GeocodingException(e.getMessage(), ExceptionCode.GEOSTAN_FATAL_EXCEPTION, e);
        }
    }

    @Override
    public Response geocode(GeocodeType type, Address address, Preferences preferences) throws GeocodingException {
        return call(() -> api.geocode(type, address, preferences));
    }

    @Override
    public List<Response> geocodeMultiple(GeocodeType type, List<Address> addressList, Preferences preferences) throws GeocodingException {
        return call(() -> api.geocodeMultiple(type, addressList, preferences));
    }

    @Override
    public Response reverseGeocode(double x, double y, String csys, String country, Preferences preferences) throws GeocodingException {
        return call(() -> api.reverseGeocode(x, y, csys, country, preferences));
    }

    @Override
    public List<Response> reverseGeocodeMultiple(List<Points> locationList, Preferences preferences) throws GeocodingException {
        return call(() -> api.reverseGeocodeMultiple(locationList, preferences));
    }

    @Override
    public Response keyLookup(KeyType type, Key key, Preferences preferences) throws GeocodingException {
        return call(() -> api.keyLookup(type, key, preferences));
    }

    @Override
    public Response keyLookup(KeyType type, String keyValue, Preferences preferences) throws GeocodingException {
        return call(() -> api.keyLookup(type, keyValue, preferences));
    }

    @Override
    public List<Response> keyLookupMultiple(KeyType type, List<Key> keys, Preferences preferences) throws GeocodingException {
        return call(() -> api.keyLookupMultiple(type, keys, preferences));
    }

    @Override
    public CapabilitiesResponse getCapabilities() throws GeocodingException {
        return call(api::getCapabilities);
    }

    @Override
    public CapabilitiesResponse getCapabilities(String country) throws GeocodingException {
        return call(() -> api.getCapabilities(country));
    }

    @Override
    public CapabilitiesResponse getCapabilities(String country, String operation) throws GeocodingException {
        return call(() -> api.getCapabilities(country, operation));
    }

    @Override
    public List<Dictionary> getConfiguredDictionaries() throws GeocodingException {
        return call(api::getConfiguredDictionaries);
    }

    @Override
    public List<Dictionary> getConfiguredDictionaries(String country) throws GeocodingException {
        return call(() -> api.getConfiguredDictionaries(country));
    }
}
