/*
 * Runs each geocoding job against the sample data through a single in-process geocoder that is
 * built once and shared by every test. Each test passes its own fresh preferences into the calls,
 * so settings changed in one test do not reach another. The helpers narrow the results to a single
 * candidate or turn a refusal into a check on its fault code. A few tests build their own geocoder
 * from a changed configuration to check how startup fails or how the geocoder behaves with no
 * dictionaries.
 */
package com.pb.geocoder.geostan;

import com.mapinfo.geocode.ExceptionCode;
import com.mapinfo.geocode.GeocoderPreferences;
import com.mapinfo.geocode.GeocodingException;
import com.mapinfo.geocode.api.Candidate;
import com.mapinfo.geocode.api.Dictionary;
import com.mapinfo.geocode.api.DistanceUnit;
import com.mapinfo.geocode.api.FieldsMatching;
import com.mapinfo.geocode.api.GeocodeType;
import com.mapinfo.geocode.api.GeocodingAPI;
import com.mapinfo.geocode.api.Key;
import com.mapinfo.geocode.api.KeyType;
import com.mapinfo.geocode.api.Response;
import com.mapinfo.geocode.api.USAMatchMode;
import com.pb.geocoding.experimental.converters.PreferencesConverter;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.pb.geocoder.geostan.SampleData.address;
import static com.pb.geocoder.geostan.SampleData.configuration;
import static com.pb.geocoder.geostan.SampleData.preferences;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs, run in-process through {@link GeocoderFactoryImpl} on the sample data.
 */
class GeocodingJobsTest {

    /**
     * Set once in start before any test runs; every test reaches it only through calls that take
     * their own preferences.
     */
    private static GeocodingAPI geocoder;

    @BeforeAll
    static void start() throws Exception {
        geocoder = SampleData.inProcess();
    }

    private static List<Candidate> geocodeAddress(GeocoderPreferences preferences, String mainLine, String lastLine) throws GeocodingException {
        return geocoder.geocode(GeocodeType.ADDRESS, SampleData.address(mainLine, lastLine), preferences).getCandidates();
    }

    private static Candidate single(List<Candidate> candidates) {
        // The supplier prints the whole candidate list only when the size check fails.
        assertEquals(1, candidates.size(), candidates::toString);
        return candidates.get(0);
    }

    private static void assertRefused(ExceptionCode code, org.junit.jupiter.api.function.Executable call) {
        // Checks the fault code carried by the exception, not its message, so the refusal is told
        // apart from other failures.
        assertEquals(code, assertThrows(GeocodingException.class, call).getFaultInfo());
    }

    @Test
    void badConfigurationsFailToStart() {
        GeocoderFactoryImpl factory = new GeocoderFactoryImpl();
        Map<String, String[]> cases = Map.of(
                "could not find dictionary paths", new String[] {"DICTIONARY_PATH1", null, "DICTIONARY_PATH2", null},
                "could not find z9file", new String[] {"DICTIONARY_PATH1", "stubs/data/custom", "DICTIONARY_PATH2", null},
                "could not parse PASSWORD", new String[] {"PASSWORD", "secret"},
                "not a directory", new String[] {"LIB_PATH", "stubs/data/us/us.z9"},
                "DPV security key failed to verify", new String[] {"DPV_DATA_PATH", "stubs/data/us"});
        cases.forEach((message, usa) -> {
            // REMOTE false is put in front of each case's key/value pairs so the failure is raised
            // in this JVM rather than in a child process.
            String[] local = Stream.concat(Stream.of("REMOTE", "false"), Stream.of(usa)).toArray(String[]::new);
            GeocodingException e = assertThrows(GeocodingException.class, () -> factory.getGeocoder(preferences(), configuration(local)));
            // Each configuration is matched on a fragment of its message, because every case
            // throws the same exception type.
            assertTrue(e.getMessage().contains(message), e.getMessage());
        });
    }

    @Test
    void startFromJsonWithAFieldTheModelLacks() throws Exception {
        GeocoderFactoryImpl factory = new GeocoderFactoryImpl();
        // The configuration is narrowed to USA and serialized, then "extra":1 is spliced in after
        // the first brace, giving JSON with a field the model has no property for.
        String config = factory.toJson(factory.filterByCountry(configuration("REMOTE", "false"), "USA")).replaceFirst("\\{", "{\"extra\":1,");
        GeocoderGeoStan geoStan = new GeocoderGeoStan();
        geoStan.initialize(factory.toJson(PreferencesConverter.toDto(preferences())), config);
        // Geocoding succeeds even with null preferences, which shows the geocoder started from the
        // JSON with the extra field.
        assertEquals("S5", single(geoStan.geocode(GeocodeType.ADDRESS, address("120 Main St", "Springfield IL 62701"), null).getCandidates()).getPrecisionCode());
    }

