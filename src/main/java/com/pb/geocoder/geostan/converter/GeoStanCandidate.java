package com.pb.geocoder.geostan.converter;

import com.evvirex.geostan.CASS.FalsePositiveDetail;
import com.evvirex.geostan.CASS.FalsePositiveHeader;
import com.evvirex.geostan.FindProps;
import com.evvirex.geostan.GeoStan;
import com.evvirex.geostan.GeoStanAddressGroups;
import com.evvirex.geostan.GeoStanAddressMapping;
import com.evvirex.geostan.GeoStanBase;
import com.evvirex.geostan.GeoStanException;
import com.evvirex.geostan.GeographicQueryEx;
import com.mapinfo.geocode.ExceptionCode;
import com.mapinfo.geocode.GeocodeMatchFields;
import com.mapinfo.geocode.GeocodingException;
import com.mapinfo.geocode.api.Address;
import com.mapinfo.geocode.api.Candidate;
import com.mapinfo.geocode.api.GeocodeType;
import com.mapinfo.geocode.api.Preferences;
import com.mapinfo.geocode.api.Response;
import com.mapinfo.geocode.api.ReturnFieldsDescriptor;
import com.mapinfo.geocode.util.GeocodeUtils;
import com.mapinfo.midev.coordsys.CoordSysConstants;
import com.mapinfo.midev.geometry.DirectPosition;
import com.mapinfo.midev.geometry.SpatialInfo;
import com.mapinfo.midev.geometry.impl.Point;
import com.pb.geocoder.geostan.ECodeMatchCalculation;
import com.pb.geocoder.geostan.util.ConfidenceCalculator;
import com.pb.geocoding.logger.SeedLogger;
import com.pb.geocoding.logger.context.LoggerContext;
import com.pb.lisdk.grid.geohash.GeoHash;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts the result of a GeoStan callout into a candidate.
 */
public class GeoStanCandidate extends Candidate {

	public final static String CONFIDENCE = "CONFIDENCE";
	

    /**
     * This is the scale between degrees and the integer millionths that GeoStan exchanges.
     */
    private static final double LOCATION_DIVISOR = 1000000.0;
    private static final transient SpatialInfo SPATIAL_INFO = new SpatialInfo(CoordSysConstants.longLatWGS84);
    private static final String USA_DEFAULT_LANGUAGE = "en";
    private static final String DEFAULT_COUNTRY = "USA";
    private static final Logger logger = LoggerFactory.getLogger(GeoStanCandidate.class);
    private static final String DATATYPE_NAME = "DATATYPE_NAME";
    private static final String GEOHASH = "GEOHASH";
    /**
     * The geohash level is kept within MIN_GEOHASH_LEVEL..DEFAULT_GEOHASH_LEVEL, that is 1..12.
     */
    private static final int DEFAULT_GEOHASH_LEVEL = 12;
    private static final int MIN_GEOHASH_LEVEL = 1;

