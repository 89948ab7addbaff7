/*
 * Plain bean of dictionary path, names, vintage, source, description, custom flag and
 * country-support set; setters store arguments as given, so a null set can be set and is then
 * returned.
 */
package com.mapinfo.geocode;

import com.mapinfo.geocode.api.Dictionary;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the host geocoding API's dictionary description.
 */
public class GeocoderDictionary implements Dictionary, Serializable {

    private String path;
    private String repositoryName;
    private String vintage;
    private String source;
    private String description;
    private boolean customDictionary;
    private Set<CountrySupport> countrySupportInformation = new HashSet<>();

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String getRepositoryName() {
        return repositoryName;
    }

    @Override
    public void setRepositoryName(String repositoryName) {
        this.repositoryName = repositoryName;
    }

    @Override
    public String getVintage() {
        return vintage;
    }

    @Override
    public void setVintage(String vintage) {
        this.vintage = vintage;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean isCustomDictionary() {
        return customDictionary;
    }

    @Override
    public void setCustomDictionary(boolean customDictionary) {
        this.customDictionary = customDictionary;
    }

    @Override
    public Set<CountrySupport> getCountrySupportInformation() {
        return countrySupportInformation;
    }

    @Override
    public void setCountrySupportInformation(Set<CountrySupport> countrySupportInformation) {
        this.countrySupportInformation = countrySupportInformation;
    }
}
