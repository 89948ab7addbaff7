package com.pb.geocoding;

import com.mapinfo.geocode.GeocodingException;
import com.mapinfo.geocode.api.GeocodingAPI;
import com.mapinfo.geocode.api.Preferences;
import com.pb.geocoding.config.api.GeocodingConfiguration;

/**
 * Stand-in for the host SDK's plug-in entry point: the host loads an implementation by class name and asks it for
 * a geocoder.
 */
public interface GeocoderFactory {

    GeocodingAPI getGeocoder(Preferences preferences, GeocodingConfiguration configuration) throws GeocodingException;
}
