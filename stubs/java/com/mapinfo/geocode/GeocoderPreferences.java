/*
 * Holds geocoding options, defaulting to one returned candidate and an unspecified match mode,
 * with all offsets and distances zero and their units null. The setters for the custom-preference
 * map and the return-field descriptor turn null into an empty map or a new descriptor. The copy
 * constructor builds a new dictionary-order list, custom-preference map and descriptor from the
 * source's, but keeps the source's must-match-fields object and unit values by reference.
 */
package com.mapinfo.geocode;

import com.mapinfo.geocode.api.DefaultMatchMode;
import com.mapinfo.geocode.api.DistanceUnit;
import com.mapinfo.geocode.api.FieldsMatching;
import com.mapinfo.geocode.api.MatchMode;
import com.mapinfo.geocode.api.Preferences;
import com.mapinfo.geocode.api.ReturnFieldsDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host geocoding API's preferences. The custom preferences and the return-field descriptor are
 * never null; the copy constructor copies both, so changes to the copy leave the original as it was.
 */
public class GeocoderPreferences implements Preferences {

    private int maxReturnedCandidates = 1;
    private boolean returnAllCandidateInfo;
    private boolean fallbackToGeographic;
    private boolean fallbackToPostal;
    private double distance;
    private DistanceUnit distanceUnits;
    private double streetOffset;
    private DistanceUnit streetOffsetUnits;
    private double cornerOffset;
    private DistanceUnit cornerOffsetUnits;
    private MatchMode matchMode = DefaultMatchMode.UNSPECIFIED;
    private FieldsMatching mustMatchFields;
    private String clientCoordSysName;
    private List<String> preferredDictionaryOrder;
    private Map<String, String> customPreferences = new HashMap<>();
    private ReturnFieldsDescriptor returnFieldsDescriptor = new ReturnFieldsDescriptor();

    public GeocoderPreferences() {
    }

    public GeocoderPreferences(Preferences other) {
        maxReturnedCandidates = other.getMaxReturnedCandidates();
        returnAllCandidateInfo = other.isReturnAllCandidateInfo();
        fallbackToGeographic = other.isFallbackToGeographic();
        fallbackToPostal = other.isFallbackToPostal();
        distance = other.getDistance();
        distanceUnits = other.getDistanceUnits();
        streetOffset = other.getStreetOffset();
        streetOffsetUnits = other.getStreetOffsetUnits();
        cornerOffset = other.getCornerOffset();
        cornerOffsetUnits = other.getCornerOffsetUnits();
        matchMode = other.getMatchMode();
        // Shared, not copied: a later change to this FieldsMatching object shows in both
        // preferences.
        mustMatchFields = other.getMustMatchFields();
        clientCoordSysName = other.getClientCoordSysName();
        preferredDictionaryOrder = other.getPreferredDictionaryOrder() == null ? null : new ArrayList<>(other.getPreferredDictionaryOrder());
        customPreferences = new HashMap<>(other.getCustomPreferences());
        returnFieldsDescriptor = new ReturnFieldsDescriptor(other.getReturnFieldsDescriptor());
    }

    @Override
    public int getMaxReturnedCandidates() {
        return maxReturnedCandidates;
    }

    @Override
    public void setMaxReturnedCandidates(int maxReturnedCandidates) {
        this.maxReturnedCandidates = maxReturnedCandidates;
    }

    @Override
    public boolean isReturnAllCandidateInfo() {
        return returnAllCandidateInfo;
    }

    @Override
    public void setReturnAllCandidateInfo(boolean returnAllCandidateInfo) {
        this.returnAllCandidateInfo = returnAllCandidateInfo;
    }

    @Override
    public boolean isFallbackToGeographic() {
        return fallbackToGeographic;
    }

    @Override
    public void setFallbackToGeographic(boolean fallbackToGeographic) {
        this.fallbackToGeographic = fallbackToGeographic;
    }

    @Override
    public boolean isFallbackToPostal() {
        return fallbackToPostal;
    }

    @Override
    public void setFallbackToPostal(boolean fallbackToPostal) {
        this.fallbackToPostal = fallbackToPostal;
    }

    @Override
    public double getDistance() {
        return distance;
    }

    @Override
    public void setDistance(double distance) {
        this.distance = distance;
    }

    @Override
    public DistanceUnit getDistanceUnits() {
        return distanceUnits;
    }

    @Override
    public void setDistanceUnits(DistanceUnit distanceUnits) {
        this.distanceUnits = distanceUnits;
    }

    @Override
    public double getStreetOffset() {
        return streetOffset;
    }

    @Override
    public void setStreetOffset(double streetOffset) {
        this.streetOffset = streetOffset;
    }

    @Override
    public DistanceUnit getStreetOffsetUnits() {
        return streetOffsetUnits;
    }

    @Override
    public void setStreetOffsetUnits(DistanceUnit streetOffsetUnits) {
        this.streetOffsetUnits = streetOffsetUnits;
    }

    @Override
    public double getCornerOffset() {
        return cornerOffset;
    }

    @Override
    public void setCornerOffset(double cornerOffset) {
        this.cornerOffset = cornerOffset;
    }

    @Override
    public DistanceUnit getCornerOffsetUnits() {
        return cornerOffsetUnits;
    }

    @Override
    public void setCornerOffsetUnits(DistanceUnit cornerOffsetUnits) {
        this.cornerOffsetUnits = cornerOffsetUnits;
    }

    @Override
    public MatchMode getMatchMode() {
        return matchMode;
    }

    @Override
    public void setMatchMode(MatchMode matchMode) {
        this.matchMode = matchMode;
    }

    @Override
    public FieldsMatching getMustMatchFields() {
        return mustMatchFields;
    }

    @Override
    public void setMustMatchFields(FieldsMatching mustMatchFields) {
        this.mustMatchFields = mustMatchFields;
    }

    @Override
    public String getClientCoordSysName() {
        return clientCoordSysName;
    }

    @Override
    public void setClientCoordSysName(String clientCoordSysName) {
        this.clientCoordSysName = clientCoordSysName;
    }

    @Override
    public List<String> getPreferredDictionaryOrder() {
        return preferredDictionaryOrder;
    }

    @Override
    public void setPreferredDictionaryOrder(List<String> preferredDictionaryOrder) {
        this.preferredDictionaryOrder = preferredDictionaryOrder;
    }

    @Override
    public Map<String, String> getCustomPreferences() {
        return customPreferences;
    }

    @Override
    public void setCustomPreferences(Map<String, String> customPreferences) {
        this.customPreferences = customPreferences == null ? new HashMap<>() : customPreferences;
    }

    @Override
    public void addCustomPreference(String key, String value) {
        customPreferences.put(key, value);
    }

    @Override
    public ReturnFieldsDescriptor getReturnFieldsDescriptor() {
        return returnFieldsDescriptor;
    }

    @Override
    public void setReturnFieldsDescriptor(ReturnFieldsDescriptor returnFieldsDescriptor) {
        this.returnFieldsDescriptor = returnFieldsDescriptor == null ? new ReturnFieldsDescriptor() : returnFieldsDescriptor;
    }
}
