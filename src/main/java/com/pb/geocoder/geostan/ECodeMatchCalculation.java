/*
 * Decides, field by field, whether a geocoded output address agrees with the input address, and
 * writes six flags into a FieldsMatching object. Area names match on an equal parsed value or as
 * whole words in the input's last or main line. Postcodes match on an equal value or as substrings
 * of those lines, and the second postcode can also match the tail of the first input postcode. An
 * empty output value always yields false.
 */
package com.pb.geocoder.geostan;

import com.mapinfo.geocode.api.Address;
import com.mapinfo.geocode.api.FieldsMatching;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ECodeMatchCalculation {

    /**
     * All six setters run on every call, so every flag is overwritten. Each area level is compared
     * only with its own input level and the two free-text lines.
     */
    public static void calculate(FieldsMatching matchedFields, Address inputAddress, Address outputAddress) {
        matchedFields.setMatchOnAreaName1(
                match(
                        outputAddress.getAreaName1(),
                        inputAddress.getAreaName1(),
                        inputAddress.getAddressLastLine(),
                        inputAddress.getMainAddressLine()
                )
        );
        matchedFields.setMatchOnAreaName2(
                match(
                        outputAddress.getAreaName2(),
                        inputAddress.getAreaName2(),
                        inputAddress.getAddressLastLine(),
                        inputAddress.getMainAddressLine()
                )
        );
        matchedFields.setMatchOnAreaName3(
                match(
                        outputAddress.getAreaName3(),
                        inputAddress.getAreaName3(),
                        inputAddress.getAddressLastLine(),
                        inputAddress.getMainAddressLine()
                )
        );
        matchedFields.setMatchOnAreaName4(
                match(
                        outputAddress.getAreaName4(),
                        inputAddress.getAreaName4(),
                        inputAddress.getAddressLastLine(),
                        inputAddress.getMainAddressLine()
                )
        );
        matchedFields.setMatchOnPostCode1(
                matched(outputAddress.getPostCode1(), inputAddress.getPostCode1(), inputAddress.getAddressLastLine(), inputAddress.getMainAddressLine(), "", "")
        );
        matchedFields.setMatchOnPostCode2(
                matchedPostal2(outputAddress.getPostCode2(), inputAddress.getPostCode2(), inputAddress.getPostCode1(), inputAddress.getAddressLastLine(), inputAddress.getMainAddressLine(), "-", "")
        );
    }

    /**
     * The parsed input is compared without regard to case, but the line search uses case-sensitive
     * String.contains with no word boundaries. For example, output "02101" matches the last line
     * "Boston MA 02101-1234".
     */
    private static boolean matched(String outputValue, String inputValue, String inputLastLine, String inputMainLine, String prefix, String suffix) {
        if (StringUtils.isNotEmpty(outputValue)) {
            if (StringUtils.isNotEmpty(inputValue) && outputValue.equalsIgnoreCase(inputValue)) {
                return true;
            }
            if (StringUtils.isNotEmpty(inputLastLine) && inputLastLine.contains(prefix + outputValue + suffix)) {
                return true;
            }
            if (StringUtils.isNotEmpty(inputMainLine) && inputMainLine.contains(prefix + outputValue + suffix)) {
                return true;
            }
        }

        return false;
    }
    /**
     * Calls matched with prefix "-", so for output "1234" a line containing "02101-1234" matches.
     * Failing that, an input postcode1 of "021011234" (length 9, more than 5) that ends in "1234"
     * also matches. The length test runs on the untrimmed value.
     */
    private static boolean matchedPostal2(String outputValue, String inputValue, String inputPostalCode1, String inputLastLine, String inputMainLine, String prefix, String suffix) {
        if (StringUtils.isNotEmpty(outputValue)) {
            if(matched(outputValue, inputValue, inputLastLine, inputMainLine, prefix, suffix)) {
                return true;
            }
            if (StringUtils.isNotEmpty(inputPostalCode1) && inputPostalCode1.length() > 5 && inputPostalCode1.trim().endsWith(outputValue)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Both sides are lowercased before the search. Output "Boston" is found in "SOUTH BOSTON MA"
     * but not in "BOSTONIAN". Fallbacks are tried in order, and the first hit wins.
     */
    private static boolean match(String output, String parsedInput, String... fallbacks) {
        if (StringUtils.isNotEmpty(output)) {
            if (StringUtils.isNotEmpty(parsedInput) && parsedInput.equalsIgnoreCase(output)) {
                return true;
            }
            if (fallbacks != null && fallbacks.length > 0) {
                for(String fallback: fallbacks) {
                    if (StringUtils.isNotEmpty(fallback)) {
                        // whole-word match of the output value, taken literally
                        String patternString = "\\b(" + Pattern.quote(output.toLowerCase()) + ")\\b";
                        Pattern pattern = Pattern.compile(patternString);
                        Matcher matcher = pattern.matcher(fallback.toLowerCase());

                        if (matcher.find()) {
                            return true;
                        }
                    }
                }

            }
        }
        return false;
    }

}