    /**
     * Copies information from GeoStan record into result item.
     *
     * @param geoStan the GeoStan record
     * @param fp the find properties
     * @param index the current index for a multi-candidate result
     * @param isCenterline indicates if a centerline match
     * @param gsFindReturnCode the return code for the GeoStan find callout
     * @param preferences the preferences
     * @param useMultipleDataFetch whether to use getMultipleData or not
     * @param isPostalGeocode indicates if this is a postal geocode
     * @param response the Response in progress
     * @param lang the language
     * @param inputAddress the input address
     * @throws GeocodingException
     * @throws GeoStanException 
     */
    public GeoStanCandidate(GeoStan geoStan, FindProps fp, short index, boolean isCenterline, short gsFindReturnCode, Preferences preferences, boolean useMultipleDataFetch, boolean isPostalGeocode
    		, Response response, String lang, Address inputAddress) throws GeocodingException, GeoStanException {

        address.setCountry(DEFAULT_COUNTRY);
        String matchCode = geoStan.getData(17);
        
        String intersection = getOutputDataField(geoStan, 35, index, gsFindReturnCode, useMultipleDataFetch);
        boolean isIntersection = false;
        // The first character of this field selects between the intersection and non-intersection
        // key groups.
        if (intersection.charAt(0) == 'T') {
        	isIntersection = true;
        }

        ReturnFieldsDescriptor returnFieldsDescriptor = null;
        // With no preferences, or when all candidate info is requested, the descriptor stays null
        // and every optional field group is fetched.
        if (preferences != null && ! preferences.isReturnAllCandidateInfo()) {
            returnFieldsDescriptor = preferences.getReturnFieldsDescriptor();
        }

        boolean returnMatchDescriptor = returnFieldsDescriptor == null || returnFieldsDescriptor.isReturnMatchDescriptor();
        boolean returnUnitFields = returnFieldsDescriptor == null || returnFieldsDescriptor.isReturnUnitInformation();
        boolean returnStreetFields = returnFieldsDescriptor == null || returnFieldsDescriptor.isReturnStreetAddressFields();

        Set<Integer> keySet = new HashSet<>();

        // always add BASE_ADDRESS no matter what
        addFieldsToRequest(GeoStanAddressGroups.BASE_ADDRESS_KEY_SET, null, keySet);

        addFieldsToRequest(GeoStanAddressGroups.OPTIONAL_ADDRESS_KEY_SET, returnFieldsDescriptor, keySet);

        if (useMultipleDataFetch) {
            addFieldsToRequest(GeoStanAddressGroups.REVERSE_GEOCODE_KEY_SET, null, keySet);
            addFieldsToRequest(GeoStanAddressGroups.OPTIONAL_REVERSE_GEOCODE_KEY_SET, returnFieldsDescriptor, keySet);
        }

        if (returnUnitFields) {
            // unit fields
            keySet.add(29);
            keySet.add(30);
        }

        // Street fields are fetched for MATCH_SCORE too, even when street fields themselves were
        // not requested.
        if (returnStreetFields || GeocodeUtils.shouldReturnField("MATCH_SCORE", preferences)) {
            // street fields
            keySet.add(20);
            keySet.add(24);
            keySet.add(22);
            keySet.add(27);
        }

        if (isIntersection) {
        	addFieldsToRequest(GeoStanAddressGroups.INTERSECTION_KEY_SET, returnFieldsDescriptor, keySet);
        }
        else {
        	addFieldsToRequest(GeoStanAddressGroups.NON_INTERSECTION_KEY_SET, returnFieldsDescriptor, keySet);
        }
        
        // DPV output
        boolean outputDPV = fp.contains(1033) && fp.getBool(1033);
        if (outputDPV) {
        	addFieldsToRequest(GeoStanAddressGroups.DPV_KEY_SET, returnFieldsDescriptor, keySet);
         }
        
        // LACSLink output
        boolean outputLACSLink = fp.contains(1035) && fp.getBool(1035);
        if (outputLACSLink) {
        	addFieldsToRequest(GeoStanAddressGroups.LACSLINK_KEY_SET, returnFieldsDescriptor, keySet);
         }
        
        // SuiteLink output
        boolean outputSuiteLink = fp.contains(1044) && fp.getBool(1044); 
        if (outputSuiteLink) {
        	addFieldsToRequest(GeoStanAddressGroups.SUITELINK_KEY_SET, returnFieldsDescriptor, keySet);
        }
        
        // match code and location code
        keySet.add(17);
        keySet.add(14);
        
        // The key order is fixed once here. The returned values line up with requestKeys by
        // position, and both go to the mapping step together, so later lookups find a field's
        // value through indexOf on this same list.
        List<Integer> requestKeys = new ArrayList<>();
        requestKeys.addAll(keySet);

        List<String> values = makeRequestAndReturnValues(requestKeys, geoStan, index, gsFindReturnCode, false, useMultipleDataFetch);

        // One range holding one unit is created before population, so the mapping step has them to
        // fill.
        CandidateRange range = new CandidateRange();
        ranges.add(range);
        com.mapinfo.geocode.api.CandidateRangeUnit unit = new CandidateRangeUnit();
        range.getUnits().add(unit);

        GeoStanAddressMapping.populateCandidateValues(requestKeys, values, this, range, unit, returnFieldsDescriptor);

        {
	        int matchCodeIdx = requestKeys.indexOf(17);
	        if (matchCodeIdx >= 0) {
	            matchCode = values.get(matchCodeIdx);
	            if (! GeocodeUtils.shouldReturnField("MATCH_CODE", preferences)) {
	                getAddress().getCustomFields().remove("MATCH_CODE");
	            }
	        }
        }
        
        matchCode = getAndCleanup("MATCH_CODE", 17, preferences, requestKeys, values);
        String locationCode = getAndCleanup("LOC_CODE", 14, preferences, requestKeys, values);
        
        // DPV false positive check
        {
        	int checkIdx = requestKeys.indexOf(530);
 	        if (checkIdx >= 0) {
 	            String value = values.get(checkIdx);
 	            seedLogger(geoStan, 530, value);           		
            }
        }
        
        // LACSLink false positive check
        {
        	int checkIdx = requestKeys.indexOf(538);
 	        if (checkIdx >= 0) {
 	            String value = values.get(checkIdx);
 	            seedLogger(geoStan, 538, value);           		
            }
        }
        
        if (GeocodeUtils.shouldReturnField("LANGUAGE", preferences)) {
            // A null or blank language falls back to "en".
            String language = ((lang == null) || (lang.trim().length() == 0)) ? USA_DEFAULT_LANGUAGE : lang;
            addIfNotEmpty(address.getCustomFields(), "LANGUAGE", language);
        }
        
        if (GeocodeUtils.shouldReturnField(DATATYPE_NAME, preferences)) {
        	int dataTypeIdx = requestKeys.indexOf(540);
        	if (dataTypeIdx >= 0) {
        		final String val = values.get(dataTypeIdx);
        		if (!StringUtils.isEmpty(val)) {
        			address.addCustomField(DATATYPE_NAME, GeoStanBase.DataSetStatus.getDataTypeName(Short.valueOf(val)));
        		}
        	}
        }


        if (GeocodeUtils.shouldReturnField("MATCHED_DB", preferences)) {
            addIfNotEmpty(address.getCustomFields(), "MATCHED_DB", getSourceDictionary());
        }
        // Requesting MATCH_SCORE puts the match code under MATCH_CODE even when the removal above
        // dropped it.
        if (GeocodeUtils.shouldReturnField("MATCH_SCORE", preferences)) {
            addIfNotEmpty(address.getCustomFields(), "MATCH_CODE", matchCode);
        }
        
        // The centerline request is always unfiltered, and its keys go through
        // getCenterlineDataField.
        if (isCenterline) {
            // do a second request for the components of the centerline block group
            Set<Integer> centerlineKeyList = new HashSet<>();
            addFieldsToRequest(GeoStanAddressGroups.CENTERLINE_KEY_SET, null, centerlineKeyList);

            // An empty key set skips the request, which would otherwise return null.
            if (! centerlineKeyList.isEmpty()) {
            	List<Integer> centerlineKeys = new ArrayList<>();
            	centerlineKeys.addAll(centerlineKeyList);
            	List<String> centerlineValues = makeRequestAndReturnValues(centerlineKeys, geoStan, index, gsFindReturnCode, true, useMultipleDataFetch);
                GeoStanAddressMapping.populateCenterlineValues(centerlineKeys, centerlineValues, this);
            }
        }

        // A ZIP-centroid match code ("Z" plus at most one hex digit) is rewritten before
        // getPrecisionLevel reads precisionCode. A four-character plus-4 gives Z3 (level 5),
        // anything else gives Z1 (level 3).
        if (!isPostalGeocode) {
            // fix up non-postal results which are a zip centroid before calculating precision level
            if (matchCode.matches("Z[0-9A-F]?")) {
                if (address.getPostCode2() != null && address.getPostCode2().length() == 4) {
                    precisionCode = "Z3";
                } else {
                    precisionCode = "Z1";
                }
            }
        }

        precisionLevel = getPrecisionLevel(precisionCode, locationCode);
        address.setMainAddressLine(formattedStreetAddress);
        address.setAddressLastLine(formattedLocationAddress);

        // copy matching information
        if (returnMatchDescriptor || (returnFieldsDescriptor != null && returnFieldsDescriptor.isReturnAllCustomFields()) || GeocodeUtils.shouldReturnField("MATCH_SCORE", preferences)) {
            copyMatchingInformation(matchCode, locationCode, inputAddress);
        }

        // add the lat/lon, as integer values if requested
        boolean returnIntegerLatLon = false;
        if (preferences != null && preferences.getCustomPreferences() != null) {
            String checkVal = preferences.getCustomPreferences().get("RETURN_LAT_LON_AS_INTEGER_VALUE");
            // Boolean.valueOf accepts only "true", in any case. Any other value keeps the decimal
            // degrees.
            returnIntegerLatLon = checkVal != null && Boolean.valueOf(checkVal);

            if (returnIntegerLatLon && point != null) {
                // Degrees scale to integer millionths, so -73.985656 becomes -73985656. Plus or
                // minus 180 degrees is plus or minus 180000000, which fits in an int.
                double x = point.getX() * LOCATION_DIVISOR;
                double y = point.getY() * LOCATION_DIVISOR;
                int xint = (int)Math.round(x);
                int yint = (int)Math.round(y);
                
                // override the original value
                address.getCustomFields().put("LON", String.valueOf(xint));
                address.getCustomFields().put("LAT", String.valueOf(yint));
            }
        }

        // Decimal values overwrite LON and LAT only when LON is already present, so this never
        // adds coordinates that were not requested.
        if (! returnIntegerLatLon && point != null && address.getCustomFields().containsKey("LON")) {
            // override the original value
            address.getCustomFields().put("LON", String.valueOf(point.getX()));
            address.getCustomFields().put("LAT", String.valueOf(point.getY()));
        }

        if (GeocodeUtils.shouldReturnField(CONFIDENCE, preferences)) {
            // The calculator receives this candidate and precisionCode, so it runs after precision
            // and matching information are set. A null response passes null custom values.
            final int confidence = ConfidenceCalculator.getMatchConfidence(matchCode, response == null ? null : response.getCustomValues(), this, precisionCode);
            address.addCustomField(CONFIDENCE, String.valueOf(confidence));
        }
        
        // The geohash is built last, from the final coordinates and precision code.
        addGeoHash(preferences);
    }

