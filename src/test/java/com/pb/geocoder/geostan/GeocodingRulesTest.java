/*
 * Checks the rules the geocoding jobs rely on, mostly without running a geocode. Confidence is
 * computed from a match code, a precision code, the candidate's location code and the parsed
 * input, against a candidate fixed at ZIP 62701 and house 120. Match descriptors for E codes are
 * derived from the input lines, and those for S codes from a real in-process geocode. Dictionaries
 * are grouped by their directories, and those groups become the semicolon-separated order string
 * sent to the engine for each custom-dictionary usage and preferred order.
 */
package com.pb.geocoder.geostan;

import com.evvirex.geostan.GeographicQueryEx;
import com.mapinfo.geocode.GeocodeMatchFields;
import com.mapinfo.geocode.GeocoderDictionary;
import com.mapinfo.geocode.GeocoderPreferences;
import com.mapinfo.geocode.api.Address;
import com.mapinfo.geocode.api.Dictionary;
import com.mapinfo.geocode.api.FieldsMatching;
import com.pb.geocoder.geostan.converter.GeoStanCandidate;
import com.pb.geocoder.geostan.util.ConfidenceCalculator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.pb.geocoder.geostan.SampleData.address;
import static com.pb.geocoder.geostan.SampleData.configuration;
import static com.pb.geocoder.geostan.SampleData.preferences;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules the jobs rest on: confidence, match descriptors, dictionary grouping and order.
 */
class GeocodingRulesTest {

    /**
     * A candidate with the given output fields: postcode, house number, location code.
     */
    private static GeoStanCandidate candidate(String postCode, String houseNumber, String locCode) {
        // Preferences built with their defaults, so only the fields set below affect the
        // confidence.
        GeocoderPreferences quiet = new GeocoderPreferences();
        GeoStanCandidate candidate = new GeoStanCandidate(new GeographicQueryEx(), quiet, null, false);
        candidate.getAddress().setPostCode1(postCode);
        candidate.getAddress().setAddressNumber(houseNumber);
        candidate.getAddress().addCustomField("LOC_CODE", locCode);
        return candidate;
    }

    /**
     * The parsed input is given as name/value pairs, each stored under a PARSED_INPUT_ prefix; any
     * value that differs from 62701 or 120 counts as a mismatch with the candidate.
     */
    private static int confidence(String matchCode, String precisionCode, String locCode, String... parsedInput) {
        Map<String, String> input = new HashMap<>();
        for (int i = 0; i < parsedInput.length; i += 2) {
            input.put("PARSED_INPUT_" + parsedInput[i], parsedInput[i + 1]);
        }
        return ConfidenceCalculator.getMatchConfidence(matchCode, input, candidate("62701", "120", locCode), precisionCode);
    }

    @Test
    void confidenceFromMatchCodes() {
        // An empty match code scores 0 whatever the precision.
        assertEquals(0, confidence("", "S5", "AS0"));
        assertEquals(50, confidence("Z0", "Z1", "Z1"));
        // On centroid precisions the confidence depends on the precision alone: Z1 gives 50, G3
        // 35, G2 30 and G1 25, both for a Z code and for an E code.
        assertEquals(50, confidence("E010", "Z1", "Z1"));
        assertEquals(35, confidence("E010", "G3", "GM"));
        assertEquals(30, confidence("E010", "G2", "GC"));
        assertEquals(25, confidence("E010", "G1", "GS"));
        // An E code with location code C scores 75, but an E code on a street-level location, or
        // with no precision at all, scores 0.
        assertEquals(75, confidence("E010", "S5", "C"));
        assertEquals(0, confidence("E010", "S5", "AS0"));
        assertEquals(0, confidence("E010", "", "AS0"));
        assertEquals(100, confidence("S00", "S5", "AS0", "ADDRESS_NUMBER", "120", "POST_CODE_1", "62701"));
        // state given but not matched (7.5), street name given but not matched (7.5)
        assertEquals(85, confidence("S48", "S5", "AS0", "ADDRESS_NUMBER", "120", "AREA_NAME_1", "MO", "STREET_NAME", "X"));
        // state missing from the input (3.75)
        assertEquals(96, confidence("S40", "S5", "AS0", "ADDRESS_NUMBER", "120"));
        // the postcode check: a different ZIP (11.25), the same ZIP (nothing)
        assertEquals(89, confidence("S80", "S5", "AS0", "ADDRESS_NUMBER", "120", "POST_CODE_1", "62702"));
        // The S80 code alone costs nothing once the ZIP check finds the same ZIP.
        assertEquals(100, confidence("S80", "S5", "AS0", "ADDRESS_NUMBER", "120", "POST_CODE_1", "62701"));
        // another house number (7.5)
        assertEquals(93, confidence("S00", "S5", "AS0", "ADDRESS_NUMBER", "122"));
        // a ZIP-centroid location code caps the confidence at 50
        assertEquals(50, confidence("S00", "S5", "Z1", "ADDRESS_NUMBER", "120"));
    }

