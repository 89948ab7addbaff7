package com.mapinfo.geocode.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host geocoding API's house number range of a candidate, with its unit ranges and custom values.
 */
public class CandidateRange implements Serializable {

    private String placeName;
    private String lowHouse;
    private String highHouse;
    private StreetSideIndicator side;
    private OddEvenIndicator oddEvenIndicator;
    private List<CandidateRangeUnit> units = new ArrayList<>();
    private Map<String, String> customValues = new HashMap<>();

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getLowHouse() {
        return lowHouse;
    }

    public void setLowHouse(String lowHouse) {
        this.lowHouse = lowHouse;
    }

    public String getHighHouse() {
        return highHouse;
    }

    public void setHighHouse(String highHouse) {
        this.highHouse = highHouse;
    }

    public StreetSideIndicator getSide() {
        return side;
    }

    public void setSide(StreetSideIndicator side) {
        this.side = side;
    }

    public OddEvenIndicator getOddEvenIndicator() {
        return oddEvenIndicator;
    }

    public void setOddEvenIndicator(OddEvenIndicator oddEvenIndicator) {
        this.oddEvenIndicator = oddEvenIndicator;
    }

    public List<CandidateRangeUnit> getUnits() {
        return units;
    }

    public Map<String, String> getCustomValues() {
        return customValues;
    }
}
