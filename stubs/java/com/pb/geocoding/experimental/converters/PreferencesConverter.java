package com.pb.geocoding.experimental.converters;

import com.mapinfo.geocode.GeocoderPreferences;
import com.mapinfo.geocode.api.DefaultMatchMode;
import com.mapinfo.geocode.api.MatchMode;
import com.mapinfo.geocode.api.Preferences;
import com.mapinfo.geocode.api.StandardMatchMode;
import com.mapinfo.geocode.api.USAMatchMode;

/**
 * Stand-in for the host SDK's converter between {@link Preferences} and its transfer object; a round trip gives
 * back the same preferences.
 */
public final class PreferencesConverter {

    private PreferencesConverter() {
    }

    public static Preferences fromDto(com.pb.geocoding.experimental.model.Preferences dto) {
        GeocoderPreferences preferences = new GeocoderPreferences();
        preferences.setMaxReturnedCandidates(dto.getMaxReturnedCandidates());
        preferences.setReturnAllCandidateInfo(dto.isReturnAllCandidateInfo());
        preferences.setFallbackToGeographic(dto.isFallbackToGeographic());
        preferences.setFallbackToPostal(dto.isFallbackToPostal());
        preferences.setDistance(dto.getDistance());
        preferences.setDistanceUnits(dto.getDistanceUnits());
        preferences.setStreetOffset(dto.getStreetOffset());
        preferences.setStreetOffsetUnits(dto.getStreetOffsetUnits());
        preferences.setCornerOffset(dto.getCornerOffset());
        preferences.setCornerOffsetUnits(dto.getCornerOffsetUnits());
        preferences.setMatchMode(toMatchMode(dto.getMatchMode()));
        preferences.setMustMatchFields(dto.getMustMatchFields());
        preferences.setClientCoordSysName(dto.getClientCoordSysName());
        preferences.setPreferredDictionaryOrder(dto.getPreferredDictionaryOrder());
        preferences.setCustomPreferences(dto.getCustomPreferences());
        preferences.setReturnFieldsDescriptor(dto.getReturnFieldsDescriptor());
        return preferences;
    }

    public static com.pb.geocoding.experimental.model.Preferences toDto(Preferences preferences) {
        com.pb.geocoding.experimental.model.Preferences dto = new com.pb.geocoding.experimental.model.Preferences();
        dto.setMaxReturnedCandidates(preferences.getMaxReturnedCandidates());
        dto.setReturnAllCandidateInfo(preferences.isReturnAllCandidateInfo());
        dto.setFallbackToGeographic(preferences.isFallbackToGeographic());
        dto.setFallbackToPostal(preferences.isFallbackToPostal());
        dto.setDistance(preferences.getDistance());
        dto.setDistanceUnits(preferences.getDistanceUnits());
        dto.setStreetOffset(preferences.getStreetOffset());
        dto.setStreetOffsetUnits(preferences.getStreetOffsetUnits());
        dto.setCornerOffset(preferences.getCornerOffset());
        dto.setCornerOffsetUnits(preferences.getCornerOffsetUnits());
        MatchMode matchMode = preferences.getMatchMode();
        dto.setMatchMode(matchMode == null ? null : matchMode.getClass().getSimpleName() + "." + matchMode);
        dto.setMustMatchFields(preferences.getMustMatchFields());
        dto.setClientCoordSysName(preferences.getClientCoordSysName());
        dto.setPreferredDictionaryOrder(preferences.getPreferredDictionaryOrder());
        dto.setCustomPreferences(preferences.getCustomPreferences());
        dto.setReturnFieldsDescriptor(preferences.getReturnFieldsDescriptor());
        return dto;
    }

    private static MatchMode toMatchMode(String value) {
        if (value == null) {
            return DefaultMatchMode.UNSPECIFIED;
        }
        String[] parts = value.split("\\.", 2);
        switch (parts[0]) {
            case "USAMatchMode":
                return USAMatchMode.valueOf(parts[1]);
            case "StandardMatchMode":
                return StandardMatchMode.valueOf(parts[1]);
            case "DefaultMatchMode":
                return DefaultMatchMode.valueOf(parts[1]);
            default:
                throw new IllegalArgumentException("Unknown match mode " + value);
        }
    }
}
