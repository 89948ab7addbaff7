package com.mapinfo.geocode.api;

import java.io.Serializable;

/**
 * Stand-in for the host geocoding API's supported operation; this module lists none.
 */
public interface Operation extends Serializable {
}
