package com.pb.geocoder.geostan;

import com.mapinfo.geocode.api.Candidate;
import com.mapinfo.geocode.api.GeoSerialize;
import com.mapinfo.geocode.api.Response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * This class represents the response to a geocode. Candidates can be added
 * to it one at a time as they are discovered.
 *
 */
@SuppressWarnings("serial")
public class IntermediateGeocoderResponse implements Response, GeoSerialize, Serializable {

    private final static String newline = System.getProperty("line.separator");
    
    /**
     * Starts null and is set in the constructor; setCandidates may put null back, so readers check
     * for null before use.
     */
    private List<Candidate> candidates = null;
    /**
     * Set by the caller and independent of the list size; toString reports it as the total found.
     */
    private int totalPossibleCandidates = 0;
    /**
     * Kept apart from the list size; convertToMap exposes it as the close-match count.
     */
    private int totalMatches = 0;
    /** holds custom key.value pairs, such as PrintDetails, etc.
     *  These are NOT retuens as java objects but simple strings
     */
    private Map<String,String> customValues = new HashMap<String,String>();  


    /**
     * Constructor for Intermediate Geocoder Response
     */

    public IntermediateGeocoderResponse(){
        // Starts empty, so getCandidates and convertToMap see a list rather than null until
        // setCandidates replaces it.
        candidates = new ArrayList<>();
    }

    /**
     * Adds the key and value pair to the Custom values object. 
     * The values are protected so this can be overriden by
     * subclasses.
     * 
     * @param key - the key of the value to be added.
     * @param value - the string value to addd. it not added if it is null or empty.
     */
    protected void addIfNotNull(final String key, final String value)
    {
        // Both key and value must be non-empty; an empty value leaves any earlier entry for that
        // key in place rather than clearing it.
        if ((!StringUtils.isEmpty(value)) && (!StringUtils.isEmpty(key))) {
            customValues.put(key, value);
        }
    }
    
    /**
     * Add a possible candidate to a list 
     * @param candidate add the candidate for future response
     */
    void addCandidate(final Candidate candidate) {
        // Recreates the list after setCandidates(null), so adding never fails on a cleared
        // response.
        if (this.candidates == null) {
            this.candidates = new ArrayList<Candidate>();
        }
        this.candidates.add(candidate);
    }

    /**
     * Add an array of candidates
     * @param candidates the candidates to add
     */
    void addCandidates(final List<Candidate> candidates){
        // Each element goes through addCandidate so the null-list rule applies; a null argument
        // list throws.
        for (Candidate candidate : candidates) {
            this.addCandidate(candidate);
        }
    }
    
    /**
     * return the List of candidates
     * @return candidates
     */
    @Override
    public List<Candidate> getCandidates(){
        if (this.candidates == null){
            // Returns an immutable empty list, so callers cannot add to it in that state.
            return Collections.emptyList();
        }
        // Returns the live internal list, not a copy; changes made by the caller show up in this
        // response.
        return this.candidates;
    }

    /**
     * Set the List for candidates
     * @param candidates 
     */
    void setCandidates(final List<Candidate> candidates){
        // Stores the reference as given; the response then shares that list with the caller.
        this.candidates = candidates;
    }

    /**
     * Gets Total Possible Candidate Count
     */
    @Override
    public int getTotalPossibleCandidates() {
        return this.totalPossibleCandidates;
    }
    
    /**
     * Set Total Possible Candidate Count
     * @param value 
     */
    void setTotalPossibleCandidates(final int value){
        this.totalPossibleCandidates = value;
    }
    
    /**
     * Get Total matches from the Candidate List.
     * This is kept as a separate member from the list size.
     */
    @Override
    public int getTotalMatches()  {
        return this.totalMatches;
    }
    
    /**
     * Set Total matches from the Candidate List.
     * This is kept as a separate member from the list size.
     * @param value 
     */
    void setTotalMatches(final int value){
        this.totalMatches = value;
    }
    
    @Override
    public String toString()
    {
        StringBuilder res = new StringBuilder();
        res.append("Total candidates found: ");
        res.append(totalPossibleCandidates);
        res.append(newline);
        res.append("Total candidates returned: ");
        // Counts the candidates actually held, which may differ from the totals set separately.
        res.append((candidates != null ? candidates.size() : 0));
        res.append(newline);
        res.append("Total close candidates found: ");
        res.append(totalMatches);
        res.append(newline);
        res.append(newline);
        if (candidates != null) {
            int i=0;
            for (final Candidate cand : candidates) {
                res.append("Candidate ");
                // Candidates are numbered from 0 in list order.
                res.append(i++);
                res.append(":");
                res.append(newline);
                res.append(cand.toString());
                res.append(newline);
                res.append(newline);
            }
        }
        
        return res.toString();
    }    
       
    /**
     * Counts are written as strings; the candidate list is read with no null check, unlike
     * toString.
     */
    public Map<String, Object> convertToMap()
    {
        Map<String, Object> retVal = new HashMap<String, Object>();
        List<Object> arrayOfCands = new ArrayList<Object>();
        // Throws if setCandidates(null) was called and no candidate was added since.
        for (Candidate cand : candidates){
            arrayOfCands.add((cand).convertToMap());
        }
        
        retVal.put("candidates", arrayOfCands);
        retVal.put("totalPossibleCandidates", String.valueOf(totalPossibleCandidates));
        retVal.put("totalPossibleCloseMatchCandidates", String.valueOf(totalMatches));
        // Puts the live custom-value map in the result, not a copy.
        retVal.put("customValues", customValues);
        return retVal;
    }

    @Override
    public Map<String, String> getCustomValues() {
        // Returns the backing map, so changes made through it bypass the empty-value filter in
        // addIfNotNull.
        return customValues;
    }


    /**
     * Gets all of the custom field keys.
     * @return a set of the custom key values.
     */
    public Set<String> getCustomFieldKeys() {
        // A live view of the keys; removing keys through it also removes the values.
        return customValues.keySet();
    }

    /**
     * Returns the value of a given custom field, or null.
     * 
     * @param key the key which specifies the field you wish the custom field value for. For example,
     * "PRINT_DETAIL".
     * @return the value if there is one, or null
     */
    public String getCustomFieldValue(final String key) {
        return customValues.get(key);
    }


}
