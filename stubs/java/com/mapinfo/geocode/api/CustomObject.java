package com.mapinfo.geocode.api;

import java.io.Serializable;

/**
 * Stand-in for the host geocoding API's custom capability object; this module lists none.
 */
public interface CustomObject extends Serializable {
}