    @Test
    void withoutDictionariesThePoolIsClosed() throws Exception {
        // DICTIONARY_COUNT 0 still lets the factory return a geocoder; the failure only shows when
        // a job is run.
        GeocodingAPI empty = new GeocoderFactoryImpl().getGeocoder(preferences(), configuration("REMOTE", "false", "DICTIONARY_COUNT", "0"));
        assertRefused(ExceptionCode.GEOSTAN_FATAL_EXCEPTION, () -> empty.geocode(GeocodeType.ADDRESS, address("120 Main St", "Springfield IL 62701"), preferences()));
        GeocoderPreferences fallback = preferences();
        fallback.setFallbackToPostal(true);
        // With no dictionaries, reverse geocoding with postal fallback returns null rather than
        // throwing.
        assertNull(empty.reverseGeocode(-89.6489, 39.79999, null, "USA", fallback));
    }

    @Test
    void addressInterpolatedOnARange() throws Exception {
        Candidate candidate = single(geocodeAddress(preferences(), "120 Main St", "Springfield IL 62701"));
        assertEquals("S5", candidate.getPrecisionCode());
        assertEquals(1, candidate.getPrecisionLevel());
        // House 120 lies 20 numbers past the low house of 100 on a range 98 numbers wide and 0.002
        // degrees long, so x = -89.65 + 0.000408 = -89.649592.
        assertEquals(-89.65 + 0.002 * 20 / 98, candidate.getX(), 1e-6);
        assertEquals(39.8, candidate.getY(), 1e-6);
        assertEquals("120 MAIN ST", candidate.getAddress().getMainAddressLine());
        // The returned last line carries the ZIP+4 62701-1001, although the input gave only the
        // five-digit ZIP.
        assertEquals("SPRINGFIELD IL 62701-1001", candidate.getAddress().getAddressLastLine());
        assertEquals("S00", candidate.getCustomFieldValue("MATCH_CODE"));
        assertEquals("AS0", candidate.getCustomFieldValue("LOC_CODE"));
        assertEquals("100", candidate.getCustomFieldValue("CONFIDENCE"));
        assertTrue(candidate.getMatchedFields().isMatchOnAllStreetFields());
        assertEquals("100", candidate.getRanges().get(0).getLowHouse());
    }

    @Test
    void addressOnAPointRecord() throws Exception {
        // No ZIP is given, yet the point record is matched: precision S1 at level 3, the record's
        // exact coordinates, its key and the unit value 200 taken from the record.
        Candidate candidate = single(geocodeAddress(preferences(), "150 Main St", "Springfield IL"));
        assertEquals("S1", candidate.getPrecisionCode());
        assertEquals(3, candidate.getPrecisionLevel());
        assertEquals(-89.649, candidate.getX(), 1e-9);
        assertEquals(39.80005, candidate.getY(), 1e-9);
        assertEquals("P00001ABC123", candidate.getCustomFieldValue("PB_KEY"));
        assertEquals("200", candidate.getUnitValue());
    }

    @Test
    void closeMatchesInTwoZips() throws Exception {
        // 100 MAIN ST exists in both 62701 and 62702, so without a ZIP both are returned, in ZIP
        // order.
        List<Candidate> candidates = geocodeAddress(preferences(), "100 Main St", "Springfield IL");
        // MAIN AVE in 62703 scores lower and is cut off
        assertEquals(List.of("62701", "62702"), candidates.stream().map(Candidate::getPostCode1).collect(Collectors.toList()));
        assertEquals("S00", candidates.get(1).getCustomFieldValue("MATCH_CODE"));
        assertTrue(candidates.get(1).getMatchedFields().isMatchOnAreaName3());
    }

