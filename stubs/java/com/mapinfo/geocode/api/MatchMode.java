package com.mapinfo.geocode.api;

import java.io.Serializable;

/**
 * Stand-in for the host geocoding API's match mode: implemented by the match mode enums.
 */
public interface MatchMode extends Serializable {
}
