package com.pb.geocoder.geostan.util;

import com.mapinfo.geocode.api.CandidateRange;
import com.mapinfo.geocode.api.CandidateRangeUnit;
import com.pb.geocoder.geostan.converter.GeoStanCandidate;

import java.util.Collections;
import java.util.Map;

/**
 * Class to compute the match confidence from a match code. 
 *
 */
public class ConfidenceCalculator {
    /**
     * Returns the confidence of a match computed from the match code. 
     * 
     * @param matchCode the match code of the candidate
     * @param customValues the parsed input values
     * @param address the matched candidate
     * @param precisionCode the precision code of the candidate
     * @return the confidence, rounded to the nearest integer
     */
    public static int getMatchConfidence(final String matchCode, Map<String,String> customValues,
                GeoStanCandidate address, String precisionCode) {
        //No match - no confidence
        if ((matchCode == null) || (matchCode.equals(""))) {
            return 0;
        }
        
        //Rounded to nearest one percent at end

        //Currently using deductive method, so starting off with full confidence
        double dblConfidence = 100.0;

        //Base deduction for a field whose input value was present but not matched
        double dblValueAddNotMatched = 7.5;

        //Base deduction for a field whose input value was missing
        double dblMissingAdd = 3.75;
        
        // Set by bit 8 or bit 1 of the first hex digit; when set, the postcode is compared.
        boolean checkZip = false;

        char letter = matchCode.charAt(0);
        
        // Code E with a precision code starting with Z is scored like Z; otherwise confidence
        // comes only from the candidate's LOC_CODE.
        if (letter == 'E'){    
            if (precisionCode != null && precisionCode.startsWith("Z")){
                letter = 'Z';
            } else { 
                return handleFallbackConfidence((address.getCustomFieldValue("LOC_CODE")));
            }
        }
        
        //Deal with special cases that aren't full match codes
        switch (letter) {
            case 'Z':
                return 50;
            case 'N':
                return 100;
            default:
                // Treats missing parsed input as all fields absent, so the smaller missing-value
                // deductions apply.
                if (customValues == null) {
                    customValues = Collections.emptyMap();
                }
                break;
        }
        
        //Area Name 1
        String hexDigit = String.valueOf(matchCode.charAt(1));
        // The match code needs at least three characters, and the second and third must be hex
        // digits, or this throws.
        int num = Integer.parseInt(hexDigit, 16);

        if (num > 7) {
            checkZip = true;
        }

        // Bit 4 of the digit covers area name 1, bit 2 area name 3, and bit 1 postcode 2, which
        // only sets the postcode check. For example, digit C gives 12, so area name 1 is deducted
        // and the postcode is checked.
        if (num % 8 >= 4) {
            if (!customValues.containsKey("PARSED_INPUT_AREA_NAME_1")) {
                dblConfidence -= (dblMissingAdd);
            }
            else {
                dblConfidence -= (dblValueAddNotMatched * 1.0);
            }
        }

        //Area Name 3
        if (num % 4 >= 2) {
            if (!customValues.containsKey("PARSED_INPUT_AREA_NAME_3")) {
                // 3.75 / 1.5 = 2.5 points when absent, and 7.5 / 1.5 = 5 points when present but
                // not matched.
                dblConfidence -= (dblMissingAdd / 1.5);
            }
            else {
                dblConfidence -= (dblValueAddNotMatched / 1.5);
            }
        }

        //Do not deduct point for postcode 2
        if (num % 2 == 1) {
            checkZip = true;
        }

        //Street (name)
        hexDigit = String.valueOf(matchCode.charAt(2));
        num = Integer.parseInt(hexDigit, 16);

        // The third character's bits 8, 4, 2 and 1 cover street name, post directional, pre
        // directional and post type. The last three each cost a third of the base: 1.25 or 2.5
        // points.
        if (num > 7) {
            if (!customValues.containsKey("PARSED_INPUT_STREET_NAME")) {
                dblConfidence -= (dblMissingAdd);
            }
            else {
                dblConfidence -= (dblValueAddNotMatched);
            }
        }

        //Street Directional Post 1
        if (num % 8 >= 4) {
            if (!customValues.containsKey("PARSED_INPUT_STREET_POST_DIRECTIONAL")) {
                dblConfidence -= (dblMissingAdd / 3.0);
            }
            else {
                dblConfidence -= (dblValueAddNotMatched / 3.0);
            }
        }

        //Street Directional Pre 1
        if (num % 4 >= 2) {
            if (!customValues.containsKey("PARSED_INPUT_STREET_PRE_DIRECTIONAL")) {
                dblConfidence -= (dblMissingAdd / 3.0);
            }
            else {
                dblConfidence -= (dblValueAddNotMatched / 3.0);
            }
        }

        //Street Type Post 1
        if (num % 2 == 1) {
            if (!customValues.containsKey("PARSED_INPUT_STREET_POST_TYPE")) {
                dblConfidence -= (dblMissingAdd / 3.0);
            }
            else {
                dblConfidence -= (dblValueAddNotMatched / 3.0);
            }
        }
        
        if (checkZip) {
            String zipIn = customValues.get("PARSED_INPUT_POST_CODE_1");
            // Inputs of four characters or fewer get the full 11.25-point deduction without any
            // comparison.
            if ((zipIn != null) && (zipIn.length() > 4)) {
                String zipOut = address.getPostCode1();

                if (!zipIn.equals(zipOut)) {
                    dblConfidence -= (dblValueAddNotMatched * 1.5);
                }
            }
            else {
                dblConfidence -= (dblValueAddNotMatched * 1.5);
            }
        }
        
        
        String houseIn = customValues.get("PARSED_INPUT_ADDRESS_NUMBER");
        String houseOut = address.getAddressNumber();

        if ((houseIn != null) && (houseIn.length() != 0)) {
            if (!houseIn.equals(houseOut)) {
                dblConfidence -= (dblValueAddNotMatched);
            }
        }
        else if ((houseOut != null) && (houseOut.length() != 0)) {
            dblConfidence -= (dblMissingAdd);
        }
        
        String unitIn = customValues.get("PARSED_INPUT_UNIT_VALUE");
        String unitOut = address.getUnitValue();
        
        // With no direct unit value, falls back to the high unit value of the first unit in the
        // first range.
        if ((unitOut == null) && (address.getRanges() != null) && (address.getRanges().size() > 0)) {
            CandidateRange range = address.getRanges().get(0);
            if ((range.getUnits() != null) && (range.getUnits().size() > 0)) {
                CandidateRangeUnit unit = range.getUnits().get(0);
                unitOut = unit.getHighUnitValue();
            }
        }
           
        if ((unitIn != null) && (unitIn.length() != 0)) {
            if (!unitIn.equals(unitOut)) {
                dblConfidence -= (dblValueAddNotMatched / 3.0);
            }
        }
        else if ((unitOut != null) && (unitOut.length() != 0)) {
            dblConfidence -= (dblMissingAdd / 3.0);
        }
        if (dblConfidence > 50){
            String locCode = address.getCustomFieldValue("LOC_CODE");
            // A LOC_CODE starting with Z caps the score at 50; scores at or below 50 are left as
            // they are.
            if (locCode != null && !locCode.isEmpty() && locCode.charAt(0) == 'Z'){
                dblConfidence = 50;
            }
        }
        
        //Round it to nearest integer
        return (int) (dblConfidence + 0.5);
    }
    
    /**
     * Helper function to get a confidence value from a location code for a candidate.
     * 
     * @param locationCode - A string coming from the LOC_CODE custom field 
     * of a candidate.
     * @return - the fallback confidence from locCode
     */
    protected static int handleFallbackConfidence(final String locationCode) {
        // Codes that are empty or not recognised give 0.
        if (locationCode == null || locationCode.isEmpty()){
            return 0;
        }
        
        char charAt0 = locationCode.charAt(0);
        
        switch (charAt0){
        
        case 'C':
            return 75;
        case 'G':{
            // A bare G, or G followed by an unrecognised letter, falls through to 0.
            if (locationCode.length() > 1){
                char charAt1 = locationCode.charAt(1);
                switch (charAt1){
                case 'S':
                    return 25;
                case 'C':
                    return 30;
                case 'M':
                    return 35;
                }
            }
            break;
        }
        case 'Z':
            return 50; 
        }
        return 0;
    }
}