	/**
	 * Returns null when the field was not fetched. The value is still returned for internal use
	 * when the field is removed from the output.
	 */
	private String getAndCleanup(String field, int gsField, Preferences preferences, List<Integer> requestKeys,
			List<String> values) {
		String value = null;
		int fieldIdx = requestKeys.indexOf(gsField);
		if (fieldIdx >= 0) {
			value = values.get(fieldIdx);
			if (! GeocodeUtils.shouldReturnField(field, preferences)) {
			    getAddress().getCustomFields().remove(field);
			}
		}
		return value;
	}
	
    /**
     * A non-empty RETURN_GEOHASH preference decides on its own: only "true", in any case, enables
     * the geohash, and any other value disables it even if GEOHASH was requested as a field. When
     * it is missing or empty, the field request decides.
     */
    private boolean geoHashToBeReturned(Preferences preferences) {
		if (preferences != null && preferences.getCustomPreferences() != null) {
			String value = preferences.getCustomPreferences().get("RETURN_GEOHASH");
			if (StringUtils.isNotEmpty(value)) {
				return "true".equalsIgnoreCase(value);
			}
		}
    	return GeocodeUtils.shouldReturnField(GEOHASH, preferences);
	}

	private void addGeoHash(Preferences preferences) {
        // Precision codes starting with "R" never get a geohash.
        if (!getPrecisionCode().startsWith("R") && geoHashToBeReturned(preferences)) {
			int geoHashLevel;
        	try
			{
				// Missing preferences, a missing GEOHASH_LEVEL or a non-numeric value all fall
				// back to the default level.
				geoHashLevel = Integer.valueOf(preferences.getCustomPreferences().get("GEOHASH_LEVEL"));
			}
			catch(NumberFormatException | NullPointerException e)
			{
				geoHashLevel = DEFAULT_GEOHASH_LEVEL;
			}
	
			// Out-of-range levels reset to 12 rather than to the nearest bound, so 0 gives 12 and
			// 15 gives 12.
			if (geoHashLevel < MIN_GEOHASH_LEVEL || geoHashLevel > DEFAULT_GEOHASH_LEVEL)
			{
				geoHashLevel = DEFAULT_GEOHASH_LEVEL;
			}

			getAddress().addCustomField(GEOHASH, GeoHash.encode(getX(), getY(), geoHashLevel).getHash());
		}
	}