    @Test
    void zipCentroidForAnUnknownStreet() throws Exception {
        // An unknown street inside a known ZIP falls back to that ZIP's centroid, with confidence
        // 50 and no street line.
        Candidate candidate = single(geocodeAddress(preferences(), "999 Nowhere Rd", "Springfield IL 62704"));
        assertEquals("Z1", candidate.getPrecisionCode());
        assertEquals(3, candidate.getPrecisionLevel());
        assertEquals(-89.685, candidate.getX(), 1e-9);
        assertEquals("Z0", candidate.getCustomFieldValue("MATCH_CODE"));
        assertEquals("50", candidate.getCustomFieldValue("CONFIDENCE"));
        assertTrue(candidate.getMatchedFields().isMatchOnPostCode1());
        assertNull(candidate.getAddress().getMainAddressLine());
    }

    @Test
    void addressOptions() throws Exception {
        GeocoderPreferences preferences = preferences();
        // With full candidate info off, only the listed custom keys are returned; MATCH_CODE still
        // appears below while LOC_CODE does not.
        preferences.setReturnAllCandidateInfo(false);
        preferences.getReturnFieldsDescriptor().setKeysOfCustomFieldsToReturn(Set.of("CONFIDENCE", "MATCH_SCORE"));
        preferences.addCustomPreference("RETURN_GEOHASH", "true");
        preferences.addCustomPreference("GEOHASH_LEVEL", "5");
        preferences.addCustomPreference("RETURN_LAT_LON_AS_INTEGER_VALUE", "true");
        preferences.addCustomPreference("RETURN_PARSED_INPUT", "true");
        preferences.addCustomPreference("FIND_CENTERLN_PROJ_OF_POINT", "true");
        // The input carries a suite, so the parsed-input values are reported at response level
        // rather than on the candidate.
        Response response = geocoder.geocode(GeocodeType.ADDRESS, address("150 Main St Ste 200", "Springfield IL 62701"), preferences);
        Candidate candidate = single(response.getCandidates());
        // Geohash level 5 gives a five-character hash of the point record's location.
        assertEquals("dp04r", candidate.getCustomFieldValue("GEOHASH"));
        // Integer coordinates are the degrees times one million: -89.649 gives -89649000 and
        // 39.80005 gives 39800050.
        assertEquals("-89649000", candidate.getCustomFieldValue("LON"));
        assertEquals("39800050", candidate.getCustomFieldValue("LAT"));
        assertEquals("200", response.getCustomValues().get("PARSED_INPUT_UNIT_VALUE"));
        assertEquals("STE", response.getCustomValues().get("PARSED_INPUT_UNIT_TYPE"));
        // The centerline projection adds the latitude and segment id of the street the point is
        // projected onto.
        assertEquals("39.8", candidate.getCustomFieldValue("CENTERLINE_LAT"));
        assertEquals("101", candidate.getCustomFieldValue("CENTERLINE_SEGMENT_ID"));
        assertEquals("100", candidate.getCustomFieldValue("MATCH_SCORE"));
        assertEquals("S00", candidate.getCustomFieldValue("MATCH_CODE"));
        assertEquals("100", candidate.getCustomFieldValue("CONFIDENCE"));
        assertNull(candidate.getCustomFieldValue("LOC_CODE"), "not asked for");

        preferences = preferences();
        preferences.setClientCoordSysName("epsg:3857");
        candidate = single(geocodeAddress(preferences, "120 Main St", "Springfield IL 62701"));
        assertEquals("epsg:3857", candidate.getPoint().getCoordSys().getName());
        // x is the interpolated longitude from the first address test, scaled by 20037508.34/180
        // into metres: about -9,979,747.
        assertEquals(-89.649592 * 20037508.34 / 180, candidate.getX(), 0.01);
    }

    @Test
    void matchModes() throws Exception {
        // 200 MAIN ST lies only in 62702
        assertEquals("S10", single(geocodeAddress(preferences(), "200 Main St", "Springfield IL 62701")).getCustomFieldValue("MATCH_CODE"));

        GeocoderPreferences custom = preferences();
        custom.setMatchMode(USAMatchMode.CUSTOM);
        FieldsMatching mustMatch = new FieldsMatching();
        mustMatch.setMatchOnPostCode1(true);
        custom.setMustMatchFields(mustMatch);
        // In CUSTOM mode, requiring the ZIP to match rules out the street in 62702, so only the
        // 62701 centroid (Z1) is left.
        assertEquals("Z1", single(geocodeAddress(custom, "200 Main St", "Springfield IL 62701")).getPrecisionCode());
        mustMatch.setMatchOnPostCode1(false);
        mustMatch.setMatchOnAreaName3(true);
        // The same preferences object is changed in place; requiring the city instead of the ZIP
        // lets the street match again.
        assertEquals("S5", single(geocodeAddress(custom, "200 Main St", "Springfield IL 62701")).getPrecisionCode());

        GeocoderPreferences exact = preferences();
        exact.setMatchMode(USAMatchMode.EXACT);
        // EXACT mode likewise refuses the street whose ZIP differs.
        assertEquals("Z1", single(geocodeAddress(exact, "200 Main St", "Springfield IL 62701")).getPrecisionCode());
        exact.addCustomPreference("USA_MATCH_MODE", "CASS");
        // The USA_MATCH_MODE custom preference takes precedence over the EXACT mode set on the
        // same preferences and allows the street match.
        assertEquals("S5", single(geocodeAddress(exact, "200 Main St", "Springfield IL 62701")).getPrecisionCode());
    }

