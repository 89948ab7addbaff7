package com.pb.rmi;

import com.mapinfo.geocode.ExceptionCode;
import com.mapinfo.geocode.GeocodingException;
import com.mapinfo.geocode.api.GeocodingAPI;
import com.mapinfo.geocode.api.Preferences;
import com.pb.geocoder.geostan.GeocoderGeoStan;
import com.pb.geocoding.GeocoderFactory;
import com.pb.geocoding.config.api.GeocodingConfiguration;
import com.pb.geocoding.rmi.RemoteGeocodingAPI;
import com.pb.geocoding.rmi.RemoteProxy;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.UUID;

public class GeocoderRMIContext implements GeocoderFactory {

    GeocoderGeoStan geocoderGeoStan;
    Registry registry;
    int port = 8084;

    /**
     * Each call binds a new server object under a random UUID name, so repeated calls never
     * collide on bind.
     */
    public GeocodingAPI getGeocoder(Preferences preferences, GeocodingConfiguration configuration) throws GeocodingException {
        String name = UUID.randomUUID().toString();
        getRegistryWithServer(preferences, configuration, name);

        RemoteGeocodingAPI geocodingAPI = null;
        try {
            // Looked up over the wire, so the stub holds a remote reference: the server object
            // stays exported while the proxy is in use, and is unreferenced once it is dropped.
            geocodingAPI = (RemoteGeocodingAPI) LocateRegistry.getRegistry(port).lookup(name);
        } catch (Exception e) {
            throw new GeocodingException(e.getMessage(), ExceptionCode.INVALID_CONFIGURATION, e);
        }

        return new RemoteProxy(geocodingAPI, null);
    }

    private Registry getRegistryWithServer(Preferences preferences, GeocodingConfiguration configuration, String name) throws GeocodingException {
        try {

            if (registry == null) {
                registry = resolveRegistry();
            }
            // Overwrites the previous instance on each call; only the latest stays referenced
            // here.
            geocoderGeoStan = new GeocoderGeoStan(preferences, configuration);
            // Exports on the same port that the registry was created on.
            RemoteGeocodingAPI stub = (RemoteGeocodingAPI) UnicastRemoteObject.exportObject(geocoderGeoStan, port);
            registry.bind(name, stub);

            return registry;
        } catch (Exception e) {
            throw new GeocodingException(e.getMessage(), ExceptionCode.INVALID_CONFIGURATION, e);
        }
    }

    /**
     * Creates an RMI registry, moving on to the next port whenever creation fails
     *
     * @return the created Registry, or null if every attempt failed
     */
    public Registry resolveRegistry() {
        // Tries at most 1001 ports, since the count starts at 0 and the loop allows 1000; for
        // example, 8084 through 9084 on the first call.
        int attempts = 0;
        Registry registry = null;

        while (attempts <= 1000) {
            try {
                registry = LocateRegistry.createRegistry(port);
                return registry;
            } catch (Exception e) {
                // The port is a field, so later calls start from the last port tried rather than
                // from 8084.
                port++;
                attempts++;
            }
        }
        // Reached only when every attempt failed, so this is null and the caller's bind fails and
        // is wrapped as a configuration error.
        return registry;
    }
}
