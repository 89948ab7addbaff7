package com.mapinfo.geocode.api;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host geocoding API's response: candidates, counts and custom values.
 */
public interface Response extends Serializable {

    List<Candidate> getCandidates();

    int getTotalPossibleCandidates();

    int getTotalMatches();

    Map<String, String> getCustomValues();
}
