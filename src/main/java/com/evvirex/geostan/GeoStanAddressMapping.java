/*
 * Turns one GeoStan result, given as two parallel lists of integer field keys and string values,
 * into the fields of a Candidate, its address and its optional CandidateRange and
 * CandidateRangeUnit. populateCandidateValues walks the pairs once. It sends known keys to typed
 * setters and sends the rest through lookupCustomKey, which searches GeoStanBase.FIELD_IDS
 * backwards and renames the matches with convertFieldName. populateCenterlineValues uses its own
 * fixed key-to-name table instead. Latitude and longitude values are divided by 1,000,000 before
 * use. addAsCustomField decides whether optional custom fields are written, and a null
 * ReturnFieldsDescriptor means every field.
 */
package com.evvirex.geostan;

import com.mapinfo.geocode.api.Candidate;
import com.mapinfo.geocode.api.CandidateRange;
import com.mapinfo.geocode.api.CandidateRangeUnit;
import com.mapinfo.geocode.api.DistanceUnit;
import com.mapinfo.geocode.api.OddEvenIndicator;
import com.mapinfo.geocode.api.ReturnFieldsDescriptor;
import com.mapinfo.geocode.api.StreetSideIndicator;
import com.mapinfo.midev.coordsys.CoordSysConstants;
import com.mapinfo.midev.geometry.DirectPosition;
import com.mapinfo.midev.geometry.SpatialInfo;
import com.mapinfo.midev.geometry.impl.Point;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Address mapping utility class for populating and converting between Geo Stan fields and {@code Address} components
 */
public class GeoStanAddressMapping {
    protected static final String PB_KEY = "PB_KEY";
    /**
     * Divisor for keys 11 and 15, whose values are millionths of a degree: "40748817" / 1,000,000
     * gives 40.748817.
     */
    private static final double LOCATION_DIVISOR = 1000000.0;
    /**
     * Every point built here uses WGS84 longitude/latitude, with X as longitude and Y as latitude.
     */
    private static final SpatialInfo SPATIAL_INFO = new SpatialInfo(CoordSysConstants.longLatWGS84);
    /**
     * These names are custom-field keys on the candidate address. TYPE must equal what
     * convertFieldName returns for "TYPE", so that the default branch of populateCandidateValues
     * can detect the thoroughfare type.
     */
    private static final String PREDIR = "PRE_DIRECTIONAL";
    private static final String POSTDIR = "POST_DIRECTIONAL";
    private static final String TYPE = "THOROUGHFARE_TYPE";
    private static final String NAME = "NAME";
    private static final String PERCENT_GEOCODE = "PERCENT_GEOCODE";

    /**
     * Only static members, so instances are never created.
     */
    private GeoStanAddressMapping() {
        // Nothing to do here
    }

    /**
     * Return the parsed input field name for a GeoStan field key
     *
     * @param geoStanKey
     *            the key value
     * @return field or null if not mapped
     */
    public static String getKeyForInputField(int geoStanKey) {
        // Any key without a case returns null, so callers must handle a missing mapping.
        switch (geoStanKey) {
            case 9:
                return "PARSED_INPUT_ADDRESS_NUMBER";
            case 20:
                return "PARSED_INPUT_STREET_NAME";
            case 24:
                return "PARSED_INPUT_STREET_PRE_DIRECTIONAL";
            case 22:
                return "PARSED_INPUT_STREET_POST_DIRECTIONAL";
            case 27:
                return "PARSED_INPUT_STREET_POST_TYPE";
            case 30:
                return "PARSED_INPUT_UNIT_TYPE";
            case 29:
                return "PARSED_INPUT_UNIT_VALUE";
            case 59:
                return "PARSED_INPUT_PLACE_NAME";
            case 26:
                return "PARSED_INPUT_AREA_NAME_1";
            case 64:
                return "PARSED_INPUT_AREA_NAME_2";
            case 5:
                return "PARSED_INPUT_AREA_NAME_3";
            case 62:
                return "PARSED_INPUT_AREA_NAME_4";
            case 31:
                return "PARSED_INPUT_POST_CODE_1";
            case 32:
                return "PARSED_INPUT_POST_CODE_2";
            case 21:
                return "PARSED_INPUT_INTERSECTING_STREET";

            default:
                return null;
        }
    }

