package com.mapinfo.geocode.api;

import com.mapinfo.geocode.CountrySupport;

import java.io.Serializable;
import java.util.Set;

/**
 * Stand-in for the host geocoding API's description of a configured dictionary.
 */
public interface Dictionary extends Serializable {

    String getPath();

    void setPath(String path);

    String getRepositoryName();

    void setRepositoryName(String name);

    String getVintage();

    void setVintage(String vintage);

    String getSource();

    void setSource(String source);

    String getDescription();

    void setDescription(String description);

    boolean isCustomDictionary();

    void setCustomDictionary(boolean custom);

    Set<CountrySupport> getCountrySupportInformation();

    void setCountrySupportInformation(Set<CountrySupport> info);
}
