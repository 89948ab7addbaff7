package com.evvirex.geostan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Contains some common grouping of keys to GeoStan attributes
 */
public class GeoStanAddressGroups {
    /**
     * Basic key set for an address
     */
    static final Integer[] BASE_ADDRESS_KEYS = new Integer[] { 1, 10, 517, 26, 65, 5, 11, 15, 61, 60, 20, 22, 24, 19,
        59, 9, 29, 37, 36, 30, 31, 32, 62, 571, 39, 41 };

    /**
     * Centerline key set. Dimensions: street information, lat / lon, hi / lo range, block
     */
    static final Integer[] CENTERLINE_KEYS = new Integer[] { 550, 11, 15, 540, 517, 544, 42, 43, 519, 520, 61, 60, 67,
        20, 22, 24, 63, 66, 44, 40, 27 };

    /**
     * Address information read from an intersection record
     */
    static final Integer[] INTERSECTION_KEYS = new Integer[] { 579, 580, 581, 582, 591, 590, 587, 586, 584, 585, 589,
        588, 593, 592, 21, 23, 25, 576, 575, 583, 578, 574, 577, 28 };

    /**
     * Fields for non intersection records
     */
    static final Integer[] NON_INTERSECTION_KEYS = new Integer[] { 16, 8, 45, 46, 551, 552, 596, 541, 57 };

    /**
     * Fields for basic DPV
     */
    static final Integer[] DPV_KEYS = new Integer[] { 529, 528, 530, 531, 532, 533, 570, 572, 569 };

    /**
     * Fields for LACSLink and CASS
     */
    static final Integer[] LACSLINK_KEYS = new Integer[] { 76, 538, 539, 573 };

    /**
     * Fields for SuiteLink
     */
    static final Integer[] SUITELINK_KEYS = new Integer[] { 568 };

    /**
     * Fields for Reverse Geocoding
     */
    static final Integer[] REVERSE_GEOCODE_KEYS = new Integer[] { 544 };

    /**
     * Optional fields for Reverse Geocoding
     */
    static final Integer[] OPTIONAL_REVERSE_GEOCODE_KEYS = new Integer[] { 545 };

    /**
     * Unmodifiable list of key values for base address. @see GeoStanAddressGroups#BASE_ADDRESS_KEYS.
     */
    public static final List<Integer> BASE_ADDRESS_KEY_SET = Collections.unmodifiableList(Arrays.asList(BASE_ADDRESS_KEYS));

    /**
     * Holds every key from GeoStanBase.FIELD_IDS that no other group covers. The value depends on
     * static initialization order: getOptionalKeys reads the key arrays above, which are declared
     * earlier, so they are already set when this runs.
     */
    public static final List<Integer> OPTIONAL_ADDRESS_KEY_SET = Collections.unmodifiableList(getOptionalKeys());

    /**
     * Unmodifiable list of key values for centerline. @see GeoStanAddressGroups#CENTERLINE_KEYS.
     */
    public static final List<Integer> CENTERLINE_KEY_SET = Collections.unmodifiableList(Arrays.asList(CENTERLINE_KEYS));

    /**
     * Unmodifiable list of key values for intersections. @see GeoStanAddressGroups#INTERSECTION_KEYS.
     */
    public static final List<Integer> INTERSECTION_KEY_SET = Collections
            .unmodifiableList(Arrays.asList(INTERSECTION_KEYS));

    /**
     * Unmodifiable list of key values for non intersections (e.g. regular addresses). @see GeoStanAddressGroups#NON_INTERSECTION_KEYS.
     */
    public static final List<Integer> NON_INTERSECTION_KEY_SET = Collections
            .unmodifiableList(Arrays.asList(NON_INTERSECTION_KEYS));

    /**
     * Unmodifiable list of key values for basic DPV. @see GeoStanAddressGroups#DPV_KEYS.
     */
    public static final List<Integer> DPV_KEY_SET = Collections.unmodifiableList(Arrays.asList(DPV_KEYS));

    /**
     * Unmodifiable list of key values for LACSLink. @see GeoStanAddressGroups#LACSLINK_KEYS.
     */
    public static final List<Integer> LACSLINK_KEY_SET = Collections.unmodifiableList(Arrays.asList(LACSLINK_KEYS));

    /**
     * Unmodifiable list of key values for SuiteLink. @see GeoStanAddressGroups#SUITELINK_KEYS.
     */
    public static final List<Integer> SUITELINK_KEY_SET = Collections.unmodifiableList(Arrays.asList(SUITELINK_KEYS));

    /**
     *  Unmodifiable list of Reverse Geocoding candidate attributes
     */
    public static final List<Integer> REVERSE_GEOCODE_KEY_SET = Collections
            .unmodifiableList(Arrays.asList(REVERSE_GEOCODE_KEYS));

    /**
     * Unmodifiable list of optional Reverse Geocoding candidate attributes
     */
    public static final List<Integer> OPTIONAL_REVERSE_GEOCODE_KEY_SET = Collections
            .unmodifiableList(Arrays.asList(OPTIONAL_REVERSE_GEOCODE_KEYS));

    /**
     * @return List of field keys that are optional (not covered by another group)
     */
    static List<Integer> getOptionalKeys() {
        // The key arrays hold boxed Integer values, so membership checks below must also use an
        // Integer, not a Short.
        Set<Integer> fieldIdsDefined = new HashSet<Integer>();
        // BASE_ADDRESS_KEYS and CENTERLINE_KEYS are not excluded, so keys from those two groups
        // can still appear in the optional list.
        fieldIdsDefined.addAll(Arrays.asList(INTERSECTION_KEYS));
        fieldIdsDefined.addAll(Arrays.asList(NON_INTERSECTION_KEYS));
        fieldIdsDefined.addAll(Arrays.asList(DPV_KEYS));
        fieldIdsDefined.addAll(Arrays.asList(LACSLINK_KEYS));
        fieldIdsDefined.addAll(Arrays.asList(SUITELINK_KEYS));
        fieldIdsDefined.addAll(Arrays.asList(REVERSE_GEOCODE_KEYS));
        fieldIdsDefined.addAll(Arrays.asList(OPTIONAL_REVERSE_GEOCODE_KEYS));

        // Scan all fields and store anything that is NOT covered by another group of attributes
        List<Integer> additionalFields = new ArrayList<Integer>();
        for (Short value : GeoStanBase.FIELD_IDS.values()) {
            // Converting with intValue matters here: a boxed Short never equals an Integer, so
            // contains would always be false and every field would count as optional.
            if (!fieldIdsDefined.contains(value.intValue())) {
                // Several field names can share one ID, so the same ID may be added more than
                // once. The list keeps FIELD_IDS iteration order.
                additionalFields.add(value.intValue());
            }
        }
        // An empty FIELD_IDS gives an empty list.
        return additionalFields;
    }
}
