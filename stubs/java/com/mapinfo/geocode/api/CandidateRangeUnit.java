package com.mapinfo.geocode.api;

import java.io.Serializable;

/**
 * Stand-in for the host geocoding API's unit range of a candidate range.
 */
public class CandidateRangeUnit implements Serializable {

    private String placeName;
    private String unitType;
    private String lowUnitValue;
    private String highUnitValue;

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getUnitType() {
        return unitType;
    }

    public void setUnitType(String unitType) {
        this.unitType = unitType;
    }

    public String getLowUnitValue() {
        return lowUnitValue;
    }

    public void setLowUnitValue(String lowUnitValue) {
        this.lowUnitValue = lowUnitValue;
    }

    public String getHighUnitValue() {
        return highUnitValue;
    }

    public void setHighUnitValue(String highUnitValue) {
        this.highUnitValue = highUnitValue;
    }
}
