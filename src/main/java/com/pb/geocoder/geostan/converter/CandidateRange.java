package com.pb.geocoder.geostan.converter;

import com.mapinfo.geocode.AdditionalFieldKeys;

public class CandidateRange extends com.mapinfo.geocode.api.CandidateRange {

    
    /**
     * Package private constructor.
     */
    CandidateRange()
    {   
    }
    
    /**
     * A helper for addCustom(key,value).
     * 
     * @param key - an AdditionalFieldKeys object. The key is set to the string value of this.
     * @param value - the value of the custom value.
     */
    @SuppressWarnings("unused")
    private void addCustom(final AdditionalFieldKeys key, final String value)
    {
        // Uses the enum's toString as the map key, so it matches entries added by plain string.
        addCustom(key.toString(), value);
    }
    
    /**
     * Add a custom key/value pair to the candidate.
     * 
     * @param key - the key of the key/value pair.
     * @param value - the value of the key/value pair.
     */
    @SuppressWarnings("unused")
    private void addCustom(final String key, final String value)
    {
        // Null keys are ignored rather than stored.
        if (key == null) {
            return;
        }
        if (value == null) {
            // A null value removes the key, so the map never holds null values from this path.
            getCustomValues().remove(key);
            return; 
        }
        getCustomValues().put(key, value);
    }
}