    /**
     * Lookup the list of custom attribute keys mapped to a GeoStan key
     *
     * @param geoStanBaseKey
     *            the GeoStan key value
     * @return corresponding address attribute keys
     */
    public static List<String> lookupCustomKey(int geoStanBaseKey) {
        // Scans the whole FIELD_IDS map on every call. Several names may share one id, so the
        // result can hold more than one name. It is empty, not null, when nothing matches.
        List<String> keys = new ArrayList<String>();
        for (String key : GeoStanBase.FIELD_IDS.keySet()) {
            Short value = GeoStanBase.FIELD_IDS.get(key);
            // The Short map value is unboxed and widened to int for this comparison.
            if (geoStanBaseKey == value) {
                // Names are returned already renamed, so "TYPE" comes back as "THOROUGHFARE_TYPE".
                keys.add(convertFieldName(key));
            }
        }

        return keys;
    }

    /**
     * Lookup a field transformation for a GeoStan field mapped to a 'custom' centerline field name with candidate
     *
     * @param geoStanBaseKey
     *            the GeoStan key value
     * @return matching field or null
     */
    protected static String lookupCenterlineCustomKey(int geoStanBaseKey) {
        // Every key in GeoStanAddressGroups.CENTERLINE_KEYS has a case here. Other keys return
        // null and are dropped by populateCenterlineValues.
        switch (geoStanBaseKey) {
            case 11:
                return "CENTERLINE_LAT";
            case 15:
                return "CENTERLINE_LON";
            case 20:
                return "CENTERLINE_NAME";
            case 27:
                return "CENTERLINE_TYPE";
            case 24:
                return "CENTERLINE_PREDIR";
            case 22:
                return "CENTERLINE_POSTDIR";
            case 63:
                return "CENTERLINE_QCITY";
            case 66:
                return "CENTERLINE_ROAD_CLASS";
            case 67:
                return "CENTERLINE_IS_ALIAS";
            case 60:
                return "CENTERLINE_SEG_LORANGE";
            case 61:
                return "CENTERLINE_SEG_HIRANGE";
            case 42:
                return "CENTERLINE_BLOCK_LEFT";
            case 43:
                return "CENTERLINE_BLOCK_RIGHT";
            case 517:
                return "CENTERLINE_SEGMENT_ID";
            case 40:
                return "CENTERLINE_SEGMENT_PARITY";
            case 519:
                return "CENTERLINE_BLOCK_SFX_LEFT";
            case 520:
                return "CENTERLINE_BLOCK_SFX_RIGHT";
            case 44:
                return "CENTERLINE_SEGMENT_DIRECTION";
            case 550:
                return "CENTERLINE_BEARING";
            case 544:
                return "CENTERLINE_NEAREST_DIST";
            case 540:
                return "CENTERLINE_DATATYPE";

            default:
                return null;
        }
    }

