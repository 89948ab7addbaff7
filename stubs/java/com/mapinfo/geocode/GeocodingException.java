package com.mapinfo.geocode;

/**
 * Stand-in for the host geocoding API's exception: a message, an {@link ExceptionCode} and an optional cause.
 */
public class GeocodingException extends Exception {

    private final ExceptionCode faultInfo;

    public GeocodingException(String message, ExceptionCode faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public GeocodingException(String message, ExceptionCode faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public ExceptionCode getFaultInfo() {
        return faultInfo;
    }

    @Override
    public String toString() {
        return super.toString() + " [" + faultInfo + "]";
    }
}
