package com.mapinfo.geocode;

import com.mapinfo.geocode.api.FieldsMatching;

/**
 * Stand-in for the host geocoding API's match descriptor of a candidate: which fields matched the input.
 */
public class GeocodeMatchFields extends FieldsMatching {
}