    /**
     * Copies information from a GeoStan geographic query into result item.
     * @param geographicQueryEx the geographic query result
     * @param preferences the preferences
     * @param response the Response in progress
     * @param isGeographicFallback indicates if this is a geographic fallback
     */
    public GeoStanCandidate(GeographicQueryEx geographicQueryEx, Preferences preferences, Response response, boolean isGeographicFallback) {
        address.setCountry(DEFAULT_COUNTRY);
        address.setAreaName1(geographicQueryEx.outState);
        address.setAreaName2(geographicQueryEx.outCounty);
        address.setAreaName3(geographicQueryEx.outCity);

        String sLat = geographicQueryEx.outLat;
        String sLon = geographicQueryEx.outLong;

        // Lat and lon arrive as integer millionths, so "40748817" becomes 40.748817. If either is
        // empty, no point is set.
        if (! sLat.isEmpty() && ! sLon.isEmpty()) {
            final DirectPosition dp = new DirectPosition();
            dp.setY(Double.parseDouble(sLat)/LOCATION_DIVISOR);
            dp.setX(Double.parseDouble(sLon)/LOCATION_DIVISOR);
            point = new Point(SPATIAL_INFO, dp);
        }

        {
            precisionCode = geographicQueryEx.outResultCode;

            String locationCode = geographicQueryEx.outLocCode;
            precisionLevel = getPrecisionLevel(precisionCode, locationCode);

        }

        // Every geographic candidate carries this marker, whether or not it was requested.
        address.addCustomField(GeocodeType.GEOGRAPHIC.name(), "true");

        if (GeocodeUtils.shouldReturnField(CONFIDENCE, preferences)) {
        	String confidence = "0";
        	// The most specific area name present wins: city 35, county 30, state 25, none 0.
        	if (!StringUtils.isEmpty(address.getAreaName3())) {
        		confidence = "35";
        	}
        	else if (!StringUtils.isEmpty(address.getAreaName2())) {
        		confidence = "30";
        	}
        	else if (!StringUtils.isEmpty(address.getAreaName1())) {
        		confidence = "25";
        	}
            address.addCustomField(CONFIDENCE, confidence);
        }
        
        ReturnFieldsDescriptor returnFieldsDescriptor = null;
        if (preferences != null && ! preferences.isReturnAllCandidateInfo()) {
            returnFieldsDescriptor = preferences.getReturnFieldsDescriptor();
        }

        // Unlike the address constructor, this one also returns the match descriptor when all
        // custom fields are requested.
        boolean returnMatchDescriptor = returnFieldsDescriptor == null || returnFieldsDescriptor.isReturnMatchDescriptor() || returnFieldsDescriptor.isReturnAllCustomFields();
        if (returnMatchDescriptor) {
            matchedFields = new GeocodeMatchFields();
            // G3 marks city, county and state, G2 marks county and state, and G1 marks state only.
            // Case is ignored.
            if (precisionCode.equalsIgnoreCase("G3")) {
                matchedFields.setMatchOnAreaName3(true);
                matchedFields.setMatchOnAreaName2(true);
                matchedFields.setMatchOnAreaName1(true);
            }
            if (precisionCode.equalsIgnoreCase("G2")) {
                matchedFields.setMatchOnAreaName2(true);
                matchedFields.setMatchOnAreaName1(true);
            }
            if (precisionCode.equalsIgnoreCase("G1")) {
                matchedFields.setMatchOnAreaName1(true);
            }
        }

        addGeoHash(preferences);
    }

