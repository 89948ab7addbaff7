package com.pb.geocoder.geostan.util;

import com.mapinfo.midev.coordsys.CoordSys;
import com.mapinfo.midev.coordsys.CoordSysConstants;
import com.mapinfo.midev.coordsys.factory.CoordSysFactory;
import com.mapinfo.midev.coordsys.util.CoordSysUtilities;
import com.mapinfo.midev.geometry.DirectPosition;
import com.mapinfo.midev.geometry.IPoint;
import com.mapinfo.midev.geometry.SpatialInfo;
import com.mapinfo.midev.geometry.impl.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Mainly formatting, parsing and coordinate system utility methods.
 *
 */
public class GeocodeUtils {
    
    public static final String DEFAULT_CSYS_NAME = "epsg:4326";
    
    private static final Logger logger = LoggerFactory.getLogger(GeocodeUtils.class);
    
    private final static String newline = System.getProperty("line.separator");
    
    /**
     * Ordered from most to least accurate; getDataTypeIndex returns a position in this list, so a
     * lower index means higher accuracy.
     */
    private static String[] dataTypes = new String[] {
        "ENHANCED_POINT", //most accurate
        "POINT",
        "STREET",
        "AREA_NAME_4",
        "AREA_NAME_3",
        "POST_CODE_1",
        "POST_CODE_2",
        "AREA_NAME_2",
        "AREA_NAME_1"     //least accurate
    };
    
    /**
     * Private constructor.
     *
     */
    private GeocodeUtils(){}
    
    /**
     * Write a string value in a {@link StringBuilder} as long as it is not null or empty. 
     * 
     * @param builder - the string builder 
     * @param prefix - the string prefix
     * @param nonNullValue - the value being written if non null or empty
     */
    public static void appendNonNullValues(final StringBuilder builder, final String prefix, final String nonNullValue)
    {
        if ((builder == null) || (nonNullValue == null) || (nonNullValue.length() == 0)) {
            return;
        }
        builder.append(prefix);
        builder.append(" : ");
        builder.append(nonNullValue);
        builder.append(newline);
    }

    /**
     * Write a system newline to the given StringBuilder.
     * 
     * @param builder - the builder to append a newline onto.
     */
    public static void appendNewline(final StringBuilder builder)
    {
        if (builder == null) {
            return;
        }
        builder.append(newline);
    }

    /**
     * Utility method
     * returns the comparables in reverse order
     * @param c the collection to be converted
     * @return a sorted list in reverse order
     */
    public static <T extends Comparable<? super T>> List<T> asSortedListReverse(Collection<T> c) {
        // The copy leaves the input unchanged; null elements make the sort throw.
        List<T> list = new ArrayList<T>(c);
        Collections.sort(list, Collections.reverseOrder());
        return list;
    }

    /**
     * Determines if a specified string can be parsed as an integer.
     * @see Integer#parseInt(String)
     * @param integer the string to test
     * @return true if the string can be parsed
     */
    public static boolean canParseInt(String integer){
        try{
            // A null string also gives false, since parseInt throws NumberFormatException for
            // null.
            Integer.parseInt(integer);
            return true;
        } catch (NumberFormatException nfe){
            return false;
        }
    }

    /**
     * Determines if a specified string can be parsed as a double.
     * @see Double#parseDouble(String)
     * @param doubleVal the string to test
     * @return true if the string can be parsed
     */
    public static boolean canParseDouble(String doubleVal){
        try{
            Double.parseDouble(doubleVal);
            return true;
        } catch (NumberFormatException | NullPointerException nfe){
            return false;
        }
    }

    /**
     * Determines if a specified string can be parsed as a long.
     * @see Long#parseLong(String)
     * @param longVal the string to test
     * @return true if the string can be parsed
     */
    public static boolean canParseLong(String longVal){
        try{
            // A null string also gives false, since parseLong throws NumberFormatException for
            // null.
            Long.parseLong(longVal);
            return true;
        } catch (NumberFormatException nfe){
            return false;
        }
    }

    /**
     * Checks every key and value, so a wrong type throws ClassCastException here instead of later.
     * It returns the same map instance, not a copy.
     */
    public static <K,V> HashMap<K,V> castHashMap(HashMap<?,?> map, 
            Class<K> kClass, Class<V> vClass) {
        for (Map.Entry<?,?> entry : map.entrySet()) {
            kClass.cast(entry.getKey());
            vClass.cast(entry.getValue());
        }
        // If we get here, the types can be trusted
        return (HashMap<K,V>)map;
    }

    /*
     * Returns the index of the given data type name, ignoring case and
     * surrounding whitespace, or -1 if it is not known.
     */
    private static int getDataTypeIndex(String value) {
        for (int i = 0; i <= dataTypes.length-1; i++) {
            if (value != null) {
                // Matching ignores case and surrounding spaces, so " point " gives 1.
                if (value.trim().equalsIgnoreCase(dataTypes[i]))
                    return i;
            }
        }
        return -1;
    }

    public static String getSRSName(CoordSys coordSys) {
        return coordSys == null ? null : CoordSysUtilities.getSRSName(coordSys);
    }

    public static IPoint getPointFromXY(double x, double y, String coordsys) {
        SpatialInfo spatialInfo = new SpatialInfo(CoordSysConstants.longLatWGS84);
        // A null, empty or epsg:4326 name keeps WGS84 longitude/latitude; any other name is looked
        // up through the default factory.
        if (!StringUtils.isEmpty(coordsys) && !DEFAULT_CSYS_NAME.equalsIgnoreCase(coordsys)) {
            CoordSys cs = CoordSysFactory.getDefaultCoordSysFactory().getCoordSys(coordsys);
            spatialInfo = new SpatialInfo(cs);
        }
	    // x is taken as the first ordinate, which is longitude in the default system.
	    return new Point (spatialInfo,new DirectPosition(x,y));
    }
    
    public static IPoint getPointFromDirectPosition(DirectPosition position, String coordsys) {
        SpatialInfo spatialInfo = new SpatialInfo(CoordSysConstants.longLatWGS84);
        if (!StringUtils.isEmpty(coordsys) && !DEFAULT_CSYS_NAME.equalsIgnoreCase(coordsys)) {
            CoordSys cs = CoordSysFactory.getDefaultCoordSysFactory().getCoordSys(coordsys);
            spatialInfo = new SpatialInfo(cs);
        }
        return new Point (spatialInfo, position);
    }
    
    /**
     * Returns a copy in the target system; the input point is left as it was.
     */
    public static IPoint convertCoordSys(IPoint point, String coordsys) {
        return point.getCopy(CoordSysFactory.getDefaultCoordSysFactory().getCoordSys(coordsys));
    }

}