    @Test
    void noAddressCodeNorZipCodeIsRefused() {
        GeocoderPreferences preferences = preferences();
        preferences.addCustomPreference("FIND_ADDRCODE", "false");
        preferences.addCustomPreference("FIND_Z_CODE", "false");
        // With both address and ZIP finding off, no kind of match is left, and the request is
        // refused as bad input.
        assertRefused(ExceptionCode.INVALID_CLIENT_INPUT, () -> geocodeAddress(preferences, "120 Main St", "Springfield IL 62701"));
    }

    @Test
    void postalGeocode() throws Exception {
        GeocoderPreferences preferences = preferences();
        // A postal job needs only the last line; the candidate is the ZIP centroid.
        Candidate candidate = single(geocoder.geocode(GeocodeType.POSTAL, address(null, "Springfield IL 62702"), preferences).getCandidates());
        assertEquals("Z1", candidate.getPrecisionCode());
        assertEquals("62702", candidate.getPostCode1());
        assertEquals(39.825, candidate.getY(), 1e-9);
        preferences.addCustomPreference("FIND_Z_CODE", "false");
        // Turning off ZIP finding makes a postal job impossible, so it is refused.
        assertRefused(ExceptionCode.INVALID_CLIENT_INPUT, () -> geocoder.geocode(GeocodeType.POSTAL, address(null, "Springfield IL 62702"), preferences));
        preferences.addCustomPreference("FIND_Z5_CODE", "true");
        // FIND_Z5_CODE restores postal matching even while FIND_Z_CODE stays false.
        assertEquals("62702", single(geocoder.geocode(GeocodeType.POSTAL, address(null, "Springfield IL 62702"), preferences).getCandidates()).getPostCode1());
    }

    /**
     * Renders each candidate as "code/level city county state confidence"; an empty area name
     * leaves a double space, as the county and state cases show.
     */
    private static List<String> geographic(String lastLine) throws GeocodingException {
        return geocoder.geocode(GeocodeType.GEOGRAPHIC, address(null, lastLine), preferences()).getCandidates().stream()
                .map(c -> c.getPrecisionCode() + "/" + c.getPrecisionLevel() + " " + c.getAddress().getAreaName3() + " "
                        + c.getAddress().getAreaName2() + " " + c.getAddress().getAreaName1() + " " + c.getCustomFieldValue("CONFIDENCE"))
                .collect(Collectors.toList());
    }

    @Test
    void geographicCentroids() throws Exception {
        // A city name alone is ambiguous across states, so both Springfields come back, each at
        // G3, level 10 and confidence 35.
        assertEquals(List.of("G3/10 SPRINGFIELD SANGAMON IL 35", "G3/10 SPRINGFIELD GREENE MO 35"), geographic("Springfield"));
        assertEquals(List.of("G3/10 SPRINGFIELD SANGAMON IL 35"), geographic("Springfield IL"));
        // County and state centroids rank lower: G2 at level 9 with confidence 30, and G1 at level
        // 8 with confidence 25.
        assertEquals(List.of("G2/9  SANGAMON IL 30"), geographic("Sangamon County IL"));
        assertEquals(List.of("G1/8   IL 25"), geographic("IL"));
        Candidate state = geocoder.geocode(GeocodeType.GEOGRAPHIC, address(null, "IL"), preferences()).getCandidates().get(0);
        // the mean of the five IL ZIP centroids
        assertEquals((39.8017 + 39.8250 + 39.7620 + 39.7730 + 39.8530) / 5, state.getY(), 1e-6);
    }