    /**
     * Adds key IDs from the requestKeys list to the keyList set if the requestKeys list corresponds to a GeoStan custom field
     * and if the returnFieldsDescriptor contains the key.
     * 
     * If the returnFieldsDescriptor is null or it contains a "return all custom fields" flag then the keys are added without
     * checking the returnFieldsDescriptor.
     * 
     * @param requestKeys A list of GeoStan key IDs
     * @param returnFieldsDescriptor a list of fields to return. This is really a list of the names of the actual fields in the candidate object
     * @param keyList The list that the GeoStan keys will be added to
     */
    protected void addFieldsToRequest(List<Integer> requestKeys, ReturnFieldsDescriptor returnFieldsDescriptor, Set<Integer> keyList) {
        // A null descriptor, or one asking for all custom fields, adds every key unfiltered.
        // Otherwise a key is added when any of its converted custom names is requested, and empty
        // names never match. The set collapses keys that several groups share.
        if (returnFieldsDescriptor == null || returnFieldsDescriptor.isReturnAllCustomFields()) {
            keyList.addAll(requestKeys);
        }
        else {
            for (int gsKeyID : requestKeys) {
            	List<String> keys = GeoStanAddressMapping.lookupCustomKey(gsKeyID);
            	for (String key : keys) {
            		key = GeoStanAddressMapping.convertFieldName(key);
	                if (!StringUtils.isEmpty(key) && returnFieldsDescriptor.getKeysOfCustomFieldsToReturn().contains(key)) {
	                    keyList.add(gsKeyID);
	                }
            	}
            }
        }
    }