    @Test
    void wrappedResponseKeepsItsCounts() {
        IntermediateGeocoderResponse source = new IntermediateGeocoderResponse();
        source.setTotalPossibleCandidates(3);
        source.setTotalMatches(1);
        GeocoderResponse response = new GeocoderResponse(source);
        assertEquals(3, response.getTotalPossibleCandidates());
        assertEquals(1, response.getTotalMatches());
        // The map carries the total-matches count, 1, under this key as a string, not the
        // possible-candidates count of 3.
        assertEquals("1", response.convertToMap().get("totalPossibleCloseMatchCandidates"));
    }

    @Test
    void matchDescriptorOfAnECodeComesFromTheInput() {
        // SPRINGFIELD and IL occur as whole words in the input last line, SANGAMON does not, and
        // 1001 occurs only in the main line.
        Address input = address("1001 Main St", "West Springfield IL 62701");
        Address output = address(null, null);
        output.setAreaName3("SPRINGFIELD");
        output.setAreaName1("IL");
        output.setAreaName2("SANGAMON");
        output.setPostCode1("62701");
        output.setPostCode2("1001");
        FieldsMatching matched = new GeocodeMatchFields();
        ECodeMatchCalculation.calculate(matched, input, output);
        assertTrue(matched.isMatchOnAreaName3());
        assertTrue(matched.isMatchOnAreaName1());
        assertFalse(matched.isMatchOnAreaName2());
        assertTrue(matched.isMatchOnPostCode1());
        assertFalse(matched.isMatchOnPostCode2(), "1001 stands only as a house number, not as -1001");

        // The same descriptor object is passed again, and the calculation overwrites flags that
        // were set on the first call.
        output.setAreaName3("SPRING");
        input.setPostCode1("62701-1001");
        ECodeMatchCalculation.calculate(matched, input, output);
        assertFalse(matched.isMatchOnAreaName3(), "whole words only");
        // Once the input ZIP carries -1001, the plus-four code counts as matched.
        assertTrue(matched.isMatchOnPostCode2());
    }

    @Test
    void matchDescriptorOfAnSCode() throws Exception {
        // 200 MAIN ST lies only in 62702: S10, the ZIP did not match
        FieldsMatching matched = SampleData.inProcess().geocode(com.mapinfo.geocode.api.GeocodeType.ADDRESS,
                address("200 Main St", "Springfield IL 62701"), preferences()).getCandidates().get(0).getMatchedFields();
        assertFalse(matched.isMatchOnPostCode1());
        assertTrue(matched.isMatchOnAreaName3());
        assertTrue(matched.isMatchOnAreaName1());
        assertTrue(matched.isMatchOnStreetName());
        assertTrue(matched.isMatchOnAllStreetFields());
    }

    @Test
    void dictionariesAreGroupedByDirectory() throws Exception {
        List<Dictionary> dictionaries = new java.util.ArrayList<>();
        for (String path : List.of("a/x.gsd", "a/y.gsd", "b/z.gsd", "a/w.gsd")) {
            Dictionary dictionary = new GeocoderDictionary();
            dictionary.setPath(path);
            dictionaries.add(dictionary);
        }
        // The key is the group number in first-seen directory order and the value lists the
        // indices of that group's dictionaries: a holds 0, 1 and 3; b holds 2.
        assertEquals(Map.of(0, List.of(0, 1, 3), 1, List.of(2)), new GeocoderGeoStan().dictionaryMappingInternal(dictionaries));
    }

    @Test
    void dictionaryOrderForEachCustomDictionaryUsage() throws Exception {
        // The configuration gives three dictionaries in two directories, which fixes the indices
        // in the strings below.
        GeocoderGeoStan geoStan = new GeocoderGeoStan(preferences(), configuration("REMOTE", "false"));
        // groups: 0 = stubs/data/us (POINTS 0, STREETS 1), 1 = stubs/data/custom (CUSTOM 2)
        Map<String, String> expected = Map.of(
                "USE_STANDARD_DICTIONARIES_ONLY", "0;1",
                "USE_CUSTOM_DICTIONARIES_ONLY", "2",
                "PREFER_STANDARD_DICTIONARIES", "0;1;2",
                "PREFER_CUSTOM_DICTIONARIES", "2;0;1");
        expected.forEach((usage, order) -> {
            GeocoderPreferences preferences = preferences();
            preferences.addCustomPreference("KEY_CUSTOM_DICTIONARY_USAGE", usage);
            try {
                assertEquals(order, geoStan.buildGeoStanDbOrder(preferences), usage);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        GeocoderPreferences preferences = preferences();
        // With no usage and no order given, the order string is empty.
        assertEquals("", geoStan.buildGeoStanDbOrder(preferences));
        preferences.setPreferredDictionaryOrder(List.of("CAN", "0", "USA", "1", "0", "MEX", "1"));
        // Only the USA entry counts here: group 1 expands to dictionary 2, then group 0 to
        // dictionaries 0 and 1.
        assertEquals("2;0;1", geoStan.buildGeoStanDbOrder(preferences));
        preferences.setPreferredDictionaryOrder(List.of("CAN"));
        preferences.addCustomPreference("USA.FIND_DB_ORDER", "1");
        // With no USA entry in the list, the USA-prefixed FIND_DB_ORDER chooses group 1 alone,
        // which is dictionary 2.
        assertEquals("2", geoStan.buildGeoStanDbOrder(preferences));
    }
}
