package com.mapinfo.geocode.api;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the host geocoding API's descriptor of the candidate fields a caller wants back.
 */
public class ReturnFieldsDescriptor implements Serializable {

    private boolean returnAllCustomFields;
    private boolean returnMatchDescriptor;
    private boolean returnStreetAddressFields;
    private boolean returnUnitInformation;
    private Set<String> keysOfCustomFieldsToReturn = new HashSet<>();

    public ReturnFieldsDescriptor() {
    }

    public ReturnFieldsDescriptor(ReturnFieldsDescriptor other) {
        returnAllCustomFields = other.returnAllCustomFields;
        returnMatchDescriptor = other.returnMatchDescriptor;
        returnStreetAddressFields = other.returnStreetAddressFields;
        returnUnitInformation = other.returnUnitInformation;
        keysOfCustomFieldsToReturn = new HashSet<>(other.keysOfCustomFieldsToReturn);
    }

    public boolean isReturnAllCustomFields() {
        return returnAllCustomFields;
    }

    public void setReturnAllCustomFields(boolean returnAllCustomFields) {
        this.returnAllCustomFields = returnAllCustomFields;
    }

    public boolean isReturnMatchDescriptor() {
        return returnMatchDescriptor;
    }

    public void setReturnMatchDescriptor(boolean returnMatchDescriptor) {
        this.returnMatchDescriptor = returnMatchDescriptor;
    }

    public boolean isReturnStreetAddressFields() {
        return returnStreetAddressFields;
    }

    public void setReturnStreetAddressFields(boolean returnStreetAddressFields) {
        this.returnStreetAddressFields = returnStreetAddressFields;
    }

    public boolean isReturnUnitInformation() {
        return returnUnitInformation;
    }

    public void setReturnUnitInformation(boolean returnUnitInformation) {
        this.returnUnitInformation = returnUnitInformation;
    }

    public Set<String> getKeysOfCustomFieldsToReturn() {
        return keysOfCustomFieldsToReturn;
    }

    public void setKeysOfCustomFieldsToReturn(Set<String> keysOfCustomFieldsToReturn) {
        this.keysOfCustomFieldsToReturn = keysOfCustomFieldsToReturn == null ? new HashSet<>() : keysOfCustomFieldsToReturn;
    }
}