    /**
     * Makes calls to the GeoStan API to get parsed fields (like unit number) or other data fields (like lat/lon) and returns a list of the values.
     * The elements in requestKeys correspond by position to elements in the list of values returned.
     * 
     * @param requestKeys the GeoStan key IDs to look up
     * @param geoStan the JGeoStan object
     * @param candidateIndex the current index for a multi-candidate result
     * @param gsFindReturnCode the return code for the GeoStan findSingle / findMulti callout
     * @param isCenterline whether or not we are looking up centerline fields
     * @param useMultipleDataFetch Whether to use getMultipleData or not
     * @return A list of values corresponding to the keys returned by GeoStan. 
     * @throws GeocodingException
     */
    protected List<String> makeRequestAndReturnValues(List<Integer> requestKeys, GeoStan geoStan, short candidateIndex, short gsFindReturnCode, boolean isCenterline, boolean useMultipleDataFetch) throws GeocodingException {
        // Returns null for null or empty keys or a null GeoStan, and otherwise issues one GeoStan
        // call per key.
        if ((requestKeys != null && ! requestKeys.isEmpty()) && geoStan != null) {
            List<String> values = new ArrayList<>(requestKeys.size());
            for (int k : requestKeys) {
                if (isCenterline) {
                	String value = getCenterlineDataField(geoStan, k, candidateIndex, gsFindReturnCode, useMultipleDataFetch);
                    values.add(value);                	
                }
                else {
                	String value = getOutputDataField(geoStan, k, candidateIndex, gsFindReturnCode, useMultipleDataFetch); 
                    values.add(value);
                }
            }

            return values;
        }

        return null;
    }
    
	/**
	 * Only the DPV value "Y" or the LACSLink value "F" triggers a false-positive report. Any other
	 * value is ignored.
	 */
	private void seedLogger(GeoStan geoStan, int baseProperty, String value) throws GeocodingException, GeoStanException {
		if (530 == baseProperty) {
	        if ("Y".equals(value)) {
	        	FalsePositiveHeader header1 = geoStan.getDpvFalsePosHeaderStats();
	        	FalsePositiveDetail detail = geoStan.getDpvFalsePosDetail();
	        	String header = geoStan.formatDpvFalsePosHeader(header1);
	        	String message = geoStan.formatDpvFalsePosDetail(detail);
	        	seedLogger(header, message);
	        }
		} else if (538 == baseProperty) {
	        if ("F".equals(value)) {
	        	FalsePositiveHeader header1 = geoStan.getLACSFalsePosHeaderStats();
	        	FalsePositiveDetail detail = geoStan.getLACSFalsePosDetail();
	        	String header = geoStan.formatLACSFalsePosHeader(header1);
	        	String message = geoStan.formatLACSFalsePosDetail(detail);
	        	seedLogger(header, message);
	        }
		}
	}
	
