/*
 * Builds a unit range candidate from a GeoStan range by copying four values, looked up by data id,
 * into the inherited setters. A GeoStanException from any lookup is rethrown as a
 * GeocodingException with a missing-parameter code.
 */
package com.pb.geocoder.geostan.converter;

import com.evvirex.geostan.GeoStanException;
import com.evvirex.geostan.Range;
import com.mapinfo.geocode.ExceptionCode;
import com.mapinfo.geocode.GeocodingException;

public class CandidateRangeUnit extends com.mapinfo.geocode.api.CandidateRangeUnit {

    public CandidateRangeUnit(){
        super();
    }
    
    public CandidateRangeUnit(final Range geoStanRange)
        throws GeocodingException
    {
        // All four reads share one try block, so the first failing lookup skips the remaining
        // setters and the constructor throws instead of returning a partly filled object.
        try
        {
            // GeoStan data ids: place name, unit type, high and low unit value
            setPlaceName(geoStanRange.getData(59));
            setUnitType(geoStanRange.getData(30));
            setHighUnitValue(geoStanRange.getData(36));
            setLowUnitValue(geoStanRange.getData(37));
        } 
        catch (GeoStanException ex)
        {
            throw new GeocodingException("null unit passed to constructor", ExceptionCode.REQUIRED_PARAMETER_MISSING);
        }
    }
}
