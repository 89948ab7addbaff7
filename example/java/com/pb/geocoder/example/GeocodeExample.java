/*
 * Reads the configuration and preferences from JSON files with one Jackson mapper, builds a
 * geocoder through a factory class chosen at run time, and dispatches on the third argument to a
 * single geocoder call. The same mapper then writes the result back out, so input parsing and
 * output formatting share the indented-output setting. A GeocodingException ends the run with
 * status 1 and a printed fault code; any other exception escapes main.
 */
package com.pb.geocoder.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.mapinfo.geocode.GeocodingException;
import com.mapinfo.geocode.api.Address;
import com.mapinfo.geocode.api.GeoSerialize;
import com.mapinfo.geocode.api.GeocodeType;
import com.mapinfo.geocode.api.GeocodingAPI;
import com.mapinfo.geocode.api.Key;
import com.mapinfo.geocode.api.KeyType;
import com.mapinfo.geocode.api.Preferences;
import com.mapinfo.geocode.api.Response;
import com.pb.geocoder.geostan.GeocoderFactoryImpl;
import com.pb.geocoding.GeocoderFactory;
import com.pb.geocoding.config.ConfigurationModel;
import com.pb.geocoding.config.JsonConfigurationImpl;
import com.pb.geocoding.experimental.converters.PreferencesConverter;

import java.io.File;

/**
 * The host's part: loads the factory named by {@code -Dfactory=} (default {@link GeocoderFactoryImpl}) as a host
 * loads a plug-in, gets a geocoder for the configuration and preferences, runs one command and prints its result
 * as JSON.
 * <pre>
 * GeocodeExample &lt;config.json&gt; &lt;preferences.json&gt; address|postal|geographic "&lt;main line&gt;" "&lt;last line&gt;"
 * GeocodeExample &lt;config.json&gt; &lt;preferences.json&gt; reverse &lt;x&gt; &lt;y&gt; [csys]
 * GeocodeExample &lt;config.json&gt; &lt;preferences.json&gt; key &lt;pbkey&gt;
 * GeocodeExample &lt;config.json&gt; &lt;preferences.json&gt; dictionaries|capabilities
 * </pre>
 */
public class GeocodeExample {

    public static void main(String[] args) throws Exception {
        // Fewer than three arguments cannot name a command, so the program exits with status 2
        // before it reads any file.
        if (args.length < 3) {
            System.err.println("usage: GeocodeExample <config.json> <preferences.json> address|postal|geographic|reverse|key|dictionaries|capabilities [args]");
            System.exit(2);
        }
        // INDENT_OUTPUT affects only writing, so the same mapper still reads both files unchanged.
        ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
        JsonConfigurationImpl configuration = new JsonConfigurationImpl(mapper.readValue(new File(args[0]), ConfigurationModel.class));
        // The preferences file is bound to the DTO model first and then converted to the API's
        // Preferences type, which is what getGeocoder and every call below take.
        Preferences preferences = PreferencesConverter.fromDto(mapper.readValue(new File(args[1]), com.pb.geocoding.experimental.model.Preferences.class));
        // The class named by the factory property must have a public no-argument constructor and
        // implement GeocoderFactory; otherwise reflection or the cast fails before any geocoding
        // starts.
        GeocoderFactory factory = (GeocoderFactory) Class.forName(System.getProperty("factory", GeocoderFactoryImpl.class.getName()))
                .getDeclaredConstructor().newInstance();
        int status = 0;
        try {
            GeocodingAPI geocoder = factory.getGeocoder(preferences, configuration);
            Object result;
            switch (args[2]) {
                case "address":
                case "postal":
                case "geographic":
                    Address address = new Address();
                    address.setMainAddressLine(args[3]);
                    // The last line is optional, while args[3] is required for these three
                    // commands and its absence throws ArrayIndexOutOfBoundsException.
                    address.setAddressLastLine(args.length > 4 ? args[4] : null);
                    address.setCountry("USA");
                    // The command word, upper-cased, must equal a GeocodeType constant: "postal"
                    // becomes POSTAL.
                    result = geocoder.geocode(GeocodeType.valueOf(args[2].toUpperCase()), address, preferences);
                    break;
                case "reverse":
                    // x and y are required, the coordinate system name is optional and null when
                    // left out, and the country is fixed to USA.
                    result = geocoder.reverseGeocode(Double.parseDouble(args[3]), Double.parseDouble(args[4]), args.length > 5 ? args[5] : null, "USA", preferences);
                    break;
                case "key":
                    result = geocoder.keyLookup(KeyType.PB_KEY, new Key(args[3]), preferences);
                    break;
                case "dictionaries":
                    result = geocoder.getConfiguredDictionaries();
                    break;
                case "capabilities":
                    result = geocoder.getCapabilities();
                    break;
                default:
                    throw new IllegalArgumentException("unknown command " + args[2]);
            }
            // Only results that are both a Response and GeoSerialize are turned into a map before
            // writing; dictionary lists and capabilities go to the mapper as they are.
            if (result instanceof Response && result instanceof GeoSerialize) {
                result = ((GeoSerialize) result).convertToMap();
            }
            System.out.println(mapper.writeValueAsString(result));
        } catch (GeocodingException e) {
            System.out.println("GeocodingException " + e.getFaultInfo() + ": " + e.getMessage());
            status = 1;
        }
        System.exit(status);
    }
}