	/**
	 * Without a seed logger in context, the report goes to debug logging only, and is dropped when
	 * debug is off.
	 */
	private void seedLogger(String header, String message) {
		SeedLogger seedLogger = LoggerContext.getSeedLoggerOrNull();
		if (seedLogger != null) {
			seedLogger.log(header, message);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Seed Record Failure");
				logger.debug(header);
				logger.debug(message);
			}			
		}
	}

    private void copyMatchingInformation(String matchCode, String locationCode, Address inputAddress) throws GeocodingException {
        matchedFields = new GeocodeMatchFields();
        Character zeroChar = matchCode.charAt(0);

        // see GeoStan docs for match descriptor codes

        // E codes: calculate the matched fields from the input address if the location code is a ZIP centroid

        if (zeroChar.charValue() == 'E') {
            if (StringUtils.isNotEmpty(locationCode) && 'Z' == locationCode.charAt(0)) {
                 ECodeMatchCalculation.calculate(matchedFields, inputAddress, getAddress());
            }
            return;
        }

        // A Z code of three or more characters takes this branch, so its third character is read
        // as street bits.
        if (matchCode.length() >= 3) {

            // address number is an eligible field for S, A, J, Q, T and U match codes
            if (zeroChar.charValue() == 'S' || zeroChar.charValue() == 'A' || zeroChar.charValue() == 'J' || zeroChar.charValue() == 'Q' || zeroChar.charValue() == 'T' || zeroChar.charValue() == 'U')
            {
                matchedFields.setMatchOnAddressNumber(true);
            }

            Character aChar = matchCode.charAt(1);
            // Character.getNumericValue turns a hex digit into 0..15 ('A' gives 10). A cleared bit
            // means that field matched. For example, "S80" has second char '8' (binary 1000), so
            // ZIP, city and state match but plus 4 does not. A non-digit gives -1, which has every
            // bit set, so nothing matches.
            int iMatchBits = Character.getNumericValue(aChar.charValue());

            // zip code
            if ((iMatchBits & 0x1) == 0)
                matchedFields.setMatchOnPostCode1(true);

            // city name
            if ((iMatchBits & 0x2) == 0)
                matchedFields.setMatchOnAreaName3(true);

            // State
            if ((iMatchBits & 0x4) == 0)
                matchedFields.setMatchOnAreaName1(true);


            // Plus 4
            if ((iMatchBits & 0x8) == 0)
                matchedFields.setMatchOnPostCode2(true);


            aChar = matchCode.charAt(2);
            iMatchBits = Character.getNumericValue(aChar.charValue());

            // street type
            if ((iMatchBits & 0x1) == 0)
                matchedFields.setMatchOnStreetType(true);
            // suffix directional  north, south
            if ((iMatchBits & 0x2) == 0)
                matchedFields.setMatchOnStreetDirectional(true);

            // prefix directional north, south
            if ((iMatchBits & 0x4) == 0)
                matchedFields.setMatchOnStreetDirectional(true);

            // street name
            if ((iMatchBits & 0x8) == 0)
                matchedFields.setMatchOnStreetName(true);

            // X and Y codes have an extra byte
            if (((zeroChar.charValue() == 'X') || (zeroChar.charValue() == 'Y')) && matchCode.length() == 4)
                {
                aChar = matchCode.charAt(3);
                iMatchBits = Character.getNumericValue(aChar.charValue());

                // street type
                if ((iMatchBits & 0x1) == 0)
                    matchedFields.setMatchOnStreetType(true);
                // suffix directional  north, south
                if ((iMatchBits & 0x2) == 0)
                    matchedFields.setMatchOnStreetDirectional(true);

                // prefix directional north, south
                if ((iMatchBits & 0x4) == 0)
                    matchedFields.setMatchOnStreetDirectional(true);

                // street name
                if ((iMatchBits & 0x8) == 0)
                    matchedFields.setMatchOnStreetName(true);
                }
        }
        else if ((matchCode.length() >= 2) && (zeroChar.charValue() == 'Z'))
            {
            int iMatchBits = Character.getNumericValue(matchCode.charAt(1));

            // zip code
            if ((iMatchBits & 0x1) == 0)
                matchedFields.setMatchOnPostCode1(true);
            // City Name
            if ((iMatchBits & 0x2) == 0)
                matchedFields.setMatchOnAreaName3(true);

            // State
            if ((iMatchBits & 0x4) == 0)
                matchedFields.setMatchOnAreaName1(true);

            // Plus4 code
            if ((iMatchBits & 0x8) == 0)
                matchedFields.setMatchOnPostCode2(true);

            }

        // All street fields count as matched only when the number, name, type and directional all
        // matched. Either the prefix or the suffix directional bit sets the single directional
        // flag.
        if (matchedFields.isMatchOnAddressNumber()
                && matchedFields.isMatchOnStreetName()
                && matchedFields.isMatchOnStreetType()
                && matchedFields.isMatchOnStreetDirectional())
        {
            matchedFields.setMatchOnAllStreetFields(true);
        }
    }

    private String getOutputDataField(GeoStan geoStan, int dataField, short index, short gsFindReturnCode, boolean isUseMultipleData) throws GeocodingException {
        try {
        	// The first candidate of a call that returned 0 is read directly. Any other candidate
        	// is read by index when getMultipleData is in use, and otherwise from the current
        	// record.
        	if (index == 0 && gsFindReturnCode == 0) {
        		return geoStan.getData(dataField);
        	}
        	else {
	            if (isUseMultipleData) {
	            	return geoStan.getMultipleData(dataField, index);
	            }
	            else {
	            	return geoStan.getData(dataField);
	            }
        	}                
        }
        catch (GeoStanException gse) {
            // SLF4J treats the trailing exception as the throwable, so its stack trace is logged.
            // Every GeoStan failure surfaces as a fatal GeocodingException.
            logger.debug("GeoStan Exception caught while transferring data from GeoStan to candidate, field name: {}, candidate index: {}", dataField, index, gse);
            throw new GeocodingException(gse.getMessage(), ExceptionCode.MAPMARKER_FATAL_EXCEPTION, gse);
        }
    }
     
    private String getCenterlineDataField(GeoStan geoStan, int dataField, short index, short gsFindReturnCode, boolean isUseMultipleData) throws GeocodingException {
        try {
	    	// In the first-candidate case only, centerline fields come from getCenterlineData.
	    	// Every other case reads the same sources as getOutputDataField.
	    	if (index == 0 && gsFindReturnCode == 0) {
	    		return geoStan.getCenterlineData(dataField);
	    	}
	    	else {
	            if (isUseMultipleData) {
	            	return geoStan.getMultipleData(dataField, index);
	            }
	            else {
	            	return geoStan.getData(dataField);
	            }
	    	}
        }
        catch (GeoStanException gse) {
            logger.debug("GeoStan Exception caught while transferring data from GeoStan to candidate, field name: {}, candidate index: {}", dataField, index, gse);
            throw new GeocodingException(gse.getMessage(), ExceptionCode.MAPMARKER_FATAL_EXCEPTION, gse);
        }
    }

    /**
     * Any result code not listed below maps to 0. S and M codes need at least two characters,
     * while Z and G codes must be exactly two.
     */
    private int getPrecisionLevel(String georesult, String locCode) {
        // maps the GeoStan result code to a precision level
        int retVal = 0;
        if( StringUtils.isEmpty(georesult) ) return retVal;
        
        // Location code AP05 gives level 19 whatever the result code is, but only once the result
        // code is non-empty.
        if (StringUtils.isNotEmpty(locCode) && "AP05".equals(locCode)) {
        	return 19;
        }

        char c1 = georesult.charAt(0);

        if((c1 == 'S' || c1 == 'M') && georesult.length() >= 2)
        {
            switch( georesult.charAt(1) )
            {									// Result Codes:
                case '0':    retVal = 0; break;	// No Match
                case '1':    retVal = 3; break;	// Rooftop match
                case '2':    retVal = 4; break;	// Point-Level Interpolated match
                case '3':    retVal = 5; break;	// Property centroid match
                case '4':    retVal = 2; break;	// Street Intersection Match
                case '5':    retVal = 1; break;	// Street Centerline Interpolated Match
                case '6':    retVal = 12; break;	// Street Address Services address match
                case '7':    retVal = 17; break;	// Diced-Centroid match
                case '8':    retVal = 16; break;	// Diced Centroid address match
                case 'C':    retVal = 18; break;	// Census Block Centroid match
                case 'X':    retVal = 6; break;		// Multiple Rooftop matches
            }
        }

        if( c1 == 'Z' && georesult.length() == 2 )
        {
            switch( georesult.charAt(1) )
            {									// Postal Result Codes:
                case '0':    retVal = 3; break;	// ZIP+4 centroid
                case '1':    retVal = 3; break;	// ZIP+2 centroid
                case '2':    retVal = 4; break;	// Interpolated ZIP+4 centroid
                case '3':    retVal = 5; break;	// Interpolated 5-digit ZIP centroid
                case '6':    retVal = 3; break;	// Most Centrally Located Address
            }
        }

        if( c1 == 'G' && georesult.length() == 2 )
        {
            switch( georesult.charAt(1) )
            {									// Geographic Codes
                case '1':    retVal = 8; break;		// Municipality match level
                case '2':    retVal = 9; break;		// County match level
                case '3':    retVal = 10; break;	// State or Province match level
            }
        }

        return retVal;
    }

    /**
     * A null or empty value leaves any existing entry untouched.
     */
    protected void addIfNotEmpty(Map<String, String> map, String key, String value)
    {
        if (value != null && value.length() > 0)
        {
            map.put(key, value);
        }
    }


}
