/*
 * Starts a geocoding RMI server from two command-line arguments, a registry port and a binding
 * name. It first locates an already running registry on that port, then exports a new
 * GeocoderGeoStan and binds its stub under the name, so resolving must come first. Any failure is
 * logged and rethrown as a GeocodingException marked INVALID_CONFIGURATION.
 */
package com.pb.rmi;

import com.mapinfo.geocode.ExceptionCode;
import com.mapinfo.geocode.GeocodingException;
import com.pb.geocoder.geostan.GeocoderGeoStan;
import com.pb.geocoding.rmi.RemoteGeocodingAPI;

import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server application
 */
public class GeocoderImpl {
    private static final Logger logger = LoggerFactory.getLogger(GeocoderImpl.class);

    public static void main(String[] args) throws GeocodingException {
        logger.info("SERVER starting with params {}", Arrays.asList(args));

        // Fewer than two arguments, or a non-numeric port, ends startup here with an unchecked
        // exception.
        int port = Integer.parseInt(args[0]);
        String name = args[1];

        Registry registry = resolve(port, name);

        register(registry, name);
    }

    private static void register(Registry registry, String name) throws GeocodingException {
        logger.info("SERVER {} register application", name);

        try {
            GeocoderGeoStan geocoderGeoStan = new GeocoderGeoStan();
            // Port 0 lets the RMI runtime pick any free port for the exported object.
            RemoteGeocodingAPI stub = (RemoteGeocodingAPI) UnicastRemoteObject.exportObject(geocoderGeoStan, 0);
            // bind, unlike rebind, fails with AlreadyBoundException when the name is already
            // taken.
            registry.bind(name, stub);
            logger.info("SERVER {} app successfully registered", name);
        } catch (RemoteException | AlreadyBoundException e) {
            logger.error(e.getMessage(), e);
            throw new GeocodingException(e.getMessage(), ExceptionCode.INVALID_CONFIGURATION, e);
        }
    }

    private static Registry resolve(int port, String name) throws GeocodingException {
        Registry registry = null;

        logger.info("SERVER {} resolve registry", name);

        try {
            registry = LocateRegistry.getRegistry(port);
            // getRegistry only builds a local reference, so list is the first remote call and is
            // where an unreachable registry fails.
            logger.info("SERVER {} resolved registry with apps {}", name, Arrays.asList(registry.list()));
        } catch (RemoteException e) {
            logger.error(e.getMessage());
            throw new GeocodingException(e.getMessage(), ExceptionCode.INVALID_CONFIGURATION, e);
        }

        return registry;
    }
}