    @Test
    void fallbacks() throws Exception {
        GeocoderPreferences preferences = preferences();
        preferences.addCustomPreference("FIND_Z_CODE", "false");
        // With ZIP finding off and no fallback, an unknown street gives an empty list rather than
        // a refusal.
        assertTrue(geocodeAddress(preferences, "999 Nowhere Rd", "Springfield IL 62704").isEmpty());
        preferences.setFallbackToPostal(true);
        Candidate postal = single(geocodeAddress(preferences, "999 Nowhere Rd", "Springfield IL 62704"));
        assertEquals("Z1", postal.getPrecisionCode());
        assertEquals("62704", postal.getPostCode1());
        // an E code on a ZIP centroid: the match descriptor comes from the input lines
        assertTrue(postal.getMatchedFields().isMatchOnPostCode1());
        assertTrue(postal.getMatchedFields().isMatchOnAreaName3());
        assertFalse(postal.getMatchedFields().isMatchOnAreaName2());

        // 62799 is not a known ZIP, so postal fallback alone still finds nothing.
        assertTrue(geocodeAddress(preferences, "999 Nowhere Rd", "Springfield IL 62799").isEmpty());
        preferences.setFallbackToGeographic(true);
        Candidate city = single(geocodeAddress(preferences, "999 Nowhere Rd", "Springfield IL 62799"));
        assertEquals("G3", city.getPrecisionCode());
        // A candidate reached through geographic fallback is flagged with GEOGRAPHIC set to true.
        assertEquals("true", city.getCustomFieldValue("GEOGRAPHIC"));
        assertEquals("IL", city.getAddress().getAreaName1());
    }

    @Test
    void reverseGeocode() throws Exception {
        GeocoderPreferences preferences = preferences();
        List<Candidate> candidates = geocoder.reverseGeocode(-89.6489, 39.79999, null, "USA", preferences).getCandidates();
        // Two candidates are close enough: the nearest address at 3.6 feet, then the point record
        // holding the key.
        assertEquals(2, candidates.size());
        assertEquals("154 MAIN ST", candidates.get(0).getAddress().getMainAddressLine());
        assertEquals("3.6", candidates.get(0).getCustomFieldValue("REVERSE_GEOCODE_DISTANCE"));
        // FEET is the unit reported when the preferences set none.
        assertEquals("FEET", candidates.get(0).getCustomFieldValue("REVERSE_GEOCODE_DISTANCE_UNIT"));
        assertEquals("P00001ABC123", candidates.get(1).getCustomFieldValue("PB_KEY"));

        preferences.setDistanceUnits(DistanceUnit.METERS);
        preferences.setDistance(50);
        Candidate metric = geocoder.reverseGeocode(-89.6489, 39.79999, null, "USA", preferences).getCandidates().get(0);
        // 3.6 feet times 0.3048 gives 1.09728 metres.
        assertEquals(3.6 * 0.3048, Double.parseDouble(metric.getCustomFieldValue("REVERSE_GEOCODE_DISTANCE")), 1e-9);
        assertEquals("METERS", metric.getCustomFieldValue("REVERSE_GEOCODE_DISTANCE_UNIT"));

        // x is the same longitude scaled into EPSG:3857 metres, and y is given already projected;
        // the epsg:3857 name tells the geocoder to convert both before searching.
        Candidate projected = geocoder.reverseGeocode(-89.6489 * 20037508.34 / 180, 4836919, "epsg:3857", "USA", preferences()).getCandidates().get(0);
        assertEquals("154 MAIN ST", projected.getAddress().getMainAddressLine());

        // A point with nothing within the search distance gives an empty list.
        assertTrue(geocoder.reverseGeocode(-89.7, 39.9, null, "USA", preferences()).getCandidates().isEmpty());

        GeocoderPreferences nothing = preferences();
        for (String key : List.of("FIND_NEAREST_ADDRESS", "FIND_NEAREST_INTERSECTION", "FIND_NEAREST_UNRANGED")) {
            nothing.addCustomPreference(key, "false");
        }
        // Turning off all three nearest-feature searches leaves nothing to search for, so the
        // request is refused.
        assertRefused(ExceptionCode.INVALID_CLIENT_INPUT, () -> geocoder.reverseGeocode(-89.6489, 39.79999, null, "USA", nothing));
    }