    /**
     * Populate a Candidate from GeoStan values
     *
     * @param geoStanBaseKeys
     *            list of GeoStan field IDs
     * @param values
     *            list of correlated values
     * @param candidate
     *            to populate
     * @param range
     * @param unit
     * @param returnFieldsDescriptor
     *            if not null, this is a filter of just the attributes to populate
     */
    public static void populateCandidateValues(List<Integer> geoStanBaseKeys, List<String> values, Candidate candidate,
            CandidateRange range, CandidateRangeUnit unit, ReturnFieldsDescriptor returnFieldsDescriptor) {

        // Latitude and longitude can arrive in either order, so both are held until the loop ends
        // and only then combined into a point.
        String sLat = null;
        String sLon = null;

        // Clear the unit type and value before populating
        candidate.getAddress().setUnitValue(null);
        // Cleared first so that a reused candidate does not keep an earlier unit when this result
        // has none. Empty values are skipped below, so they would not overwrite it.
        candidate.getAddress().setUnitType(null);

        Boolean skipStreetInformation = false;
        // Skip street information for 'Z' and 'G' precision codes
        int precIdx = geoStanBaseKeys.indexOf(19);

        if (precIdx >= 0) {
            String prec = values.get(precIdx);
            if (StringUtils.startsWith(prec, "Z") || StringUtils.startsWith(prec, "G")) {
                // For a precision such as "Z1", keys 1, 59, 9, 20, 30 and 29 are ignored, while
                // area names, post codes and coordinates are still set.
                skipStreetInformation = true;
            }
        }

        // Keys and values are paired by index, and any surplus entries in the longer list are
        // ignored.
        for (int idx = 0; idx < values.size() && idx < geoStanBaseKeys.size(); idx++) {
            String value = values.get(idx);

            if (value == null || value.isEmpty()) {
                continue;
            }

            int key = geoStanBaseKeys.get(idx);
            switch (key) {

                case 1:
                    if (!skipStreetInformation) {
                        candidate.setFormattedStreetAddress(value);
                    }
                    break;
                case 10:
                    candidate.setFormattedLocationAddress(value);
                    break;

                case 19:
                    candidate.setPrecisionCode(value);
                    break;

                case 59:
                    if (!skipStreetInformation) {
                        candidate.getAddress().setPlaceName(value);
                        if (range != null) {
                            range.setPlaceName(value);
                        }
                        if (unit != null) {
                            unit.setPlaceName(value);
                        }
                    }
                    break;

                case 24:
                    // Only added on the candidate
                    candidate.getAddress().addCustomField(PREDIR, value);
                    break;

                case 22:
                    // Only added on the candidate
                    candidate.getAddress().addCustomField(POSTDIR, value);
                    break;

                case 9:
                    if (!skipStreetInformation) {
                        candidate.getAddress().setAddressNumber(value);
                    }
                    break;

                case 20:
                    if (!skipStreetInformation) {
                        candidate.getAddress().setStreetName(value);
                        // The street name is set on the address and can also be copied as the NAME
                        // custom field.
                        if (addAsCustomField(NAME, returnFieldsDescriptor)) {
                            candidate.getAddress().addCustomField(NAME, value);
                        }
                    }
                    break;

                case 26:
                    candidate.getAddress().setAreaName1(value);
                    break;
                case 65:
                    candidate.getAddress().setAreaName2(value);
                    break;
                case 5:
                    candidate.getAddress().setAreaName3(value);
                    break;

                case 30:
                    if (!skipStreetInformation) {
                        // The address gets the unit type only when unit information is requested
                        // or no descriptor is given. The range unit gets it whenever one is
                        // supplied.
                        if (returnFieldsDescriptor == null || returnFieldsDescriptor.isReturnUnitInformation()) {
                            candidate.getAddress().setUnitType(value);
                        }
                        if (unit != null) {
                            unit.setUnitType(value);
                        }
                        if (addAsCustomField("UNIT_TYPE", returnFieldsDescriptor)) {
                            addToCustom(candidate, value, key);
                        }
                    }
                    break;

                case 29:
                    if (!skipStreetInformation) {
                        if (returnFieldsDescriptor == null || returnFieldsDescriptor.isReturnUnitInformation()) {
                            candidate.getAddress().setUnitValue(value);
                        }
                        if (unit != null) {
                            // A single unit value becomes both bounds. In BASE_ADDRESS_KEYS keys
                            // 37 and 36 come after 29, so explicit low and high unit values
                            // overwrite these bounds.
                            unit.setHighUnitValue(value);
                            unit.setLowUnitValue(value);
                        }
                    }
                    break;

                case 37:
                    if (unit != null) {
                        unit.setLowUnitValue(value);
                    }
                    if (addAsCustomField("LOUNIT", returnFieldsDescriptor)) {
                        addToCustom(candidate, value, key);
                    }
                    break;

                case 36:
                    if (unit != null) {
                        unit.setHighUnitValue(value);
                    }
                    if (addAsCustomField("HIUNIT", returnFieldsDescriptor)) {
                        addToCustom(candidate, value, key);
                    }
                    break;

                case 517:
                    // Key 517 becomes the candidate's identifier and is not added as a custom
                    // field.
                    candidate.setIdentifier(value);
                    break;

                case 11:
                    // The raw scaled value is kept here and divided only when the point is built
                    // after the loop.
                    sLat = value;
                    if (addAsCustomField("LAT", returnFieldsDescriptor)) {
                        addToCustom(candidate, value, key);
                    }
                    break;
                case 15:
                    sLon = value;
                    if (addAsCustomField("LON", returnFieldsDescriptor)) {
                        addToCustom(candidate, value, key);
                    }
                    break;

                // Keys 61 and 60 fill the range's high and low house numbers and are dropped when
                // no range is supplied.
                case 61:
                    if (range != null) {
                        range.setHighHouse(value);
                    }
                    break;
                case 60:
                    if (range != null) {
                        range.setLowHouse(value);
                    }
                    break;

                case 31:
                    candidate.getAddress().setPostCode1(value);
                    break;

                case 32:
                    candidate.getAddress().setPostCode2(value);
                    break;

                case 571:
                    candidate.setSourceDictionary(value);
                    break;

                case 39:
                    if (range != null) {
                        // Only "L", "R" and "B" map to a side. Any other non-empty code sets
                        // UNKNOWN.
                        if ("L".equals(value)) {
                            range.setSide(StreetSideIndicator.LEFT);
                        } else if ("R".equals(value)) {
                            range.setSide(StreetSideIndicator.RIGHT);
                        } else if ("B".equals(value)) {
                            range.setSide(StreetSideIndicator.BOTH);
                        } else {
                            range.setSide(StreetSideIndicator.UNKNOWN);
                        }
                    }
                    if (addAsCustomField("STREET_SIDE", returnFieldsDescriptor)) {
                        // Also add a custom field...
                        addToCustom(candidate, value, key);
                    }
                    break;

                case 41:
                    if (range != null) {
                        // "E" maps to even, "O" to odd and "B" to both. Any other non-empty code
                        // sets UNKNOWN.
                        if ("E".equals(value)) {
                            range.setOddEvenIndicator(OddEvenIndicator.EVEN);
                        } else if ("O".equals(value)) {
                            range.setOddEvenIndicator(OddEvenIndicator.ODD);
                        } else if ("B".equals(value)) {
                            range.setOddEvenIndicator(OddEvenIndicator.BOTH);
                        } else {
                            range.setOddEvenIndicator(OddEvenIndicator.UNKNOWN);
                        }
                    }
                    if (addAsCustomField("RANGE_PARITY", returnFieldsDescriptor)) {
                        // Also add a custom field...
                        addToCustom(candidate, value, key);
                    }
                    break;

                case 544:
                    // The distance is always written, whatever the descriptor says, under the
                    // names from lookupCustomKey, and its unit is recorded as feet.
                    addToCustom(candidate, value, key);
                    candidate.getAddress()
                            .addCustomField("REVERSE_GEOCODE_DISTANCE_UNIT", DistanceUnit.FEET.toString());
                    break;

                default:
                    // Any other field is added under its custom field names
                    List<String> customKeys = lookupCustomKey(key);
                    if (customKeys != null && customKeys.size() > 0) {
                        for (String customKey : customKeys) {
                            // The thoroughfare type is also added as a post type
                            customKey = convertFieldName(customKey);
                            if (TYPE.equals(customKey)) {
                                // The thoroughfare type is stored twice, as THOROUGHFARE_TYPE and
                                // as POST_THOROUGHFARE_TYPE.
                                candidate.getAddress().addCustomField("POST_" + customKey, value);
                            }
                            candidate.getAddress().addCustomField(customKey, value);
                        }
                    }
            }
        }

        // A point is built only when both coordinates are present. Values that are not numeric
        // make Double.parseDouble throw NumberFormatException.
        if (!StringUtils.isEmpty(sLat) && !StringUtils.isEmpty(sLon)) {
            DirectPosition dp = new DirectPosition();
            dp.setY(Double.parseDouble(div1E6(sLat)));
            dp.setX(Double.parseDouble(div1E6(sLon)));
            candidate.setPoint(new Point(SPATIAL_INFO, dp));
        }
    }

