package com.mapinfo.geocode.api;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host geocoding API's request preferences: the ones this module reads.
 */
public interface Preferences extends Serializable {

    int getMaxReturnedCandidates();

    void setMaxReturnedCandidates(int maxReturnedCandidates);

    boolean isReturnAllCandidateInfo();

    void setReturnAllCandidateInfo(boolean returnAllCandidateInfo);

    boolean isFallbackToGeographic();

    void setFallbackToGeographic(boolean fallbackToGeographic);

    boolean isFallbackToPostal();

    void setFallbackToPostal(boolean fallbackToPostal);

    double getDistance();

    void setDistance(double distance);

    DistanceUnit getDistanceUnits();

    void setDistanceUnits(DistanceUnit distanceUnits);

    double getStreetOffset();

    void setStreetOffset(double streetOffset);

    DistanceUnit getStreetOffsetUnits();

    void setStreetOffsetUnits(DistanceUnit streetOffsetUnits);

    double getCornerOffset();

    void setCornerOffset(double cornerOffset);

    DistanceUnit getCornerOffsetUnits();

    void setCornerOffsetUnits(DistanceUnit cornerOffsetUnits);

    MatchMode getMatchMode();

    void setMatchMode(MatchMode matchMode);

    FieldsMatching getMustMatchFields();

    void setMustMatchFields(FieldsMatching mustMatchFields);

    String getClientCoordSysName();

    void setClientCoordSysName(String clientCoordSysName);

    List<String> getPreferredDictionaryOrder();

    void setPreferredDictionaryOrder(List<String> preferredDictionaryOrder);

    /**
     * @return the custom preferences, never null
     */
    Map<String, String> getCustomPreferences();

    void setCustomPreferences(Map<String, String> customPreferences);

    void addCustomPreference(String key, String value);

    /**
     * @return the descriptor of the fields to return, never null
     */
    ReturnFieldsDescriptor getReturnFieldsDescriptor();

    void setReturnFieldsDescriptor(ReturnFieldsDescriptor returnFieldsDescriptor);
}
