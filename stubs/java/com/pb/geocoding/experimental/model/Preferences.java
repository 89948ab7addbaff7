package com.pb.geocoding.experimental.model;

import com.mapinfo.geocode.api.DistanceUnit;
import com.mapinfo.geocode.api.FieldsMatching;
import com.mapinfo.geocode.api.ReturnFieldsDescriptor;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host SDK's preferences transfer object, read and written with Jackson: every preference the
 * engine reads. The match mode is written as {@code <enum>.<constant>}, such as {@code USAMatchMode.CUSTOM}.
 */
public class Preferences {

    private int maxReturnedCandidates;
    private boolean returnAllCandidateInfo;
    private boolean fallbackToGeographic;
    private boolean fallbackToPostal;
    private double distance;
    private DistanceUnit distanceUnits;
    private double streetOffset;
    private DistanceUnit streetOffsetUnits;
    private double cornerOffset;
    private DistanceUnit cornerOffsetUnits;
    private String matchMode;
    private FieldsMatching mustMatchFields;
    private String clientCoordSysName;
    private List<String> preferredDictionaryOrder;
    private Map<String, String> customPreferences;
    private ReturnFieldsDescriptor returnFieldsDescriptor;

    public int getMaxReturnedCandidates() {
        return maxReturnedCandidates;
    }

    public void setMaxReturnedCandidates(int maxReturnedCandidates) {
        this.maxReturnedCandidates = maxReturnedCandidates;
    }

    public boolean isReturnAllCandidateInfo() {
        return returnAllCandidateInfo;
    }

    public void setReturnAllCandidateInfo(boolean returnAllCandidateInfo) {
        this.returnAllCandidateInfo = returnAllCandidateInfo;
    }

    public boolean isFallbackToGeographic() {
        return fallbackToGeographic;
    }

    public void setFallbackToGeographic(boolean fallbackToGeographic) {
        this.fallbackToGeographic = fallbackToGeographic;
    }

    public boolean isFallbackToPostal() {
        return fallbackToPostal;
    }

    public void setFallbackToPostal(boolean fallbackToPostal) {
        this.fallbackToPostal = fallbackToPostal;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public DistanceUnit getDistanceUnits() {
        return distanceUnits;
    }

    public void setDistanceUnits(DistanceUnit distanceUnits) {
        this.distanceUnits = distanceUnits;
    }

    public double getStreetOffset() {
        return streetOffset;
    }

    public void setStreetOffset(double streetOffset) {
        this.streetOffset = streetOffset;
    }

    public DistanceUnit getStreetOffsetUnits() {
        return streetOffsetUnits;
    }

    public void setStreetOffsetUnits(DistanceUnit streetOffsetUnits) {
        this.streetOffsetUnits = streetOffsetUnits;
    }

    public double getCornerOffset() {
        return cornerOffset;
    }

    public void setCornerOffset(double cornerOffset) {
        this.cornerOffset = cornerOffset;
    }

    public DistanceUnit getCornerOffsetUnits() {
        return cornerOffsetUnits;
    }

    public void setCornerOffsetUnits(DistanceUnit cornerOffsetUnits) {
        this.cornerOffsetUnits = cornerOffsetUnits;
    }

    public String getMatchMode() {
        return matchMode;
    }

    public void setMatchMode(String matchMode) {
        this.matchMode = matchMode;
    }

    public FieldsMatching getMustMatchFields() {
        return mustMatchFields;
    }

    public void setMustMatchFields(FieldsMatching mustMatchFields) {
        this.mustMatchFields = mustMatchFields;
    }

    public String getClientCoordSysName() {
        return clientCoordSysName;
    }

    public void setClientCoordSysName(String clientCoordSysName) {
        this.clientCoordSysName = clientCoordSysName;
    }

    public List<String> getPreferredDictionaryOrder() {
        return preferredDictionaryOrder;
    }

    public void setPreferredDictionaryOrder(List<String> preferredDictionaryOrder) {
        this.preferredDictionaryOrder = preferredDictionaryOrder;
    }

    public Map<String, String> getCustomPreferences() {
        return customPreferences;
    }

    public void setCustomPreferences(Map<String, String> customPreferences) {
        this.customPreferences = customPreferences;
    }

    public ReturnFieldsDescriptor getReturnFieldsDescriptor() {
        return returnFieldsDescriptor;
    }

    public void setReturnFieldsDescriptor(ReturnFieldsDescriptor returnFieldsDescriptor) {
        this.returnFieldsDescriptor = returnFieldsDescriptor;
    }
}
