package com.pb.geocoder.geostan;

import com.mapinfo.geocode.api.Candidate;
import com.mapinfo.geocode.api.GeoSerialize;
import com.mapinfo.geocode.api.Response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serializable snapshot of another Response. The lists and maps are shared with the source, not
 * copied.
 */
public class GeocoderResponse implements Response, GeoSerialize, Serializable {

    List<Candidate> candidates;
    int totalPossibleCloseMatchCandidates;
    int totalPossibleCandidates;
    Map<String,String> customValues;
    Set<String> customFieldKeys;

    public GeocoderResponse(Response response) {
        candidates = response.getCandidates();
        totalPossibleCandidates = response.getTotalPossibleCandidates();
        totalPossibleCloseMatchCandidates = response.getTotalMatches();
        customValues = response.getCustomValues();
    }

    /**
     * The counts are stored as strings. A null candidates list would throw here.
     */
    public Map<String,Object> convertToMap() {
        Map<String,Object> retVal = new HashMap<String,Object>();
        List<Object> arrayOfCands = new ArrayList<Object>();
        for ( Candidate cand : candidates ) {
            arrayOfCands.add(cand.convertToMap());
        }
        retVal.put("candidates",arrayOfCands);
        retVal.put("totalPossibleCandidates", String.valueOf(totalPossibleCandidates));
        retVal.put("totalPossibleCloseMatchCandidates", String.valueOf(totalPossibleCloseMatchCandidates));
        retVal.put("customValues",customValues );
        return retVal;
    }
        /**
         * This method returns the candidates of this response.
         * @return List A list of candidates for this response.
         */
        @Override
        public List<Candidate> getCandidates() {
            return candidates;
        }

        /**
         * This method will return the total possible number of candidate results.
         *
         * @see #getTotalMatches
         * @return The total number of available candidates.
         */
        @Override
        public int getTotalPossibleCandidates(){
            return totalPossibleCandidates;
        }

        /**
         * Method for getting the total number of close matches.
         *
         * @see #getTotalPossibleCandidates
         * @return The number of close matches.
         */
        @Override
        public int getTotalMatches(){
            return totalPossibleCloseMatchCandidates;
        }

        /**
         * Returns the additional fields as <code>String</code> values.
         *
         * @return <code>Map</code> of all additional fields.
         */
        @Override
        public Map<String,String> getCustomValues(){
            return customValues;
        }

        /**
         * Never assigned in the constructor, so this stays null.
         */
        public Set<String> getCustomFieldKeys(){
            return customFieldKeys;
        }

        public String getCustomFieldValue(String key){
            // Throws NullPointerException when the source had no custom values.
            return this.getCustomValues().get(key);
        }

}