    @Test
    void pbKeyLookup() throws Exception {
        GeocoderPreferences preferences = preferences();
        preferences.setReturnAllCandidateInfo(false);
        Candidate candidate = single(geocoder.keyLookup(KeyType.PB_KEY, new Key("P00001ABC123"), preferences).getCandidates());
        // The key finds the point record, and its main line includes the suite that the forward
        // geocode reported as a separate unit value.
        assertEquals("150 MAIN ST STE 200", candidate.getAddress().getMainAddressLine());
        assertEquals("P00001ABC123", candidate.getCustomFieldValue("PB_KEY"));
        // An unknown key gives an empty list, whereas a null key or a key with a null value is
        // refused.
        assertTrue(geocoder.keyLookup(KeyType.PB_KEY, new Key("P00009ZZZ999"), preferences()).getCandidates().isEmpty());
        assertRefused(ExceptionCode.INVALID_CLIENT_INPUT, () -> geocoder.keyLookup(KeyType.PB_KEY, (Key) null, preferences()));
        assertRefused(ExceptionCode.INVALID_CLIENT_INPUT, () -> geocoder.keyLookup(KeyType.PB_KEY, new Key(null), preferences()));
    }

    @Test
    void configuredDictionariesAndTheirOrder() throws Exception {
        List<Dictionary> dictionaries = geocoder.getConfiguredDictionaries();
        // Each dictionary is rendered as its last path element, repository name, custom flag and
        // first supported data type, in configured order.
        assertEquals(List.of("us POINTS.gsd false POINT", "custom CUSTOM.gsd true STREET"), dictionaries.stream()
                .map(d -> java.nio.file.Paths.get(d.getPath()).getFileName() + " " + d.getRepositoryName() + " " + d.isCustomDictionary()
                        + " " + d.getCountrySupportInformation().iterator().next().getSupportedDataTypes().iterator().next())
                .collect(Collectors.toList()));
        // Vintage and source are read from the custom dictionary's own metadata.
        assertEquals("2024.01", dictionaries.get(1).getVintage());
        assertEquals("CUSTOM", dictionaries.get(1).getSource());

        // 10 OAK LN stands only in the custom dictionary; otherwise its ZIP centroid is found
        assertEquals("S5", single(geocodeAddress(preferences(), "10 Oak Ln", "Springfield IL 62703")).getPrecisionCode());
        GeocoderPreferences preferences = preferences();
        // The list alternates a country code with the dictionary group numbers to search; group 1
        // for USA keeps the custom dictionary, so the street is found.
        preferences.setPreferredDictionaryOrder(List.of("USA", "1"));
        assertEquals("S5", single(geocodeAddress(preferences, "10 Oak Ln", "Springfield IL 62703")).getPrecisionCode());
        // Group 0 alone leaves out the custom dictionary, so only the ZIP centroid is found.
        preferences.setPreferredDictionaryOrder(List.of("USA", "0"));
        assertEquals("Z1", single(geocodeAddress(preferences, "10 Oak Ln", "Springfield IL 62703")).getPrecisionCode());
        preferences = preferences();
        // FIND_DB_ORDER without a country prefix restricts the search to group 0 in the same way.
        preferences.addCustomPreference("FIND_DB_ORDER", "0");
        assertEquals("Z1", single(geocodeAddress(preferences, "10 Oak Ln", "Springfield IL 62703")).getPrecisionCode());
        // another country's order, USA's group order aside: the same preferences give the same order twice
        preferences = preferences();
        preferences.setPreferredDictionaryOrder(List.of("CAN"));
        preferences.addCustomPreference("USA.FIND_DB_ORDER", "0");
        assertEquals("Z1", single(geocodeAddress(preferences, "10 Oak Ln", "Springfield IL 62703")).getPrecisionCode());
        assertEquals("Z1", single(geocodeAddress(preferences, "10 Oak Ln", "Springfield IL 62703")).getPrecisionCode());
        preferences = preferences();
        // Restricting the search to standard dictionaries leaves out the custom one.
        preferences.addCustomPreference("KEY_CUSTOM_DICTIONARY_USAGE", "USE_STANDARD_DICTIONARIES_ONLY");
        assertEquals("Z1", single(geocodeAddress(preferences, "10 Oak Ln", "Springfield IL 62703")).getPrecisionCode());
    }

    @Test
    void capabilities() throws Exception {
        // The supported countries are expected in this exact order, with USA first.
        assertEquals(List.of("USA", "PRI", "GUM", "ASM", "MNP", "PLW", "VIR"), geocoder.getCapabilities().getSupportedCountries());
        assertEquals("Geocoding Server", geocoder.getCapabilities("USA", "geocode").getServiceName());
    }
}
