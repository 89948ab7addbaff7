package com.mapinfo.geocode.util;

import com.mapinfo.geocode.api.Preferences;
import com.mapinfo.geocode.api.ReturnFieldsDescriptor;

/**
 * Stand-in for the host geocoding API's helpers: whether a candidate field is to be returned.
 */
public final class GeocodeUtils {

    private GeocodeUtils() {
    }

    /**
     * @return true when there are no preferences, when all candidate information or all custom fields are asked
     * for, or when the name is among the custom fields to return
     */
    public static boolean shouldReturnField(String name, Preferences preferences) {
        if (preferences == null || preferences.isReturnAllCandidateInfo()) {
            return true;
        }
        ReturnFieldsDescriptor descriptor = preferences.getReturnFieldsDescriptor();
        return descriptor != null && (descriptor.isReturnAllCustomFields() || descriptor.getKeysOfCustomFieldsToReturn().contains(name));
    }
}
