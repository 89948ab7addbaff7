package com.mapinfo.geocode.api;

import java.io.Serializable;

/**
 * Stand-in for the host geocoding API's set of address fields, used both for must-match fields and for the fields
 * a candidate matched.
 */
public class FieldsMatching implements Serializable {

    private boolean matchOnAddressNumber;
    private boolean matchOnAllStreetFields;
    private boolean matchOnInputFields;
    private boolean matchOnStreetName;
    private boolean matchOnStreetType;
    private boolean matchOnStreetDirectional;
    private boolean matchOnAreaName1;
    private boolean matchOnAreaName2;
    private boolean matchOnAreaName3;
    private boolean matchOnAreaName4;
    private boolean matchOnPostCode1;
    private boolean matchOnPostCode2;

    public boolean isMatchOnAddressNumber() {
        return matchOnAddressNumber;
    }

    public void setMatchOnAddressNumber(boolean matchOnAddressNumber) {
        this.matchOnAddressNumber = matchOnAddressNumber;
    }

    public boolean isMatchOnAllStreetFields() {
        return matchOnAllStreetFields;
    }

    public void setMatchOnAllStreetFields(boolean matchOnAllStreetFields) {
        this.matchOnAllStreetFields = matchOnAllStreetFields;
    }

    public boolean isMatchOnInputFields() {
        return matchOnInputFields;
    }

    public void setMatchOnInputFields(boolean matchOnInputFields) {
        this.matchOnInputFields = matchOnInputFields;
    }

    public boolean isMatchOnStreetName() {
        return matchOnStreetName;
    }

    public void setMatchOnStreetName(boolean matchOnStreetName) {
        this.matchOnStreetName = matchOnStreetName;
    }

    public boolean isMatchOnStreetType() {
        return matchOnStreetType;
    }

    public void setMatchOnStreetType(boolean matchOnStreetType) {
        this.matchOnStreetType = matchOnStreetType;
    }

    public boolean isMatchOnStreetDirectional() {
        return matchOnStreetDirectional;
    }

    public void setMatchOnStreetDirectional(boolean matchOnStreetDirectional) {
        this.matchOnStreetDirectional = matchOnStreetDirectional;
    }

    public boolean isMatchOnAreaName1() {
        return matchOnAreaName1;
    }

    public void setMatchOnAreaName1(boolean matchOnAreaName1) {
        this.matchOnAreaName1 = matchOnAreaName1;
    }

    public boolean isMatchOnAreaName2() {
        return matchOnAreaName2;
    }

    public void setMatchOnAreaName2(boolean matchOnAreaName2) {
        this.matchOnAreaName2 = matchOnAreaName2;
    }

    public boolean isMatchOnAreaName3() {
        return matchOnAreaName3;
    }

    public void setMatchOnAreaName3(boolean matchOnAreaName3) {
        this.matchOnAreaName3 = matchOnAreaName3;
    }

    public boolean isMatchOnAreaName4() {
        return matchOnAreaName4;
    }

    public void setMatchOnAreaName4(boolean matchOnAreaName4) {
        this.matchOnAreaName4 = matchOnAreaName4;
    }

    public boolean isMatchOnPostCode1() {
        return matchOnPostCode1;
    }

    public void setMatchOnPostCode1(boolean matchOnPostCode1) {
        this.matchOnPostCode1 = matchOnPostCode1;
    }

    public boolean isMatchOnPostCode2() {
        return matchOnPostCode2;
    }

    public void setMatchOnPostCode2(boolean matchOnPostCode2) {
        this.matchOnPostCode2 = matchOnPostCode2;
    }

    @Override
    public String toString() {
        return "{" + "AddressNumber=" + matchOnAddressNumber + ", " + "AllStreetFields=" + matchOnAllStreetFields + ", " + "InputFields=" + matchOnInputFields + ", " + "StreetName=" + matchOnStreetName + ", " + "StreetType=" + matchOnStreetType + ", " + "StreetDirectional=" + matchOnStreetDirectional + ", " + "AreaName1=" + matchOnAreaName1 + ", " + "AreaName2=" + matchOnAreaName2 + ", " + "AreaName3=" + matchOnAreaName3 + ", " + "AreaName4=" + matchOnAreaName4 + ", " + "PostCode1=" + matchOnPostCode1 + ", " + "PostCode2=" + matchOnPostCode2 + "}";
    }
}