    /**
     * Writes the value under every custom name for the key, with no descriptor check, so callers
     * must do any gating first.
     */
    private static void addToCustom(Candidate candidate, String value, int key) {
        for (String keyName : lookupCustomKey(key)) {
            candidate.getAddress().addCustomField(keyName, value);
        }
    }

    /**
     * Converts some GeoStan field names to the names used for custom fields
     *
     * @param key
     *            the original field name
     * @return the converted field name
     */
    public static String convertFieldName(String key) {
        // The switch on a String requires a non-null key. Names without a case are returned
        // unchanged.
        switch (key) {
            case ("ZIP_CARRT_SORT"):
                return "ZIP_CARRTSORT";
            case ("TYPE"):
                return TYPE;
            case ("NEAREST_DIST"):
                return "REVERSE_GEOCODE_DISTANCE";
            default:
                return key;
        }
    }

    private static String div1E6(String val) {
        // An empty string is returned as it is. Otherwise the value is parsed, divided and turned
        // back into text, for example "40748817" becomes "40.748817".
        return val.isEmpty() ? val : String.valueOf(Double.parseDouble(val) / LOCATION_DIVISOR);
    }

    /**
     * Custom mapping for centerline values
     *
     * @param geoStanBaseKeys
     *            geo stan key values
     * @param values
     * @param candidate
     *            to be updated
     */
    public static void populateCenterlineValues(List<Integer> geoStanBaseKeys, List<String> values,
            Candidate candidate) {
        // Uses the same index pairing as populateCandidateValues: the shorter list decides the
        // length, and null or empty values are skipped.
        for (int idx = 0; idx < values.size() && idx < geoStanBaseKeys.size(); idx++) {
            String value = values.get(idx);

            if (value == null || value.isEmpty()) {
                continue;
            }

            int key = geoStanBaseKeys.get(idx);

            if (key == 11 || key == 15) {
                // For example, "-73987654" becomes "-73.987654".
                value = div1E6(value);
            }

            // No descriptor filter applies here, so each non-empty value with a mapped key is
            // added. Values for unmapped keys are dropped.
            String customKey = lookupCenterlineCustomKey(key);
            if (customKey != null) {
                candidate.getAddress().addCustomField(customKey, value);
            }
        }
    }

    /**
     * Should the named field be added as a custom field
     *
     * @param keyName
     *            name of the field
     * @param returnFieldsDescriptor
     *            configuration
     * @return true if in allowed fields
     */
    protected static boolean addAsCustomField(String keyName,
            ReturnFieldsDescriptor returnFieldsDescriptor) {
        // A null descriptor, or one that returns all custom fields, allows everything. Otherwise
        // the literal name passed in, such as "LAT", must be in the requested list, not the names
        // produced by lookupCustomKey.
        return returnFieldsDescriptor == null || returnFieldsDescriptor.isReturnAllCustomFields()
                || returnFieldsDescriptor.getKeysOfCustomFieldsToReturn().contains(keyName);
    }

}
