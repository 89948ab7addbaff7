package com.mapinfo.geocode.api;

import com.mapinfo.midev.geometry.IPoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host geocoding API's candidate: the matched address, its ranges, point, precision and match
 * descriptor. Engine modules extend it and fill the protected fields.
 */
public class Candidate implements Serializable {

    protected Address address = new Address();
    protected List<CandidateRange> ranges = new ArrayList<>();
    protected IPoint point;
    protected String precisionCode;
    protected int precisionLevel;
    protected FieldsMatching matchedFields;
    protected String formattedStreetAddress;
    protected String formattedLocationAddress;
    private String identifier;
    private String sourceDictionary;

    public Address getAddress() {
        return address;
    }

    public List<CandidateRange> getRanges() {
        return ranges;
    }

    public IPoint getPoint() {
        return point;
    }

    public void setPoint(IPoint point) {
        this.point = point;
    }

    public double getX() {
        return point.getX();
    }

    public double getY() {
        return point.getY();
    }

    public String getPrecisionCode() {
        return precisionCode;
    }

    public void setPrecisionCode(String precisionCode) {
        this.precisionCode = precisionCode;
    }

    public int getPrecisionLevel() {
        return precisionLevel;
    }

    public FieldsMatching getMatchedFields() {
        return matchedFields;
    }

    public String getFormattedStreetAddress() {
        return formattedStreetAddress;
    }

    public void setFormattedStreetAddress(String formattedStreetAddress) {
        this.formattedStreetAddress = formattedStreetAddress;
    }

    public String getFormattedLocationAddress() {
        return formattedLocationAddress;
    }

    public void setFormattedLocationAddress(String formattedLocationAddress) {
        this.formattedLocationAddress = formattedLocationAddress;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getSourceDictionary() {
        return sourceDictionary;
    }

    public void setSourceDictionary(String sourceDictionary) {
        this.sourceDictionary = sourceDictionary;
    }

    public String getPostCode1() {
        return address.getPostCode1();
    }

    public String getAddressNumber() {
        return address.getAddressNumber();
    }

    public String getUnitValue() {
        return address.getUnitValue();
    }

    public String getCustomFieldValue(String key) {
        return address.getCustomFields().get(key);
    }

    /**
     * @return the candidate's fields as a map, for printing as JSON
     */
    public Map<String, Object> convertToMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("address", address);
        if (point != null) {
            map.put("x", point.getX());
            map.put("y", point.getY());
            map.put("coordSys", point.getCoordSys().getName());
        }
        map.put("precisionCode", precisionCode);
        map.put("precisionLevel", precisionLevel);
        map.put("formattedStreetAddress", formattedStreetAddress);
        map.put("formattedLocationAddress", formattedLocationAddress);
        map.put("identifier", identifier);
        map.put("sourceDictionary", sourceDictionary);
        map.put("matchedFields", matchedFields);
        map.put("ranges", ranges);
        return map;
    }

    @Override
    public String toString() {
        return convertToMap().toString();
    }
}
