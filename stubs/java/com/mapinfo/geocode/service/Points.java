package com.mapinfo.geocode.service;

import java.io.Serializable;

/**
 * Stand-in for the host geocoding API's points of a batch reverse geocode, which this module declares unsupported.
 */
public class Points implements Serializable {
}
