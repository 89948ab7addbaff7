/*
 * Adapts one native GeoStan handle to the remote geocoding API for USA data: forward geocoding,
 * reverse geocoding, PB key lookup and listing of the loaded dictionaries. One of the initialize
 * methods must run first. It loads the native libraries, builds initialization properties from the
 * USA country properties and starts the handle, which stays in the geostan field. The request
 * methods clear and reuse that handle. Each request turns its Preferences into find properties,
 * writes its input into the handle, runs a find, turns the results into GeoStanCandidate objects
 * and converts coordinates back to the client's system. Dictionary order preferences are
 * translated into GeoStan index lists through a cached directory-to-index map, and unreferenced()
 * terminates the handle and unexports the object.
 */
package com.pb.geocoder.geostan;

import com.evvirex.geostan.FindProps;
import com.evvirex.geostan.GeoStan;
import com.evvirex.geostan.GeoStanAddressMapping;
import com.evvirex.geostan.GeoStanException;
import com.evvirex.geostan.GeographicIteratorEx;
import com.evvirex.geostan.GeographicQueryEx;
import com.evvirex.geostan.InitProps;
import com.evvirex.geostan.StatusProps;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mapinfo.geocode.CountrySupport;
import com.mapinfo.geocode.ExceptionCode;
import com.mapinfo.geocode.GeocoderDictionary;
import com.mapinfo.geocode.GeocoderPreferences;
import com.mapinfo.geocode.GeocodingException;
import com.mapinfo.geocode.api.Address;
import com.mapinfo.geocode.api.Candidate;
import com.mapinfo.geocode.api.CapabilitiesResponse;
import com.mapinfo.geocode.api.DataType;
import com.mapinfo.geocode.api.DefaultMatchMode;
import com.mapinfo.geocode.api.Dictionary;
import com.mapinfo.geocode.api.DistanceUnit;
import com.mapinfo.geocode.api.FieldsMatching;
import com.mapinfo.geocode.api.GeocodeType;
import com.mapinfo.geocode.api.Key;
import com.mapinfo.geocode.api.KeyType;
import com.mapinfo.geocode.api.MatchMode;
import com.mapinfo.geocode.api.Preferences;
import com.mapinfo.geocode.api.Response;
import com.mapinfo.geocode.api.ReturnFieldsDescriptor;
import com.mapinfo.geocode.api.StandardMatchMode;
import com.mapinfo.geocode.api.USAMatchMode;
import com.mapinfo.geocode.service.Points;
import com.mapinfo.midev.coordsys.CoordSys;
import com.mapinfo.midev.coordsys.CoordSysConstants;
import com.mapinfo.midev.coordsys.factory.CoordSysFactory;
import com.mapinfo.midev.coordsys.transform.CoordTransform;
import com.mapinfo.midev.geometry.DirectPosition;
import com.mapinfo.midev.geometry.IPoint;
import com.mapinfo.midev.geometry.SpatialInfo;
import com.mapinfo.midev.geometry.impl.Point;
import com.mapinfo.midev.unit.Length;
import com.mapinfo.midev.unit.LinearUnit;
import com.pb.geocoder.geostan.converter.GeoStanCandidate;
import com.pb.geocoder.geostan.util.GeocodeUtils;
import com.pb.geocoding.config.ConfigurationModel;
import com.pb.geocoding.config.JsonConfigurationImpl;
import com.pb.geocoding.config.api.GeocodingConfiguration;
import com.pb.geocoding.experimental.converters.PreferencesConverter;
import com.pb.geocoding.rmi.RemoteGeocodingAPI;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeocoderGeoStan implements RemoteGeocodingAPI, Unreferenced {

    /**
     * Custom field key that populateParsedInput looks for in the return fields descriptor; when it
     * is requested, the parsed input values are gathered into the response.
     */
    public static final String CONFIDENCE = "CONFIDENCE";
    /**
     * Fallback that setupProps uses when FILE_MEMORY_LIMIT is missing or cannot be parsed as an
     * integer.
     */
    private static final String defaultFileMemoryLimit = "1000";
    //lat/lon are multiplied by 1,000,000 to get their integer equivalents for GeoStan
    private static final double LOCATION_MULTIPLIER = 1000000d;
    // GeoStan password to use
    private static final String GEOSTAN_PASSWORD = "00000000";
    //  the key for DPV and LACS unlock
    private static final String DPV_SECURITY_KEY = "XXXX-XXXX-XXXX-XXXX";
    /**
     * Default used by setupProps when the USA properties have no LACS_SECURITY_KEY; LACS is
     * enabled only if the resulting key and LACS_DATA_PATH are both non-empty.
     */
    private static final String LACS_SECURITY_KEY = "XXXX-XXXX-XXXX-XXXX";

    private static final Logger logger = LoggerFactory.getLogger(GeocoderGeoStan.class);
    /**
     * Units that make reverseGeocode convert REVERSE_GEOCODE_DISTANCE from feet to meters; the set
     * is unmodifiable because all instances share it.
     */
    private static final Set<DistanceUnit> metricUnits;
    /**
     * Cache filled by getDictionaryIndexMap. Each key is a directory group number (0, 1, ... in
     * order of first appearance among the handle's dictionaries), and its value lists the GeoStan
     * dictionary indexes found in that directory. A null or empty map is rebuilt on the next call.
     */
    private Map<Integer, List<Integer>> dictionaryIndexMap;

    static {
        HashSet<DistanceUnit> tempSet = new HashSet<>();
        tempSet.add(DistanceUnit.METERS);
        tempSet.add(DistanceUnit.KILOMETERS);
        metricUnits = Collections.unmodifiableSet(tempSet);
    }

    /**
     * Defaults stored by initialize; geocode uses them when it is called with null preferences.
     */
    private Preferences preferences;
    /**
     * Configuration passed to initialize; initialize reads res.location and the USA country
     * properties from it.
     */
    private GeocodingConfiguration configuration;
    /**
     * The single GeoStan handle, left null when DICTIONARY_COUNT is 0 or absent; geocode then
     * throws and the country overload of reverseGeocode returns null or throws. Request methods
     * clear it and write new input before each find, so its data belongs to the call in progress.
     */
    private GeoStan geostan;

    /**
     * Leaves every field null; one of the initialize methods must be called before any geocoding
     * or dictionary call.
     */
    public GeocoderGeoStan() {
    }

    /**
     * Initializes at once; a RemoteException from initialize is rewrapped as
     * INVALID_CONFIGURATION, so this constructor declares only GeocodingException.
     */
    public GeocoderGeoStan(Preferences preferences, GeocodingConfiguration configuration) throws GeocodingException {
        try {
            initialize(preferences, configuration);
        } catch (RemoteException e) {
            throw new GeocodingException(e.getMessage(), ExceptionCode.INVALID_CONFIGURATION, e);
        }
    }

    /**
     * Remote entry point that takes both arguments as JSON. Unknown properties are tolerated only
     * in the configuration, because FAIL_ON_UNKNOWN_PROPERTIES is turned off after the preferences
     * have been read. Any parsing failure, which Jackson reports as an IOException, becomes
     * INVALID_CONFIGURATION.
     */
    @Override
    public void initialize(String preferences, String config) throws GeocodingException, RemoteException {
        com.pb.geocoding.experimental.model.Preferences preferencesDto;
        Preferences geocoderPreferences;
        GeocodingConfiguration configuration;
        ObjectMapper mapper = new ObjectMapper();

        try {
            preferencesDto = mapper.readValue(preferences, com.pb.geocoding.experimental.model.Preferences.class);
            geocoderPreferences = PreferencesConverter.fromDto(preferencesDto);

            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            configuration = new JsonConfigurationImpl(mapper.readValue(config, ConfigurationModel.class));

            initialize(geocoderPreferences, configuration);
        } catch (IOException e) {
            throw new GeocodingException(e.getMessage(), ExceptionCode.INVALID_CONFIGURATION, e);
        }
    }

    /**
     * Stores both arguments, then loads the native libraries and, only when USA dictionaries are
     * configured, builds and starts the GeoStan handle. The fields are assigned before any step
     * can fail, so a failed call still leaves the new preferences and configuration in place.
     */
    public void initialize(Preferences preferences, GeocodingConfiguration configuration) throws GeocodingException, RemoteException {
        this.configuration = configuration;
        this.preferences = preferences;

        Properties props = new Properties();
        String resLocation = null;

        // A failure to read res.location is only logged; resLocation stays null for the library
        // path step below.
        try {
            resLocation = (String)this.configuration.getConfig("res.location");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        // The USA entry of the country properties supplies both the library path and every GeoStan
        // setting used later; LIB_PATH defaults to res.location made absolute. Any exception here,
        // including a missing USA entry, is logged and becomes INVALID_CONFIGURATION.
        try {
            props = configuration.getCountryProperties().get("USA");
            final String libPath = props.getProperty("LIB_PATH", Paths.get(resLocation).toAbsolutePath().toString());
            GeoStan.loadGeoStanLibs(libPath);
        } catch (Exception e) {
            logger.error("Failure while loading GeoStan libraries from {}", resLocation);
            logger.error("Failure loading GeoStan properties: properties are {}", props != null ? props.stringPropertyNames().toString() : "null");
            logger.debug("Failure while loading GeoStan libraries", e);
            throw new GeocodingException(e.getMessage(), ExceptionCode.INVALID_CONFIGURATION, e);
        }

        int numInstances = 1;
        // The "0" default leaves geostan null when DICTIONARY_COUNT is absent; setupProps reads
        // the same property again with its own validation.
        String dictCount = props.getProperty("DICTIONARY_COUNT", "0");

        //only initialize GeoStan when USA dictionaries are configured
        if(Integer.parseInt(dictCount) > 0){
            // setupProps validates the properties and throws before any native initialization when
            // they are incomplete.
            this.geostan = initializeGeostan(setupProps(props));
        }else{
            logger.info(String.format("data for %s is not configured", "USA"));
        }
    }

    /**
     * For use with calling {@link #setupProps(Properties)}
     *
     * @param initProps GeoStan properties to be used for initialization
     * @return The initialized GeoStan handle
     * @throws GeocodingException
     * @see #setupProps(Properties)
     */
    private GeoStan initializeGeostan(InitProps initProps) throws GeocodingException {
        // init fills statusProps with per-module results, and checkStatusProps inspects them
        // afterwards.
        StatusProps statusProps = new StatusProps();
        GeoStan geostan = new GeoStan();
        statusProps.clear();

        // init receives this new InitProps, and checkStatusProps inspects the same object.
        InitProps props = new InitProps(initProps);

        try {
            geostan.init(props, statusProps);
            // A zero handle id counts as a failed init even when init raised no GeoStanException.
            if (geostan.getGsId() == 0) {
                logger.debug("Failure to initialize GeoStan, gsID: {}", geostan.getGsId());
                throw new GeocodingException("Failed to initialize GeoStan core library", ExceptionCode.GEOSTAN_FATAL_EXCEPTION);
            }
            // Module-level failures throw GEOSTAN_FATAL_EXCEPTION here before the handle is
            // returned, so a partly initialized handle never reaches the geostan field.
            checkStatusProps(props, statusProps);

        } catch (GeoStanException gse) {
            // A GeoStanException from init or from the checks becomes GEOSTAN_FATAL_EXCEPTION; a
            // GeocodingException thrown by the checks is not caught here and passes through
            // unchanged.
            logger.debug("Failure to initialize GeoStan, gsID: {}, message: {}", geostan.getGsId(), gse.getMessage());
            throw new GeocodingException("Exception during GeoStan initialization", ExceptionCode.GEOSTAN_FATAL_EXCEPTION, gse);
        }
        return geostan;
    }

    /**
     * Check all secondary initialization properties for validation failure: each failure is logged and added to the
     * error status. If any of the values that were set in initProps now indicate failure, an exception is thrown.
     *
     * @param initProps The supplied InitProps for a handle
     * @param statusProps The StatusProps for the current session
     * @throws GeocodingException If any of the checks did not pass
     * @throws GeoStanException
     */
    private void checkStatusProps(InitProps initProps, StatusProps statusProps) throws GeocodingException, GeoStanException {
        // Collects one line per failed module, so the single exception at the end reports every
        // failure and not only the first one.
        String errorStatus = "";

        //  check for DPV modules
        if (initProps.contains(14) && initProps.getBool(14)) {
            // A module is checked only when its property is present and true, which setupProps
            // arranges when the module's data is configured. For DPV and LACS the key result wins:
            // if the key fails, the data status is not examined, so each module records at most
            // one message.
            if (statusProps.contains(2022) && !statusProps.getBool(2022)) {
                // Plain assignment is enough here because this is the first message that can be
                // added; every later module appends to it.
                errorStatus = "DPV security key failed to verify\n";
                logger.warn(errorStatus + " for key : {}", 19);
            } else if (statusProps.contains(2023) && !statusProps.getBool(2023)) {
                errorStatus = "DPV data failed to initialize\n";
                logger.warn(errorStatus + " for data path : {}", 18);
            }
        }

        //  check for LACS modules load issues
        if (initProps.contains(15) && initProps.getBool(15)) {
            // Same key-before-data order as DPV; these messages append to any DPV message.
            if (statusProps.contains(2025) && !statusProps.getBool(2025)) {
                errorStatus += "LACSLink security key failed to verify\n";
                logger.warn("LACSLink security key failed to verify for key : {}", 21);
            } else if (statusProps.contains(2026) && !statusProps.getBool(2026)) {
                errorStatus += "LACSLink data failed to initialize\n";
                logger.warn("LACSLink data failed to initialize with data path : {}", 20);
            }
        }

        //  check for SuiteLink modules
        if (initProps.contains(23)) {
            if (initProps.getBool(23)) {
                // SuiteLink is judged only when its status is reported; a missing status value
                // counts as success.
                if (statusProps.contains(2031)) {
                    if (!statusProps.getBool(2031)) {
                        errorStatus += "SuiteLink data failed to initialize\n";
                        logger.warn("SuiteLink data failed to initialize for data path : {}", 24);
                    }
                }
            }
        }

        //  various other init state checks
        if (initProps.contains(10)) {
            if (initProps.getBool(10)) {
                // These checks for APN, elevation and PBKey Zip read the status value directly,
                // without the contains test used for DPV, LACS and SuiteLink.
                if (!statusProps.getBool(2018)) {
                    errorStatus += "APN data failed to initialize\n";
                    logger.warn("APN data failed to initialize for data path : {}", initProps.getAsStr(2));
                }
            }
        }
        if (initProps.contains(11)) {
            if (initProps.getBool(11)) {
                if (!statusProps.getBool(2019)) {
                    errorStatus += "Elevation data failed to initialize\n";
                    logger.warn("Elevation data failed to initialize for data path : {}", initProps.getAsStr(2));
                }
            }
        }
        if (initProps.contains(26)) {
            if (initProps.getBool(26)) {
                if (!statusProps.getBool(2035)) {
                    errorStatus += "PBKey Zip data failed to initialize\n";
                    logger.warn("PBKey Zip data failed to initialize for data path: {}", initProps.getAsStr(2));
                }
            }
        }
        // Expanded centroid data is only logged; its state never adds an error.
        if (statusProps.getBool(2034)) {
            logger.debug("Loaded Expanded Centroid data from data path: {}", initProps.getAsStr(2));
        }
        // RDI is checked whenever its property is present at all, because setupProps stores the
        // RDI directory in it rather than a boolean flag.
        if (initProps.contains(27)) {
            if (!statusProps.getBool(2038)) {
                errorStatus += "RDI data failed to initialize\n";
                logger.warn("RDI data failed to initialize for data path: {}", initProps.getAsStr(2));
            }
        }

        if (!errorStatus.isEmpty()) {
            // If any relevant error messages were produced; throw new fatal exception.
            throw new GeocodingException(errorStatus, ExceptionCode.GEOSTAN_FATAL_EXCEPTION);
        }
    }

    /**
     * Builds the GeoStan initialization properties from the configured USA data properties.
     *
     * @return InitProps GeoStan InitProps object
     * @throws GeocodingException
     */
    private InitProps setupProps(Properties props) throws GeocodingException {
        // PASSWORD and DICTIONARY_COUNT must parse as integers, or MAPMARKER_FATAL_EXCEPTION is
        // thrown; FILE_MEMORY_LIMIT falls back to 1000 instead. Optional modules (DPV, LACS,
        // SuiteLink, APN, elevation, RDI, PBKey Zip) are enabled only when their properties are
        // present. The method fails unless at least one dictionary path is set and one of those
        // directories holds us.z9.
        InitProps initProps = new InitProps();
        initProps.clear();

        // The default applies only when PASSWORD is absent; a value that is present but not
        // numeric is rejected just below.
        String password = props.getProperty("PASSWORD", GEOSTAN_PASSWORD);
        String license = props.getProperty("LICENSE_FILE", "");
        String fileMemLimit = props.getProperty("FILE_MEMORY_LIMIT", "");
        String dictCount = props.getProperty("DICTIONARY_COUNT", "");

        if (!GeocodeUtils.canParseInt(password)) {
            logger.warn("Could not parse the PASSWORD property in the DataManagerProperties file");
            throw new GeocodingException("Exception while setting initialization properties for GeoStan: could not parse PASSWORD", ExceptionCode.MAPMARKER_FATAL_EXCEPTION);
        }
        if (!GeocodeUtils.canParseInt(fileMemLimit)) {
            logger.debug("Could not parse the INIT_FILE_MEMORY_LIMIT property of : {} , in the DataManagerProperties " +
                    "file. Falling back to default; {}", fileMemLimit, defaultFileMemoryLimit);
            fileMemLimit = defaultFileMemoryLimit;
        }
        if (!GeocodeUtils.canParseInt(dictCount)) {
            logger.warn("Could not parse the DICTIONARY_COUNT property of : {} , in the DataManagerProperties file", dictCount);
            throw new GeocodingException("Exception while setting initialization properties for GeoStan: could not parse DICTIONARY_COUNT", ExceptionCode.MAPMARKER_FATAL_EXCEPTION);
        }

        // License, password and memory limit are set before initDefaultProps, and none of the
        // later steps writes these three slots.
        initProps.set(1, license);
        initProps.set(4, Integer.parseInt(password));
        initProps.set(16, Integer.parseInt(fileMemLimit));
        initDefaultProps(initProps);

        // Dictionary directories are joined with ";" in numbering order, and empty entries are
        // skipped. For example, DICTIONARY_COUNT=3 with DICTIONARY_PATH1=/d1, an empty
        // DICTIONARY_PATH2 and DICTIONARY_PATH3=/d3 gives "/d1;/d3". The prefix variable keeps a
        // separator off the front.
        StringBuilder dictPath = new StringBuilder("");
        // The z9 file comes from the first listed directory that contains us.z9; once it is found,
        // later directories are not probed.
        boolean foundZ9 = false;
        File z9File = null;
        String prefix = "";
        for (int i = 1; i <= Integer.parseInt(dictCount); i++) {
            String currentDictPath = props.getProperty("DICTIONARY_PATH" + i, "");
            if (!currentDictPath.isEmpty()) {
                dictPath.append(prefix).append(currentDictPath);
                prefix = ";";
                if (!foundZ9) {
                    z9File = new File(currentDictPath, "us.z9");
                    if (z9File.exists()) {
                        foundZ9 = true;
                    }
                }
            }
        }

        // DPV needs both a data path and a key. Because the key falls back to DPV_SECURITY_KEY,
        // the data path alone decides unless the property sets an empty key.
        String DPVDataPath = props.getProperty("DPV_DATA_PATH", "");
        String DPVSecKey = props.getProperty("DPV_SECURITY_KEY", DPV_SECURITY_KEY);
        String dataAccessType = props.getProperty("DPV_FILE_MODE", "SPLIT");

        if (!DPVDataPath.isEmpty() && !DPVSecKey.isEmpty()) {
            initProps.set(14, true);
            initProps.set(18, DPVDataPath);
            initProps.set(19, DPVSecKey);
            // DPV_FILE_MODE defaults to SPLIT; resolveDPVFileMode maps the name to its number.
            int accessMode = resolveDPVFileMode(dataAccessType);
            initProps.set(17, accessMode);
        }

        String LACSDataPath = props.getProperty("LACS_DATA_PATH", "");
        String LACSSecKey = props.getProperty("LACS_SECURITY_KEY", LACS_SECURITY_KEY);
        if (!LACSDataPath.isEmpty() && !LACSSecKey.isEmpty()) {
            initProps.set(15, true);
            initProps.set(20, LACSDataPath);
            initProps.set(21, LACSSecKey);
        }

        String SuiteLinkDataPath = props.getProperty("SUITELINK_DATA_PATH", "");
        if (!SuiteLinkDataPath.isEmpty()) {
            initProps.set(24, SuiteLinkDataPath);
            initProps.set(23, true);
        }

        String APNKey = props.getProperty("APN_CODE", "");
        String APNDataPath = props.getProperty("APN_DATA_PATH", "");
        // APN and elevation directories are appended to the same ";" list, after the dictionaries.
        // This happens only when their code property parses as true and their path is non-empty.
        if (!APNKey.isEmpty()) {
            if (Boolean.parseBoolean(APNKey)) {
                if (!APNDataPath.isEmpty()) {
                    initProps.set(10, true);
                    dictPath.append(";").append(APNDataPath);
                }
            }
        }

        String ELVKey = props.getProperty("ELV_CODE", "");
        String ELVDataPath = props.getProperty("ELEVATION_DATA_PATH", "");
        if (!ELVKey.isEmpty()) {
            if (Boolean.parseBoolean(ELVKey)) {
                if (!ELVDataPath.isEmpty()) {
                    initProps.set(11, Boolean.parseBoolean(ELVKey));
                    dictPath.append(";").append(ELVDataPath);
                }
            }
        }

        // The RDI directory itself is stored, so checkStatusProps checks RDI whenever this path is
        // non-empty.
        String rdiInitDirectory = props.getProperty("RDI_DATA_PATH", "");
        if (StringUtils.isNotEmpty(rdiInitDirectory)) {
            initProps.set(27, rdiInitDirectory);
        }

        // Boolean.parseBoolean accepts "true" in any case; any other value, including an absent
        // property, leaves PBKey Zip unset.
        String zipPbkeys = props.getProperty("ZIP_PBKEYS", "");
        if ((Boolean.parseBoolean(zipPbkeys))) {
            initProps.set(26, Boolean.parseBoolean(zipPbkeys));
        }

        // The z9 test calls exists() again because, when no directory held us.z9, z9File still
        // points at the last one probed. Both failures log the same message; only the exception
        // text tells them apart.
        if (dictPath.length() == 0) {
            logger.warn("Could find dictionary paths in DataManagerSettingsProperties file");
            throw new GeocodingException("Exception while setting initialization properties for GeoStan: could not find dictionary paths", ExceptionCode.MAPMARKER_FATAL_EXCEPTION);
        } else if (!(z9File != null && z9File.exists())) {
            logger.warn("Could find dictionary paths in DataManagerSettingsProperties file");
            throw new GeocodingException("Exception while setting initialization properties for GeoStan: could not find z9file", ExceptionCode.MAPMARKER_FATAL_EXCEPTION);
        } else {
            initProps.set(2, dictPath.toString());
            initProps.set(3, z9File.getAbsolutePath());
        }
        return initProps;
    }

    // FULL -> 1, FLAT -> 4, anything else (SPLIT) -> 3
    private int resolveDPVFileMode(String dpvFileMode) {
        // StringUtils.isNotEmpty guards the switch, because switching on a null String throws
        // NullPointerException. Matching is case-sensitive, so "full" also keeps the value 3.
        int type = 3;
        if (StringUtils.isNotEmpty(dpvFileMode)) {
            switch (dpvFileMode) {
                case "FULL":
                    type = 1;
                    break;
                case "SPLIT":
                    type = 3;
                    break;
                case "FLAT":
                    type = 4;
                    break;
            }
            return type;
        }
        return type;
    }

    /**
     * Fixed settings applied to every handle. setupProps calls this before adding the
     * data-dependent settings, and none of those reuse these slots.
     */
    private void initDefaultProps(InitProps initProps) {
        initProps.set(6, true);
        initProps.set(7, true);
        initProps.set(8, true);
        initProps.set(13, 2);
    }

    /**
     * Convert the output coordinates from the US coordinate system to that of the input coordinate system. The current
     * GeoStan code outputs to WGS84 (longlatNAD83). If the input coordinate system is different from WGS84, then these
     * need to be converted.
     *
     * @param response - Intermediate response object resulting from a call to the forward or reverse geocode methods
     * @param coordSys - String containing the coordinate system for the input values for forward (address-based).
     * @return IntermediateGeocoderResponse with converted coordinates.
     */
    private IntermediateGeocoderResponse convertOutputCoords(IntermediateGeocoderResponse response, String coordSys) {

        // This logic assumes that all the candidate points coordinate systems are WGS84.
        // This will need to be changed if we ever get points with differing coordinate systems.
        if (!response.getCandidates().isEmpty() && coordSys != null && !coordSys.isEmpty()) {

            // The client system name is resolved through the default factory on each call. WGS84
            // and NAD83 are both treated as needing no transformation, so either one returns the
            // response untouched.
            CoordSys sys = CoordSysFactory.getDefaultCoordSysFactory().getCoordSys(coordSys);
            if (CoordSysConstants.longLatWGS84.equivalent(sys) || CoordSysConstants.longLatNAD83.equivalent(sys)) {
                return response;        // no transformation needed
            } else {
                // Points are moved from NAD83 into the client system and rebuilt with that
                // system's SpatialInfo; candidates without a point keep null. The candidates are
                // changed in place, so setCandidates stores the same list back.
                CoordTransform xform = new CoordTransform(CoordSysConstants.longLatNAD83, sys);
                SpatialInfo si = new SpatialInfo(sys);
                IPoint point;
                DirectPosition xformDest;
                DirectPosition xformSrc;
                List<Candidate> newList = response.getCandidates();
                for (Candidate element : newList) {
                    if (element.getPoint() != null) {
                        xformDest = new DirectPosition();
                        xformSrc = new DirectPosition((element.getPoint().getX()), element.getPoint().getY());
                        xform.transform(xformSrc, xformDest);
                        point = new Point(si, xformDest);
                        element.setPoint(point);
                    }
                }
                response.setCandidates(newList);
            }
        }
        return response;

    }


    /**
     * Main work horse method for call forward geocode requests into GeoStan
     *
     * @param type         The type of geocode to perform
     * @param address      The address to be geocoded
     * @param preferences  The preferences to be used for geocoding
     * @return
     * @throws GeocodingException
     */
    public Response forwardGeocode(GeocodeType type, Address address, Preferences preferences) throws GeocodingException {
        // The response is returned only when the whole sequence succeeds; geoStanExceptionFilter
        // always throws, so any failure ends the call with a GeocodingException. The handle is
        // cleared first because it still holds input and results from the previous call.
        IntermediateGeocoderResponse response = new IntermediateGeocoderResponse();
        try {
            geostan.clear();
            FindProps fp = new FindProps();
            setGeoStanDataFromAddress(geostan, address, type);

            Map<String, String> customPrefs = preferences.getCustomPreferences();
            convertToForwardFindProps(fp, preferences, type, customPrefs);
            // Rejects the request before any find when custom preferences have turned off
            // FIND_ADDRCODE and every FIND_Z*_CODE flag.
            canDoForwardGeocode(fp, preferences, type);

            // Area names are read from the Address before any find, so a geographic search uses
            // the caller's values whenever any of city, county or state is given.
            String city = address.getAreaName3();
            String county = address.getAreaName2();
            String state = address.getAreaName1();
            boolean noAreaNames = (city == null || city.isEmpty()) && (county == null || county.isEmpty()) && (state == null || state.isEmpty());

            // A geographic search never uses find results as candidates. A find runs only to parse
            // city and state out of free-form lines when no area name was given. Input fields 5
            // and 26 are the slots that setGeoStanDataFromAddress fills from areaName3 and
            // areaName1.
            if (type == GeocodeType.GEOGRAPHIC) {
                if (noAreaNames) {
                    geostan.find(fp);
                    city = geostan.getInputData(5);
                    state = geostan.getInputData(26);
                }
                // Parsed input is read before the next clear, which would discard it.
                response.getCustomValues().putAll(populateParsedInput(preferences, geostan));
                // Cleared again so the geographic iterator starts from an empty handle.
                geostan.clear();
                response.setCandidates(getGeographicCentroids(geostan, city, county, state, preferences, response, false));
            } else {
                // Centerline projection goes to the candidate builder here;
                // convertToForwardFindProps has already set it in the find properties.
                boolean isCenterLineEnabled = Boolean.parseBoolean(customPrefs.get("FIND_CENTERLN_PROJ_OF_POINT"));
                short returnCode = geostan.find(fp);

                //  Get the number of candidate records, from find call
                int numMatches = geostan.getNumMatches();

                // close matches are always returned
                boolean returnCloseMatches = true;

                // Parsed input is captured before the candidate builder runs, because in one fetch
                // mode that builder reruns find and replaces the handle's state.
                response.getCustomValues().putAll(populateParsedInput(preferences, geostan));
                // When the find returns 0, the count stays at 1, so only the first candidate is
                // fetched. Otherwise, data field 38 is compared from index 0 onward. Example:
                // values "95", "95", "80" give 2. If the first value does not parse it counts as
                // 0, and the first later value that does not parse ends the run.
                if (numMatches > 0) {
                    // keep only the leading candidates that share the first candidate's match score
                    int numEqualMatches = 1;
                    if (returnCode != 0) {
                        double firstCandScore = 0;
                        try {
                            firstCandScore = Double.parseDouble(geostan.getMultipleData(38, (short) 0));
                        } catch (NumberFormatException ignore) {
                        }
                        for (short i = 1; i < numMatches; i++) {
                            double candScore;
                            try {
                                candScore = Double.parseDouble(geostan.getMultipleData(38, i));
                            } catch (NumberFormatException exp) {
                                break;
                            }
                            if (candScore != firstCandScore) {
                                break;
                            }
                            numEqualMatches++;
                        }
                    }
                    if (returnCloseMatches) {
                        numMatches = numEqualMatches;
                    }
                }
                // The match code drives both the bad-match test below and the choice of fetch mode
                // in getCandidatesFromGeoStanHandle.
                String matchCode = geostan.getData(17);
                // A find that returns 2 with a match code starting with "E" counts as bad unless
                // the code ends in 29 or 30. Example: "E029" goes on to candidate building, while
                // "E023" is bad; a code not starting with "E" is never bad.
                boolean badMatch = (returnCode == 2 && (matchCode.startsWith("E") && !(matchCode.endsWith("29") || matchCode.endsWith("30"))));

                // The branches are tried in order: normal candidates, then a single postal record
                // for a Z match code, then the fall-backs. If no branch applies, the candidate
                // list stays empty.
                if ((numMatches > 0) && !badMatch) {
                    response.setCandidates(getCandidatesFromGeoStanHandle(geostan, fp, isCenterLineEnabled, returnCode, numMatches, preferences, false, false, response, matchCode, address, type));
                } else if (returnCode == 0 && type == GeocodeType.POSTAL && matchCode.startsWith("Z")) {
                    //  Populate one record from the Z code in geostan
                    response.setCandidates(getCandidatesFromGeoStanHandle(geostan, fp, false, returnCode, 1, preferences, false, true, response, matchCode, address, type));
                } else if (returnCode == 2 && checkCustomDictionaryUsageDisabled(preferences)) {
                    // Fall-backs run only when the find returns 2 and custom-only dictionary usage
                    // is not set. The postal fall-back builds one candidate as if the find had
                    // returned 0, and only when data field 14 starts with "Z".
                    if (preferences.isFallbackToPostal()) {
                        String locCode = geostan.getData(14);
                        if (locCode.startsWith("Z")) {
                            response.setCandidates(getCandidatesFromGeoStanHandle(geostan, fp, false, (short) 0, 1, preferences, false, false, response, matchCode, address, type));
                        }
                    }

                    //  If there were no postal matches, check geographic fall-back
                    if (response.getCandidates().isEmpty()) {
                        // The geographic fall-back re-reads the parsed city and state from the
                        // handle when the caller gave no area names, and it marks its candidates
                        // as fall-back results.
                        if (preferences.isFallbackToGeographic()) {
                            if (noAreaNames) {
                                city = geostan.getInputData(5);
                                state = geostan.getInputData(26);
                            }

                            response.setCandidates(getGeographicCentroids(geostan, city, county, state, preferences, response, true));
                        }
                    }
                }
            }
            // Both totals equal the final list size, counted after the limits were applied and
            // precision "N" candidates were dropped.
            response.setTotalPossibleCandidates(response.getCandidates().size());
            response.setTotalMatches(getCloseCandidateCount(response.getCandidates()));

            // allow GeocoderGeoStan to convert the output coordinates to the same coordinate system as the input.
            String coordSys = preferences.getClientCoordSysName();

            // Coordinates are converted last, so every branch above, including the geographic one,
            // gets converted points.
            response = convertOutputCoords(response, coordSys);
        } catch (Exception e) {
            geoStanExceptionFilter(e);
        }
        return response;
    }

    /**
     * The country is ignored; the dictionaries come from the one USA handle.
     */
    @Override
    public List<Dictionary> getConfiguredDictionaries(String country) throws GeocodingException {
        return getConfiguredDictionaries();
    }

    /**
     * Collects the PARSED_INPUT_ values GeoStan holds for the current input, for use in the custom response values.
     *
     * @param preferences
     * @param geoStan must already have been used to find or geocode a record
     * @return map of parsed input keys to values
     * @throws GeoStanException
     */
    private Map<String, String> populateParsedInput(Preferences preferences, GeoStan geoStan) throws GeoStanException {
        // setParsedInputAlways becomes true when all candidate info is requested, or when the
        // return fields descriptor asks for all custom fields, MATCH_SCORE or CONFIDENCE.
        // RETURN_PARSED_INPUT set to true selects the longer list of 15 input fields. Otherwise
        // the flag selects 11 of them, leaving out 64, 32, 21 and 30. With neither, nothing is
        // read.
        Map<String, String> values = new HashMap<>();
        boolean setParsedInputAlways = preferences != null && preferences.isReturnAllCandidateInfo();
        if (!setParsedInputAlways) {
            setParsedInputAlways = preferences != null && preferences.getReturnFieldsDescriptor() != null &&
                    (preferences.getReturnFieldsDescriptor().isReturnAllCustomFields() ||
                            preferences.getReturnFieldsDescriptor().getKeysOfCustomFieldsToReturn().contains("MATCH_SCORE") ||
                            preferences.getReturnFieldsDescriptor().getKeysOfCustomFieldsToReturn().contains(CONFIDENCE));
        }

        ArrayList<Integer> parsedInputRequestKeys = new ArrayList<>();
        String value = preferences.getCustomPreferences().get("RETURN_PARSED_INPUT");
        // Any casing of "true" selects the long list; a missing preference or any other value
        // falls through to the shorter list or to none.
        if (value != null && Boolean.valueOf(value.toLowerCase())) {
            parsedInputRequestKeys.add(9);
            parsedInputRequestKeys.add(59);
            parsedInputRequestKeys.add(20);
            parsedInputRequestKeys.add(26);
            parsedInputRequestKeys.add(64);
            parsedInputRequestKeys.add(5);
            parsedInputRequestKeys.add(62);
            parsedInputRequestKeys.add(31);
            parsedInputRequestKeys.add(32);
            parsedInputRequestKeys.add(21);
            parsedInputRequestKeys.add(22);
            parsedInputRequestKeys.add(24);
            parsedInputRequestKeys.add(27);
            parsedInputRequestKeys.add(30);
            parsedInputRequestKeys.add(29);

        } else if (setParsedInputAlways) {
            parsedInputRequestKeys.add(9);
            parsedInputRequestKeys.add(59);
            parsedInputRequestKeys.add(20);
            parsedInputRequestKeys.add(26);
            parsedInputRequestKeys.add(5);
            parsedInputRequestKeys.add(62);
            parsedInputRequestKeys.add(31);
            parsedInputRequestKeys.add(22);
            parsedInputRequestKeys.add(24);
            parsedInputRequestKeys.add(27);
            parsedInputRequestKeys.add(29);

        }
        // Returns before reading the handle when neither list was chosen, so PARSED_INPUT_COUNTRY
        // appears only when fields were requested.
        if (parsedInputRequestKeys.isEmpty()) {
            return values;
        }
        for (int key : parsedInputRequestKeys) {
            // A field whose mapped key or value is empty is skipped by addIfNotNull, so the map
            // can hold fewer entries than keys requested.
            addIfNotNull(GeoStanAddressMapping.getKeyForInputField(key), geoStan.getInputData(key), values);
        }
        // The country entry is the constant "USA", added after whatever fields were found.
        addIfNotNull("PARSED_INPUT_COUNTRY", "USA", values);
        return values;
    }

    /**
     * Adds a key/value pair to the map if key and value are not empty.
     *
     * @param key
     * @param value
     * @param customValues
     */
    protected void addIfNotNull(String key, String value, Map<String, String> customValues) {
        // StringUtils.isEmpty treats null and "" alike, so an empty string is skipped as well. A
        // later call with the same key overwrites the earlier value.
        if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(key)) {
            customValues.put(key, value);
        }
    }

    /**
     * Null type and null value are rejected first as INVALID_CLIENT_INPUT. Only PB_KEY is served;
     * every other key type gets an empty response rather than an error.
     */
    @Override
    public Response keyLookup(KeyType keyType, String keyValue, Preferences preferences) throws GeocodingException {

        if (keyType == null) {
            throw new GeocodingException("Null KeyType not supported for USA", ExceptionCode.INVALID_CLIENT_INPUT);
        }
        if (keyValue == null) {
            throw new GeocodingException(ErrorMessages.INVALID_KEY_VALUE, ExceptionCode.INVALID_CLIENT_INPUT);
        }

        switch (keyType) {
            case PB_KEY:
                return pbkeyLookup(keyValue, preferences);
            default:
                return new GeocoderResponse(new IntermediateGeocoderResponse()); //empty response
        }
    }

    /**
     * Check to see if a preferences is set to ONLY use custom dictionaries
     *
     * @param preferences
     * @return false if KEY_CUSTOM_DICTIONARY_USAGE == USE_CUSTOM_DICTIONARIES_ONLY, true otherwise
     */
    protected boolean checkCustomDictionaryUsageDisabled(Preferences preferences) {
        // Compares with equals, so the value must match "USE_CUSTOM_DICTIONARIES_ONLY" exactly,
        // including case; buildGeoStanDbOrder compares the same setting ignoring case. Only the
        // unprefixed key is read here, not USA.KEY_CUSTOM_DICTIONARY_USAGE.
        Map<String, String> custom = preferences.getCustomPreferences();
        if (custom != null &&
                "USE_CUSTOM_DICTIONARIES_ONLY".equals(custom.get("KEY_CUSTOM_DICTIONARY_USAGE"))) {
            return false;
        }
        return true;
    }

    /**
     * Search for a candidate using a pbkey. The PB key is put into GeoStan as input data, and the find returns the
     * matching address(es).
     *
     * @param pbkey
     * @return the candidates found for the given PB key, otherwise an empty response
     * @throws GeocodingException
     */
    private Response pbkeyLookup(String pbkey, Preferences preferences) throws GeocodingException {
        // PB_KEY is added to the returned custom fields on the preferences object passed in, so
        // the caller's descriptor keeps that change. The find runs with a null geocode type, so no
        // postal settings apply. Every match is fetched, with no equal-score trimming and no
        // fall-backs.
        IntermediateGeocoderResponse response = new IntermediateGeocoderResponse();
        if (preferences == null) {
            //if no preferences are passed in, just get the request done
            preferences = new GeocoderPreferences();
        }
        ReturnFieldsDescriptor descriptor = preferences.getReturnFieldsDescriptor();
        Set<String> customFields = new HashSet<>(descriptor.getKeysOfCustomFieldsToReturn());
        customFields.add("PB_KEY");
        descriptor.setKeysOfCustomFieldsToReturn(customFields);
        preferences.setReturnFieldsDescriptor(descriptor);
        try {
            FindProps fp = new FindProps();
            Map<String, String> customPrefs = preferences.getCustomPreferences();
            // there is no specific geotype for pb key
            convertToForwardFindProps(fp, preferences, null, customPrefs);
            // clear out any previous data in geostan
            geostan.clear();
            // The key goes into input field 595; the clear just before keeps any earlier address
            // fields out of this find.
            geostan.setData(pbkey, 595);
            short returnCode = geostan.find(fp);
            int geoStanCandidates = geostan.getNumMatches();
            boolean centerlineProj = Boolean.parseBoolean(customPrefs.get("FIND_CENTERLN_PROJ_OF_POINT"));
            // Match code, address and type are null, so neither of the multiple-fetch modes in
            // getCandidatesFromGeoStanHandle applies.
            response.setCandidates(getCandidatesFromGeoStanHandle(geostan, fp, centerlineProj, returnCode, geoStanCandidates, preferences, false, false, null, null, null, null));
        } catch (Exception e) {
            geoStanExceptionFilter(e);
        }
        // Reached only on success, since geoStanExceptionFilter always throws.
        response.setTotalPossibleCandidates(response.getCandidates().size());
        response.setTotalMatches(getCloseCandidateCount(response.getCandidates()));

        // allow GeocoderGeoStan to convert the output coordinates to the same coordinate system as the input.
        String coordSys = preferences.getClientCoordSysName();
        response = convertOutputCoords(response, coordSys);
        return new GeocoderResponse(response);

    }

    /**
     * Reverse geocodes the given point with GeoStan.
     *
     * @param point
     * @param preferences the preferences
     * @return
     */
    public Response reverseGeocode(IPoint point, Preferences preferences) throws GeocodingException {
        // The point is written as integer NAD83 coordinates and a nearest search runs. On matches,
        // candidates are built and their points and distances converted; with no match the
        // response comes back empty. Total possible candidates is GeoStan's match count, while
        // total matches is the list size after the limit and the removal of precision "N"
        // candidates.
        IntermediateGeocoderResponse response = new IntermediateGeocoderResponse();

        boolean bConvert = false;

        Map<String, String> customPrefs = preferences.getCustomPreferences();
        try {
            FindProps fp = new FindProps();
            geostan.clear();
            boolean isAPN = Boolean.parseBoolean(customPrefs.get("FIND_APN_SEARCH"));
            setRevGeoInput(geostan, point);
            convertToReverseFindProps(fp, preferences, isAPN, customPrefs);
            canDoReverseGeocoding(fp, geostan, isAPN);
            short returnCode = geostan.find(fp);
            int numMatches = geostan.getNumMatches();
            if (numMatches > 0) {
                response.setCandidates(getCandidatesFromGeoStanHandle(geostan, fp, false, returnCode, numMatches, preferences, true, false, null, null, null, null));
                response.setTotalPossibleCandidates(numMatches);
                response.setTotalMatches(getCloseCandidateCount(response.getCandidates()));

                // allow GeocoderGeoStan to convert the output coordinates to the same coordinate system as the input.
                String coordSys = preferences.getClientCoordSysName();
                response = convertOutputCoords(response, coordSys);
                // Only METERS and KILOMETERS trigger conversion, and both produce meters. Example:
                // a stored distance of "100" feet becomes 30.48, written onto the candidate's
                // address with unit METERS. A non-numeric value throws NumberFormatException,
                // which the filter reports as INVALID_CLIENT_INPUT.
                bConvert = (preferences.getDistanceUnits() != null && metricUnits.contains(preferences.getDistanceUnits()));

                if (bConvert) {
                    Length orig;
                    List<Candidate> newList = response.getCandidates();
                    for (Candidate element : newList) {
                        String distStr = element.getCustomFieldValue("REVERSE_GEOCODE_DISTANCE");
                        if (distStr != null) {
                            orig = new Length(Double.parseDouble(distStr), LinearUnit.FOOT);
                            element.getAddress().addCustomField("REVERSE_GEOCODE_DISTANCE", String.valueOf(orig.getValue(LinearUnit.METER)));
                            element.getAddress().addCustomField("REVERSE_GEOCODE_DISTANCE_UNIT", DistanceUnit.METERS.toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            geoStanExceptionFilter(e);
        }
        return response;
    }

    /**
     * Some setup before invoking the reverseGeocode method
     * <p>
     * Based on the dictionary priority, the reverse geocode needs to be directed to specific dictionaries,
     * so FIND_DB_ORDER is set in the custom preferences
     *
     * @param point
     * @param preferences the preferences
     * @return
     */
    @SuppressWarnings("SameReturnValue")
    public Response reverseGeocode(IPoint point, String country, Preferences preferences) throws GeocodingException {
        // The country argument is not used. The dictionary order is computed only when the handle
        // exists. Without a handle, the call returns null when either fall-back is enabled and
        // otherwise throws GEOSTAN_FATAL_EXCEPTION.
        String dbOrder = geostan == null ? null : buildGeoStanDbOrder(preferences);
        if (dbOrder != null && !dbOrder.isEmpty()) {
            // work on a copy so the caller's preferences stay unchanged
            Preferences copy = new GeocoderPreferences(preferences);
            copy.addCustomPreference("FIND_DB_ORDER", dbOrder);
            preferences = copy;
        }
        if (geostan != null) {
            return reverseGeocode(point, preferences);
        } else if (preferences.isFallbackToGeographic() || preferences.isFallbackToPostal()) {
            return null;
        }

        throw new GeocodingException("The GeoStan pool is closed.", ExceptionCode.GEOSTAN_FATAL_EXCEPTION);
    }

    /**
     * Keeps one dictionary per directory. For each directory group from getDictionaryIndexMap,
     * every entry but the lowest-index one is removed, and each remaining path is replaced by its
     * parent directory. remove(int) through intValue() deletes by position, working down from the
     * highest so pending positions stay valid. Example: /a/x, /a/y, /b/z give groups {0:[0,1],
     * 1:[2]}; position 1 goes, leaving x and z with paths /a and /b.
     */
    @Override
    public List<Dictionary> getConfiguredDictionaries() throws GeocodingException {
        List<Dictionary> dictList = getDictionariesOriginal();
        Map<Integer, List<Integer>> dictionaryMap = getDictionaryIndexMap();
        List<Integer> list = GeocodeUtils.asSortedListReverse(dictionaryMap.keySet());
        for (Integer index : list) {
            List<Integer> indexes = dictionaryMap.get(index);
            if (indexes.size() > 1) {
                Collections.sort(indexes);
                for (int x = indexes.size() - 1; x > 0; x--) {
                    dictList.remove(indexes.get(x).intValue());
                }
            }
        }
        dictList.forEach(x -> x.setPath(Paths.get(x.getPath()).getParent().toString()));
        return dictList;
    }

    /**
     * A null Key is rejected before delegation; the key type is checked in the String overload.
     */
    @Override
    public Response keyLookup(KeyType type, Key key, Preferences preferences) throws GeocodingException {
        if (key == null) {
            throw new GeocodingException(ErrorMessages.INVALID_KEY_VALUE, ExceptionCode.INVALID_CLIENT_INPUT);
        }
        return keyLookup(type, key.getValue(), preferences);
    }

    /**
     * Gets the mapping from dictionary directories to the indexes of the GeoStan dictionaries they contain. The
     * mapping is built on first use and then cached.
     *
     * @return the mapping of dictionary groups to GeoStan dictionary indexes.
     * @throws GeocodingException
     */
    public Map<Integer, List<Integer>> getDictionaryIndexMap() throws GeocodingException {
        // The map is rebuilt whenever it is null or empty, so a handle with no dictionaries
        // queries GeoStan again on every call.
        if (dictionaryIndexMap == null || dictionaryIndexMap.size() == 0) {
            List<Dictionary> dictList = getDictionariesOriginal();
            dictionaryIndexMap = dictionaryMappingInternal(dictList);
        }
        return dictionaryIndexMap;
    }

    /**
     * Returns a list with all available dictionaries according to the underlying geocoder, without any data
     * normalizations.
     *
     * @return a list with all available dictionaries according to the underlying geocoder, without any data
     * normalizations.
     * @throws GeocodingException
     */
    public List<Dictionary> getDictionariesOriginal() throws GeocodingException {
        // Each dictionary is built from the handle's metadata by index. Its file name becomes the
        // repository name, and a data type number of "10" marks a custom dictionary. A name
        // containing "POINT" in any case makes it a point dictionary, otherwise a street one. The
        // index is appended to the description after an underscore, so equal descriptions stay
        // distinct.
        List<Dictionary> dictList = new ArrayList<>();
        try {
            geostan.clear();
            int dbCount = geostan.getNumDB();

            for (int dbId = 0; dbId < dbCount; dbId++) {
                Dictionary newDict = new GeocoderDictionary();
                // Get the path here to filter on later
                String path = geostan.getDBMetadata(12, dbId);
                newDict.setPath(path);
                File f = new File(path);
                String name = f.getName();
                newDict.setRepositoryName(name);
                newDict.setVintage(geostan.getDBMetadata(11, dbId));
                String dataTypeNumber = geostan.getDBMetadata(0, dbId);
                newDict.setCustomDictionary("10".equals(dataTypeNumber));
                CountrySupport info = new CountrySupport();
                info.setSupportedCountries(new HashSet<>(Arrays.asList("USA")));
                DataType type = name.toUpperCase().contains("POINT") ? DataType.POINT : DataType.STREET;
                info.setSupportedDataTypes(new HashSet<>(Arrays.asList(type)));
                newDict.setCountrySupportInformation(new HashSet<>(Arrays.asList(info)));
                // Short.valueOf throws NumberFormatException for a non-numeric type number, which
                // the filter reports as INVALID_CLIENT_INPUT.
                newDict.setSource(GeoStan.getDataSetName(Short.valueOf(dataTypeNumber)));
                newDict.setDescription(geostan.getDBMetadata(1, dbId) + "_" + dbId);
                dictList.add(newDict);
            }
        } catch (Exception e) {
            geoStanExceptionFilter(e);
        }
        return dictList;

    }

    /**
     * return a mapping between the configured dictionaries and the indexes as used internally.
     *
     * @param dictionaries dictionaries list
     * @return a mapping between the configured dictionaries and the indexes as used internally.
     * @throws GeocodingException
     */
    public Map<Integer, List<Integer>> dictionaryMappingInternal(List<Dictionary> dictionaries) throws GeocodingException {
        // Groups dictionary positions by parent directory and numbers the groups 0, 1, 2 in order
        // of first appearance. Example: /a/x, /b/y, /a/z give {0:[0,2], 1:[1]}.
        // buildGeoStanDbOrder reads the numeric entries of the preferred dictionary order as these
        // group numbers.
        Map<Integer, List<Integer>> res = new HashMap<>();
        int localCount;
        Map<String, Integer> pathMap = new HashMap<>();
        int count = 0;
        for (int i = 0; i <= dictionaries.size() - 1; i++) {
            Dictionary dictionary = dictionaries.get(i);
            String path = Paths.get(dictionary.getPath()).getParent().toString();
            localCount = pathMap.containsKey(path) ? pathMap.get(path) : count++;
            List<Integer> list = res.containsKey(localCount) ? res.get(localCount) : new ArrayList<>();
            list.add(i);
            res.put(localCount, list);
            pathMap.put(path, localCount);
        }
        return res;
    }

    /**
     * Passes when the address code or any Z code search is on. convertToForwardFindProps turns
     * FIND_ADDRCODE and FIND_Z_CODE on by default. This check therefore fails only when custom
     * preferences, possibly after the postal settings, have turned every one of them off.
     */
    private void canDoForwardGeocode(FindProps fp, Preferences preferences, GeocodeType type) throws GeocodingException, GeoStanException {
        boolean findAddrCode = fp.contains(1000) && fp.getBool(1000);
        boolean findZ9Code = fp.contains(1001) && fp.getBool(1001);
        boolean findZ7Code = fp.contains(1004) && fp.getBool(1004);
        boolean findZ5Code = fp.contains(1005) && fp.getBool(1005);
        boolean findZCode = fp.contains(1014) && fp.getBool(1014);
        if (!(findAddrCode || findZ9Code || findZ7Code || findZ5Code || findZCode)) {
            throw new GeocodingException("FIND_ADDRCODE or one of the FIND_Z_CODEs should be specified", ExceptionCode.INVALID_CLIENT_INPUT);
        }
    }

    /**
     * The three nearest flags start as true in convertToReverseFindProps, so this rejects only
     * requests whose custom preferences switch all three off. In APN mode those preferences are
     * not applied, so the check always passes there.
     */
    private void canDoReverseGeocoding(FindProps fp, GeoStan gs, boolean isAPN) throws GeoStanException,
            GeocodingException {
        boolean findNearestAddress = fp.contains(1011) && fp.getBool(1011);
        boolean findNearestIntersect = fp.contains(1012) && fp.getBool(1012);
        boolean findNearestUnranged = fp.contains(1013) && fp.getBool(1013);
        if (!(findNearestAddress || findNearestIntersect || findNearestUnranged)) {
            throw new GeocodingException("FIND_NEAREST_ADDRESS or FIND_NEAREST_INTERSECTION or FIND_NEAREST_UNRANGED should be set", ExceptionCode.INVALID_CLIENT_INPUT);
        }
    }

    /**
     * Writes the address into the handle's input fields for the given type, treating a null type
     * as ADDRESS; only non-empty values are written. For ADDRESS and POSTAL, a missing main line
     * is assembled from its parts and stored back on the Address. That matters because
     * getCandidatesFromGeoStanHandle calls this method again with the same Address.
     */
    private void setGeoStanDataFromAddress(GeoStan gs, Address address, GeocodeType type) throws GeoStanException {
        // Checked only when assertions are enabled; without them, a null custom field map is
        // handled by the test further down.
        assert address.getCustomFields() != null;
        if (type == null) {
            type = GeocodeType.ADDRESS;
        }

        // The clear also drops the results of any earlier find, so callers must read the results
        // they need before calling this.
        gs.clear();
        String temp;
        switch (type) {
            case ADDRESS:
            case POSTAL:
                //If the full address line is not present, then set it up from individual inputs
                String mainAddressLine = address.getMainAddressLine() == null ? "" : address.getMainAddressLine();
                String addressNumber = address.getAddressNumber() == null ? "" : address.getAddressNumber();
                String streetName = address.getStreetName() == null ? "" : address.getStreetName();

                // The line is built only when a street name is present. Example: number "123",
                // street "Main St", unit type "APT" and unit value "4" give "123 Main St APT 4".
                // Without a number, the line starts at the street name.
                if (mainAddressLine.isEmpty()) {
                    if (!streetName.isEmpty()) {
                        StringBuilder reformatted = new StringBuilder();
                        if (!addressNumber.isEmpty()) {
                            reformatted.append(addressNumber);
                            reformatted.append(" ");
                        }
                        reformatted.append(streetName);
                        String unitType = address.getUnitType();
                        String unitValue = address.getUnitValue();
                        if (unitType != null && !unitType.isEmpty()) {
                            reformatted.append(" ").append(unitType);
                        }
                        if (unitValue != null && !unitValue.isEmpty()) {
                            reformatted.append(" ").append(unitValue);
                        }
                        address.setMainAddressLine(reformatted.toString());
                    }
                }

                temp = address.getMainAddressLine();
                if (temp != null && temp.length() > 0) {
                    gs.setData(temp, 1);
                }
                temp = address.getAddressLastLine();
                if (temp != null && temp.length() > 0) {
                    gs.setData(temp, 10);
                }
                temp = address.getPlaceName();
                if (temp != null && temp.length() > 0) {
                    gs.setData(temp, 59);
                }
                temp = address.getAreaName1();
                if (temp != null && temp.length() > 0) {
                    gs.setData(temp, 26);
                }
                temp = address.getAreaName2();
                if (temp != null && temp.length() > 0) {
                    gs.setData(temp, 64);
                }
                temp = address.getAreaName3();
                if (temp != null && temp.length() > 0) {
                    gs.setData(temp, 5);
                }
                // The split is by length only. Example: "12345" goes to field 31, while
                // "12345-6789", at 10 characters, goes to field 34.
                temp = address.getPostCode1();
                if (temp != null && temp.length() > 0) {
                    if (temp.length() > 5) {
                        // post codes longer than 5 characters go to a separate input field
                        gs.setData(temp, 34);
                    } else {
                        gs.setData(temp, 31);
                    }
                }
                temp = address.getPostCode2();
                if (temp != null && temp.length() > 0) {
                    gs.setData(temp, 32);
                }
                if (address.getCustomFields() != null && address.getCustomFields().containsKey("ADDRESS_LINE2")) {
                    temp = address.getCustomFields().get("ADDRESS_LINE2");
                    if (temp != null && temp.length() > 0) {
                        gs.setData(temp, 85);
                    }
                }
                break;
            case GEOGRAPHIC:
                temp = address.getMainAddressLine();
                if (temp != null && temp.length() > 0) {
                    gs.setData(temp, 1);
                }
                temp = address.getAddressLastLine();
                if (temp != null && temp.length() > 0) {
                    gs.setData(temp, 10);
                }
                temp = address.getAreaName3();
                if (temp != null && temp.length() > 0) {
                    gs.setData(temp, 5);
                }
                temp = address.getAreaName2();
                if (temp != null && temp.length() > 0) {
                    gs.setData(temp, 64);
                }
                temp = address.getAreaName1();
                if (temp != null && temp.length() > 0) {
                    gs.setData(temp, 26);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Convert an IPoint into a string and set in to the GeoStan handle.
     *
     * @param point
     * @throws GeoStanException
     */
    private void setRevGeoInput(GeoStan gs, IPoint point) throws GeoStanException {
        // Points without SpatialInfo are sent as they are. Points in any system other than WGS84
        // or NAD83 are transformed to NAD83 first.
        DirectPosition xformDest = new DirectPosition(point.getDirectPosition());
        if (point.getSpatialInfo() != null) {
            CoordSys sys = point.getCoordSys();

            if (CoordSysConstants.longLatWGS84.equivalent(sys) || CoordSysConstants.longLatNAD83.equivalent(sys)) {
                // WGS84 and NAD83(which is the same for all intents and purposes) = do nothing
                // No point transformation if wgs84
            } else {
                DirectPosition xformSrc = new DirectPosition(point.getDirectPosition());
                CoordTransform xform = new CoordTransform(sys, CoordSysConstants.longLatNAD83);
                xform.transform(xformSrc, xformDest);
            }
        }
        // Degrees are scaled and then truncated toward zero by the int cast. Example: latitude
        // 40.5 becomes 40500000 in field 11, and longitude -74.25 becomes -74250000 in field 15.
        int iLat = (int) (xformDest.getY() * LOCATION_MULTIPLIER);
        gs.setData(String.valueOf(iLat), 11);
        int iLon = (int) (xformDest.getX() * LOCATION_MULTIPLIER);
        gs.setData(String.valueOf(iLon), 15);
    }

    /**
     * Set properties in findProps from the preferences
     *
     * @param fp          GeoStan FindProps object
     * @param preferences The preferences for geocoding
     * @param type geocode type
     * @param customPrefs
     */
    private void convertToForwardFindProps(FindProps fp, Preferences preferences, GeocodeType type, Map<String, String> customPrefs){

        //reinitialize FindProps for new set of FindProps
        fp.reset();

        //always get the addrcode
        fp.set(1000, true);
        // Settings are applied in layers: fixed defaults, values from Preferences, postal
        // overrides, then custom preferences. A later layer wins over an earlier one for the same
        // property. The address code and Z code searches stay on unless a custom preference or the
        // postal settings turn them off.
        fp.set(1014, true);
        fp.set(1003, 1);
        fp.set(1036, true);
        fp.set(1046, true);
        fp.set(1050, true);

        //resolve the match mode
        int matchMode = convertMatchMode(preferences.getMatchMode(), customPrefs);
        // Must-match fields are applied only when the resolved mode is 7, the value
        // convertMatchMode returns for CUSTOM. In any other mode these properties keep their
        // defaults.
        FieldsMatching mustMatch = preferences.getMustMatchFields();
        if (mustMatch != null && matchMode == 7) {
            if (mustMatch.isMatchOnInputFields()) {
                //simple case save some effort
                fp.set(1025, true);
                fp.set(1026, true);
                fp.set(1027, true);
                fp.set(1029, true);
                fp.set(1028, true);
            } else {
                fp.set(1025,
                        mustMatch.isMatchOnAddressNumber());
                fp.set(1026,
                        mustMatch.isMatchOnAllStreetFields());
                fp.set(1027,
                        mustMatch.isMatchOnAreaName1());
                fp.set(1029,
                        mustMatch.isMatchOnAreaName3());
                fp.set(1028,
                        mustMatch.isMatchOnPostCode1());
            }
        }
        // set the geo information for street and corner offsets
        int cornerGeoOffset = convertOffsetUnitsToFeet(preferences.getCornerOffset(),
                preferences.getCornerOffsetUnits());
        // Offsets are rounded to whole feet; an offset without a unit becomes 0.
        int streetGeoOffset = convertOffsetUnitsToFeet(preferences.getStreetOffset(),
                preferences.getStreetOffsetUnits());
        fp.set(1017, cornerGeoOffset);
        fp.set(1016, streetGeoOffset);
        //pass the resolved match mode
        fp.set(1018, matchMode);
        // The clamp below writes 0.0 into the caller's Preferences, not into a local value.
        int searchDist;
        //a negative distance is capped to 0.0

        if (preferences.getDistance() < 0) {
            String warnMsg = "Negative rev geo search distance not allowed: " + preferences.getDistance() + ", capping it to 0.0";
            logger.warn(warnMsg);
            preferences.setDistance(0.0);
        }

        // Example: 2 kilometers is about 6562 feet and is cut to 5280; a distance without a unit
        // gives 0. A FIND_SEARCH_DIST custom preference later replaces this value.
        searchDist = convertOffsetUnitsToFeet(preferences.getDistance(), preferences.getDistanceUnits());
        final int maxSearchFeet = 5280;
        if (searchDist > maxSearchFeet) {
            String warnMsg = "Rev geo search distance out of range: " + searchDist + " ft, capping it to " + maxSearchFeet;
            logger.warn(warnMsg);
            searchDist = maxSearchFeet;
        }

        //Set the geo search distance in feet
        fp.set(1015, searchDist);

        //PREFER_POBOX_OVER_STREET chooses between PO box and street preference
        String dual = customPrefs.get("PREFER_POBOX_OVER_STREET");
        // Sets the PO box and street preferences as an opposite pair; FIND_PREFER_STREET and
        // FIND_PREFER_POBOX are applied later and can override either half.
        if (dual != null && !dual.isEmpty()) {
            if (Boolean.valueOf(dual)) {
                fp.set(1008, true);
                fp.set(1009, false);
            } else {
                fp.set(1008, false);
                fp.set(1009, true);
            }

        }
        // Postal settings come before the custom preferences below, so FIND_PREFER_ZIP_OVER_CITY,
        // FIND_CORRECT_LASTLINE, FIND_Z_CODE and the other keys still take effect after them.
        if (type == GeocodeType.POSTAL) {
            setFindPropsForPostalGeocoding(fp, customPrefs);
        }

        // Integer keys are checked with canParseInt and ignored when invalid. Boolean keys go
        // through Boolean.parseBoolean, so any value other than "true" in some casing sets false.
        String val;
        val = customPrefs.get("FIND_SEARCH_AREA");
        if (val != null && !val.isEmpty() && GeocodeUtils.canParseInt(val)) {
            fp.set(1003, Integer.parseInt(val));
        }
        val = customPrefs.get("FIND_EXPANDED_SEARCH_RADIUS");
        if (val != null && !val.isEmpty() && GeocodeUtils.canParseInt(val)) {
            fp.set(1031, Integer.parseInt(val));
        }
        val = customPrefs.get("FIND_DB_ORDER");
        if (val != null && !val.isEmpty()) {
            fp.set(1045, val);
        }
        val = customPrefs.get("FIND_MIXED_CASE");
        if (val != null && !val.isEmpty()) {
            fp.set(1038, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_EXPND_SRCH_LIM_TO_STATE");
        if (val != null && !val.isEmpty()) {
            fp.set(1032, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_CENTERLINE_OFFSET");
        if (val != null && !val.isEmpty() && GeocodeUtils.canParseInt(val)) {
            fp.set(1039, Integer.parseInt(val));
        }
        val = customPrefs.get("FIND_CENTERLN_PROJ_OF_POINT");
        if (val != null && !val.isEmpty()) {
            fp.set(1006, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_CORRECT_LASTLINE");
        if (val != null && !val.isEmpty()) {
            fp.set(1046, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_FIRST_LETTER_EXPANDED");
        if (val != null && !val.isEmpty()) {
            fp.set(1042, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_ALTERNATE_LOOKUP");
        if (val != null && !val.isEmpty() && GeocodeUtils.canParseInt(val)) {
            fp.set(1034, Integer.parseInt(val));
        }

        val = customPrefs.get("FIND_PREFER_ZIP_OVER_CITY");
        if (val != null && !val.isEmpty()) {
            fp.set(1047, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_ADDR_POINT_INTERP");
        if (val != null && !val.isEmpty()) {
            fp.set(1041, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_DPV");
        if (val != null && !val.isEmpty()) {
            fp.set(1033, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_LACSLINK");
        if (val != null && !val.isEmpty()) {
            fp.set(1035, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_SUITELINK");
        if (val != null && !val.isEmpty()) {
            fp.set(1044, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_STREET_CENTROID");
        if (val != null && !val.isEmpty()) {
            fp.set(1036, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_ADDRESS_RANGE");
        if (val != null && !val.isEmpty()) {
            fp.set(1043, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_Z_CODE");
        if (val != null && !val.isEmpty()) {
            fp.set(1014, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_Z9_CODE");
        if (val != null && !val.isEmpty()) {
            fp.set(1001, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_Z7_CODE");
        if (val != null && !val.isEmpty()) {
            fp.set(1004, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_Z5_CODE");
        if (val != null && !val.isEmpty()) {
            fp.set(1005, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_ADDRCODE");
        if (val != null && !val.isEmpty()) {
            fp.set(1000, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_BUILDING_SEARCH");
        if (val != null && !val.isEmpty()) {
            fp.set(1010, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_PREFER_STREET");
        if (val != null && !val.isEmpty()) {
            fp.set(1009, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_PREFER_POBOX");
        if (val != null && !val.isEmpty()) {
            fp.set(1008, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_ZIP_SEARCH");
        if (val != null && !val.isEmpty()) {
            fp.set(1019, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_CITY_SEARCH");
        if (val != null && !val.isEmpty()) {
            fp.set(1020, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_SDX_SEARCH");
        if (val != null && !val.isEmpty()) {
            fp.set(1021, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_EXTRA_SEARCH");
        if (val != null && !val.isEmpty()) {
            fp.set(1023, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_POINT_ZIP_MATCH");
        if (val != null && !val.isEmpty()) {
            fp.set(1040, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_ADDR_POINT_INTERP");
        if (val != null && !val.isEmpty()) {
            fp.set(1041, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_WIDE_SEARCH");
        if (val != null && !val.isEmpty()) {
            fp.set(1002, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_APPROXIMATE_PBKEY");
        if (val != null && !val.isEmpty()) {
            fp.set(1049, Boolean.parseBoolean(val));
        }
        // Unlike the integer keys above, this value is parsed without a canParseInt check and
        // skips the 5280-foot cap. A non-numeric value throws NumberFormatException, which the
        // calling method reports as INVALID_CLIENT_INPUT.
        val = customPrefs.get("FIND_SEARCH_DIST");
        if (val != null && !val.isEmpty()) {
            fp.set(1015, Integer.parseInt(val));
        }
        val = customPrefs.get("FIND_MATCH_CODE_EXTENDED");
        if (val != null && !val.isEmpty()) {
            fp.set(1050, Boolean.parseBoolean(val));
        }
    }

    /**
     * Convert the preferences object to findProps object for reverse geocoding.
     * <p/>
     * Nearest address, nearest intersection and nearest unranged search are enabled by default; the search distance
     * is capped to 5280 feet.
     *
     * @param fp
     * @param preferences
     * @param isAPN
     * @param customPrefs
     */
    private void convertToReverseFindProps(FindProps fp, Preferences preferences, boolean isAPN, Map<String, String> customPrefs)
            throws GeocodingException {
        // Uses the same layering as the forward conversion: fixed defaults, then Preferences, then
        // custom keys. Property 1024 is set to "NAD83", the system that setRevGeoInput converts
        // input points into.
        fp.reset();

        fp.set(1012, true);
        fp.set(1011, true);
        fp.set(1013, true);
        fp.set(1024, "NAD83");

        int searchDist;

        // Same clamp as in convertToForwardFindProps, also written back into the caller's
        // Preferences.
        if (preferences.getDistance() < 0) {
            String warnMsg = "Negative rev geo search distance not allowed: " + preferences.getDistance() + ", capping it to 0.0";
            logger.warn(warnMsg);
            preferences.setDistance(0.0);
        }

        searchDist = convertOffsetUnitsToFeet(preferences.getDistance(), preferences.getDistanceUnits());

        final int maxSearchFeet = 5280;
        if (searchDist > maxSearchFeet) {
            String warnMsg = "Rev geo search distance out of range: " + searchDist + " ft, capping it to " + maxSearchFeet;
            logger.warn(warnMsg);
            searchDist = maxSearchFeet;
        }

        fp.set(1015, searchDist);

        int cornerGeoOffset = convertOffsetUnitsToFeet(preferences.getCornerOffset(), preferences.getCornerOffsetUnits());
        fp.set(1017, cornerGeoOffset);

        int streetGeoOffset = convertOffsetUnitsToFeet(preferences.getStreetOffset(), preferences.getStreetOffsetUnits());
        fp.set(1016, streetGeoOffset);

        // In APN mode the custom distance, closest point and nearest-type keys below are not
        // applied, so all three nearest searches stay on.
        if (isAPN) {
            fp.set(1007, true);
        }

        String val;
        val = customPrefs.get("FIND_SEARCH_AREA");
        if (val != null && !val.isEmpty() && GeocodeUtils.canParseInt(val)) {
            fp.set(1003, Integer.parseInt(val));
        }
        val = customPrefs.get("FIND_EXPANDED_SEARCH_RADIUS");
        if (val != null && !val.isEmpty() && GeocodeUtils.canParseInt(val)) {
            fp.set(1031, Integer.parseInt(val));
        }
        val = customPrefs.get("FIND_DB_ORDER");
        if (val != null && !val.isEmpty()) {
            fp.set(1045, val);
        }
        val = customPrefs.get("FIND_MIXED_CASE");
        if (val != null && !val.isEmpty()) {
            fp.set(1038, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_EXPND_SRCH_LIM_TO_STATE");
        if (val != null && !val.isEmpty()) {
            fp.set(1032, Boolean.parseBoolean(val));
        }

        if (!isAPN) {
            val = customPrefs.get("FIND_SEARCH_DIST");
            // A FIND_SEARCH_DIST that is not an integer is skipped here; a valid one replaces the
            // capped distance, so it is not limited to 5280 feet.
            if (val != null && !val.isEmpty() && GeocodeUtils.canParseInt(val)) {
                fp.set(1015, Integer.parseInt(val));
            }
            val = customPrefs.get("FIND_CLOSEST_POINT");
            if (val != null && !val.isEmpty()) {
                fp.set(1048, Boolean.parseBoolean(val));
            }
            val = customPrefs.get("FIND_NEAREST_INTERSECTION");
            if (val != null && !val.isEmpty()) {
                fp.set(1012, Boolean.parseBoolean(val));
            }
            val = customPrefs.get("FIND_NEAREST_ADDRESS");
            if (val != null && !val.isEmpty()) {
                fp.set(1011, Boolean.parseBoolean(val));
            }
            val = customPrefs.get("FIND_NEAREST_UNRANGED");
            if (val != null && !val.isEmpty()) {
                fp.set(1013, Boolean.parseBoolean(val));
            }
        }
        val = customPrefs.get("FIND_APPROXIMATE_PBKEY");
        if (val != null && !val.isEmpty()) {
            fp.set(1049, Boolean.parseBoolean(val));
        }
    }

    /**
     * Applied to a postal forward geocode after the general settings and before the custom keys.
     * It turns the address code search off and the Z code search on. A postal request therefore
     * fails canDoForwardGeocode unless some Z code flag is still enabled.
     */
    private void setFindPropsForPostalGeocoding(FindProps fp, Map<String, String> customPrefs) {
        fp.clear();
        fp.set(1047, false);
        fp.set(1000, false);
        fp.set(1014, true);
        fp.set(1046, true);
        String val;

        val = customPrefs.get("FIND_PREFER_ZIP_OVER_CITY");
        if (val != null && !val.isEmpty()) {
            fp.set(1047, Boolean.parseBoolean(val));
        }
        val = customPrefs.get("FIND_CORRECT_LASTLINE");
        if (val != null && !val.isEmpty()) {
            fp.set(1046, Boolean.parseBoolean(val));
        }
    }

    /**
     * Converts the match mode to its GeoStan value. A USA_MATCH_MODE custom preference of CASS or INTERACTIVE takes
     * precedence; anything unrecognized maps to standard.
     *
     * @param matchMode
     */
    private int convertMatchMode(MatchMode matchMode, Map<String, String> customPrefs) {
        // USA_MATCH_MODE recognizes only CASS and INTERACTIVE, in any case; any other value is
        // ignored and the MatchMode argument decides. Example: StandardMatchMode.RELAXED gives 2,
        // USAMatchMode.CASS gives 4, and null or any unlisted type gives 1.
        if (customPrefs != null) {
            String override = customPrefs.get("USA_MATCH_MODE");
            if (override != null) {
                if ("CASS".equalsIgnoreCase(override)) {
                    return 4;
                } else if ("INTERACTIVE".equalsIgnoreCase(override)) {
                    return 8;
                }
            }
        }
        if (matchMode instanceof USAMatchMode) {
            switch ((USAMatchMode) matchMode) {
                case RELAXED:
                    return 2;
                case EXACT:
                    return 0;
                case STANDARD:
                    return 1;
                case CASS:
                    return 4;
                case INTERACTIVE:
                    return 8;
                case CUSTOM:
                    return 7;
            }
        } else if (matchMode instanceof StandardMatchMode) {
            switch ((StandardMatchMode) matchMode) {
                case RELAXED:
                    return 2;
                case EXACT:
                    return 0;
                case STANDARD:
                    return 1;
                case CUSTOM:
                    return 7;
            }
        } else if (matchMode == DefaultMatchMode.UNSPECIFIED) {
            return 1;
        }
        return 1;
    }

    /**
     * Convert the given input distance to distance in feet. Note: distance unit will be null when the offsets are
     * not set
     *
     * @param unitValue
     * @param mmUnitType
     * @return
     */
    private int convertOffsetUnitsToFeet(double unitValue, DistanceUnit mmUnitType) {

        // Example: 50 meters is 164.04 feet and rounds to 164; a null unit gives 0 whatever the
        // value.
        if (mmUnitType == null) {
            return 0;
        }
        Length length = new Length(unitValue, mmUnitType.getLinearUnit());
        return (int) Math.round(length.getValue(LinearUnit.FOOT));
    }

    /**
     * Builds the candidates from the results held by the GeoStan handle after a find.
     *
     * @param gs               the reference to the GeoStan dataset
     * @param fp               findProps object
     * @param isCenterline     if true , centerline projection has been done
     * @param gsFindReturnCode The returnCode for the find call on GeoStan
     * @param numMatches       The number of matches found in the find
     * @param preferences      The preferences for geocoding
     * @param isReverseGeocode If true, this is called from reverse geocoder
     * @param isPostalGeocode If true, this is called from postal geocoder
     * @param response         the IntermediateGeocoderResponse which may be processed with particular attributes.
     * @throws GeocodingException
     */
    private List<Candidate> getCandidatesFromGeoStanHandle(GeoStan gs, FindProps fp,
                                                           boolean isCenterline, short gsFindReturnCode, int numMatches,
                                                           Preferences preferences, boolean isReverseGeocode,
                                                           boolean isPostalGeocode, Response response,
                                                           String gsMatchCode, Address address, GeocodeType type)
            throws GeocodingException, GeoStanException {
        //fetch at most the preferred number of candidates, all of them if no limit is set
        int maxToFetch = preferences.getMaxReturnedCandidates();
        // Example: a limit of 5 with 3 matches fetches 3, a limit of 0 fetches nothing, and -1
        // fetches all 3.
        if (maxToFetch < 0) {
            maxToFetch = numMatches;
        } else if (maxToFetch != numMatches) {
            maxToFetch = Math.min(maxToFetch, numMatches);
        }

        //  This case represents a single qualified match (really fetching multiples contexts)
        boolean fetchMultipleAsQualified = ((gsMatchCode != null) && gsMatchCode.startsWith("E") && gsMatchCode.endsWith("23"));
        //  These cases represent multiple close matches (or simply multiple)
        boolean fetchMultipleAsMultiple = ((gsMatchCode != null) && gsMatchCode.startsWith("E") && (gsMatchCode.endsWith("30") || gsMatchCode.endsWith("29")));

        // Both mode tests need a non-null match code, so key lookup and reverse geocoding, which
        // pass null, use neither mode. In the multiple mode, GeoStanCandidate receives true in the
        // argument that reverse geocoding also sets.
        List<Candidate> candidates = new ArrayList<>();
        final String lang = "en";
        for (short i = 0; i < maxToFetch; i++) {
            short indexToFetch = i;
            short returnCodeToUse = gsFindReturnCode;

            if (fetchMultipleAsQualified) {
                // each candidate is obtained by re-running the find with the original input and selecting index i

                if (i > 0) {
                    //re-execute the input for each new iteration
                    setGeoStanDataFromAddress(gs, address, type);
                    gs.find(fp);
                }
                // After select(i), the chosen result is read as index 0 with return code 0. The
                // rerun above needs the address and type, which only forwardGeocode passes.
                gs.select(i);
                indexToFetch = 0;
                returnCodeToUse = 0;
            }

            GeoStanCandidate candidate = new GeoStanCandidate(gs, fp, indexToFetch,
                    isCenterline, returnCodeToUse, preferences,
                    isReverseGeocode | fetchMultipleAsMultiple,
                    isPostalGeocode, response, lang, address);
            // Candidates with precision code "N" are dropped, so the list can be shorter than the
            // fetch count, and the totals set by callers count only what remains.
            if (!"N".equals(candidate.getPrecisionCode())) {
                candidates.add(candidate);
            }
        }
        return candidates;
    }

    /**
     * Results are read while they are close; the first result whose outClose is false ends the
     * loop. The candidate limit works as in getCandidatesFromGeoStanHandle: a negative limit means
     * no limit and 0 gives an empty list.
     */
    private List<Candidate> getGeographicCentroids(GeoStan gs, String city, String county, String state, Preferences preferences, Response response, boolean isGeographicFallback) {
        List<Candidate> candidates = new ArrayList<>();
        GeographicIteratorEx geoIt = gs.createGeographicIteratorEx(city, county, state, 23L);
        boolean noFetchLimit = preferences.getMaxReturnedCandidates() < 0;
        while (geoIt.hasNext() && (noFetchLimit || candidates.size() < preferences.getMaxReturnedCandidates())) {
            GeographicQueryEx geographicQueryEx = (GeographicQueryEx) geoIt.next();
            if (!geographicQueryEx.outClose) {
                break;
            }

            Candidate candidate = new GeoStanCandidate(geographicQueryEx, preferences, response, isGeographicFallback);
            candidates.add(candidate);
        }
        return candidates;
    }

    /**
     * Get the total number of candidates close to the input.
     *
     * @param candidates the list of candidates.
     * @return Count of candidates in list
     */
    private int getCloseCandidateCount(List<Candidate> candidates) {
        // Equal to the list size, so forward geocoding and key lookup set total matches and total
        // possible candidates to the same number.
        return candidates.size();
    }

    /**
     * This method runs the exception filtering for the GeoStan geocoding engine. A single point of entry is used
     * for all exceptions.
     *
     * @param e The exception coming from GeoStan
     * @throws GeocodingException
     */
    private void geoStanExceptionFilter(Exception e) throws GeocodingException {
        // Always throws, so code after a call to it runs only on the normal path. A
        // GeocodingException is rethrown unchanged, logged at debug level for client input and at
        // error level otherwise. GeoStanException and checked exceptions become
        // GEOSTAN_FATAL_EXCEPTION with the cause kept. Other RuntimeExceptions become
        // INVALID_CLIENT_INPUT without the cause attached.
        if (e instanceof GeocodingException) {
            GeocodingException ge = (GeocodingException) e;
            if (ge.getFaultInfo() == ExceptionCode.INVALID_CLIENT_INPUT) {
                logger.debug("Invalid client input: {}", ge.getMessage());
            } else {
                logger.error("GeoCoding Exception while attempting to geocode, message: {}", ge.getMessage(), ge);
            }
            throw ge;
        }
        if (e instanceof GeoStanException) {
            GeoStanException gse = (GeoStanException) e;
            logger.error("Geostan Exception while attempting to geocode, message: {}", gse.getMessage(), gse);
            throw new GeocodingException(gse.getMessage(), ExceptionCode.GEOSTAN_FATAL_EXCEPTION, gse);
        }
        if (e instanceof RuntimeException) {
            RuntimeException runE = (RuntimeException) e;
            logger.error(runE.getMessage(), runE);
            throw new GeocodingException(runE.getMessage(), ExceptionCode.INVALID_CLIENT_INPUT);
        }
        throw new GeocodingException(e.getMessage(), ExceptionCode.GEOSTAN_FATAL_EXCEPTION, e);

    }

    /**
     * Null preferences fall back to those stored by initialize, and the dictionary order is
     * computed only when the handle exists. Without a handle the call always throws
     * GEOSTAN_FATAL_EXCEPTION; unlike reverse geocoding, it never returns null for fall-back
     * settings.
     */
    @Override
    public Response geocode(GeocodeType type, Address address, Preferences preferences) throws GeocodingException {

        if (preferences == null) {
            preferences = this.preferences;
        }
        String dbOrder = geostan == null ? null : buildGeoStanDbOrder(preferences);
        if (dbOrder != null && !dbOrder.isEmpty()) {
            // work on a copy so the caller's preferences, or the shared default ones, stay unchanged
            preferences = new GeocoderPreferences(preferences);
            preferences.addCustomPreference("FIND_DB_ORDER", dbOrder);
        }

        if (geostan != null) {
            return forwardGeocode(type, address, preferences);
        }

        throw new GeocodingException("The GeoStan pool is closed.", ExceptionCode.GEOSTAN_FATAL_EXCEPTION);
    }

    /**
     * Builds the FIND_DB_ORDER value, a ";"-separated list of GeoStan dictionary indexes, from the
     * preferred dictionary order and KEY_CUSTOM_DICTIONARY_USAGE. An empty result tells callers to
     * leave FIND_DB_ORDER untouched.
     */
    protected String buildGeoStanDbOrder(Preferences preferences) throws GeocodingException {
        List<String> dictList = preferences.getPreferredDictionaryOrder();
        // When the preferred order does not mention USA, a FIND_DB_ORDER custom value is turned
        // into a USA list, or USA.FIND_DB_ORDER if the first is empty. Example: "0;2" becomes
        // ["USA", "0", "2"].
        if (dictList != null && !dictList.contains("USA")) {
            if (preferences.getCustomPreferences().containsKey("FIND_DB_ORDER") ||
                    preferences.getCustomPreferences().containsKey("USA.FIND_DB_ORDER")) {
                String dbIndexList = preferences.getCustomPreferences().get("FIND_DB_ORDER");
                dbIndexList = StringUtils.isNotEmpty(dbIndexList) ? dbIndexList : preferences.getCustomPreferences().get("USA.FIND_DB_ORDER");
                if (StringUtils.isNotEmpty(dbIndexList)) {
                    dictList = new ArrayList<>();
                    dictList.add("USA");
                    dictList.addAll(Arrays.asList(dbIndexList.split(";")));
                }
            }
        }
        Map<Integer, List<Integer>> dictionaryIndex = getDictionaryIndexMap();
        StringBuilder orderString = new StringBuilder();
        if (dictList != null && !dictList.isEmpty()) {
            // Entries before "USA" belong to other countries and are skipped, unless the list
            // starts with a number, in which case it is read as USA from the first entry. The
            // first non-numeric entry after that ends the USA part. Example: with groups {0:[0,1],
            // 1:[2], 2:[3]}, ["CAN", "5", "USA", "0", "2", "MEX", "1"] gives "0;1;3". Group
            // numbers missing from the map are skipped.
            boolean countryStarted = StringUtils.isNumeric(dictList.get(0));
            String prefix = "";
            for (String dictIdx : dictList) {
                if (!countryStarted) {
                    if (dictIdx.equalsIgnoreCase("USA")) {
                        countryStarted = true;
                    }
                    continue;
                }
                //if not a number stop list here
                if (!StringUtils.isNumeric(dictIdx)) {
                    break;
                }
                List<Integer> indexes = dictionaryIndex.get(Integer.parseInt(dictIdx));
                if (indexes != null) {
                    for (Integer index : indexes) {
                        orderString.append(prefix);
                        orderString.append(index.toString());
                        prefix = ";";
                    }
                }
            }
        }
        /*
         * KEY_CUSTOM_DICTIONARY_USAGE, when set, overrides the order built above:
         * - Use Standard Dictionaries Only: order of standard dictionaries (if any)
         * - Use Custom Dictionaries Only: order of custom dictionaries (if any)
         * - Prefer Standard Dictionaries: order of standard dictionaries + order of custom dictionaries
         * - Prefer Custom Dictionaries: order of custom dictionaries + order of standard dictionaries
         */
        String value = null;
        // The unprefixed key takes precedence over the USA-prefixed one, even when its stored
        // value is null.
        String usaKey = "USA.KEY_CUSTOM_DICTIONARY_USAGE";
        if (preferences.getCustomPreferences().containsKey("KEY_CUSTOM_DICTIONARY_USAGE")) {
            value = preferences.getCustomPreferences().get("KEY_CUSTOM_DICTIONARY_USAGE");
        } else if (preferences.getCustomPreferences().containsKey(usaKey)) {
            value = preferences.getCustomPreferences().get(usaKey);
        }
        if (value != null) {
            // One entry per directory, so each position is a group key.
            List<Dictionary> geoStanConfiguredDictionaries = getConfiguredDictionaries();
            // Position i in the one-per-directory list is group i in the index map, because groups
            // are numbered by first appearance and the entry kept for each group is its first.
            // Each group goes into the custom or the standard string according to that entry's
            // custom flag.
            int numDicts = geoStanConfiguredDictionaries.size();
            StringBuilder customIdxString = new StringBuilder();
            StringBuilder standardIdxString = new StringBuilder();
            String prefixCustom = "";
            String prefixStandard = "";
            for (int i = 0; i < numDicts; i++) {
                if (geoStanConfiguredDictionaries.get(i).isCustomDictionary()) {
                    List<Integer> indexes = dictionaryIndex.get(i);
                    if (indexes != null) {
                        for (Integer index : indexes) {
                            customIdxString.append(prefixCustom);
                            customIdxString.append(index.toString());
                            prefixCustom = ";";
                        }
                    }
                } else {
                    List<Integer> indexes = dictionaryIndex.get(i);
                    if (indexes != null) {
                        for (Integer index : indexes) {
                            standardIdxString.append(prefixStandard);
                            standardIdxString.append(index.toString());
                            prefixStandard = ";";
                        }
                    }
                }
            }
            // Values are matched ignoring case. The two ONLY settings return their own list when
            // it is non-empty and otherwise fall back to the order built above. The two PREFER
            // settings always return, adding ";" only when both lists are non-empty. Example:
            // standard "0;1" and custom "2" give "0;1;2" under PREFER_STANDARD and "2;0;1" under
            // PREFER_CUSTOM. An unrecognized value also falls back.
            if ("USE_STANDARD_DICTIONARIES_ONLY".equalsIgnoreCase(value)) {
                if (standardIdxString.length() > 0) {
                    return standardIdxString.toString();
                }
            } else if ("USE_CUSTOM_DICTIONARIES_ONLY".equalsIgnoreCase(value)) {
                if (customIdxString.length() > 0) {
                    return customIdxString.toString();
                }
            } else if ("PREFER_STANDARD_DICTIONARIES".equalsIgnoreCase(value)) {
                if (customIdxString.length() > 0) {
                    if (standardIdxString.length() > 0) {
                        standardIdxString.append(";");
                    }
                    standardIdxString.append(customIdxString);
                }
                return standardIdxString.toString();
            } else if ("PREFER_CUSTOM_DICTIONARIES".equalsIgnoreCase(value)) {
                if (standardIdxString.length() > 0) {
                    if (customIdxString.length() > 0) {
                        customIdxString.append(";");
                    }
                    customIdxString.append(standardIdxString);
                }
                return customIdxString.toString();
            }
        }
        return orderString.toString();
    }

    /**
     * Batch geocoding is not offered; every call throws UnsupportedOperationException.
     */
    @Override
    public List<Response> geocodeMultiple(GeocodeType type, List<Address> addressList, Preferences preferences) throws GeocodingException {
        throw new UnsupportedOperationException();
    }

    /**
     * Builds the point from x, y and the coordinate system name, then follows the country
     * overload, including its null result when the handle is missing and a fall-back is enabled.
     */
    @Override
    public Response reverseGeocode(double x, double y, String csys, String country, Preferences preferences) throws GeocodingException {
        return reverseGeocode(GeocodeUtils.getPointFromXY(x, y, csys), country, preferences);
    }

    @Override
    public List<Response> reverseGeocodeMultiple(List<Points> locationList, Preferences preferences) throws GeocodingException {
        throw new UnsupportedOperationException();
    }

    /**
     * The arguments are ignored; each capabilities overload returns a new
     * CapabilitiesResponseImpl.
     */
    @Override
    public CapabilitiesResponse getCapabilities(String country, String operation) throws GeocodingException {
        return getCapabilities();
    }

    @Override
    public CapabilitiesResponse getCapabilities(String country) throws GeocodingException {
        return getCapabilities();
    }

    @Override
    public CapabilitiesResponse getCapabilities() throws GeocodingException {
        return new CapabilitiesResponseImpl();
    }

    /**
     * Batch key lookup is not offered either and always throws UnsupportedOperationException.
     */
    @Override
    public List<Response> keyLookupMultiple(KeyType type, List<Key> keys, Preferences preferences) throws GeocodingException {
        throw new UnsupportedOperationException();
    }


    /**
     * RMI calls this once no client holds a reference. The native handle is terminated first, and
     * any exception there, including one from a handle that was never created, is only logged. The
     * object is then unexported with force, so calls in progress are not waited for; a failed
     * unexport becomes IllegalStateException.
     */
    @Override
    public void unreferenced() {
        try {
            geostan.term();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        try {
            logger.info("Unreferencing geocoder...");
            UnicastRemoteObject.unexportObject(this, true);
            logger.info("Done cleaning @ "
                    + DateUtils.SAFE_DATE_FORMAT.get().format(new Date()));
        } catch (NoSuchObjectException e) {
            logger.error("Unable to unexport remote object", e);
            throw new IllegalStateException("Unable to unexport remote object", e);
        }
    }

    /*
     * PERFORMANCE HELPERS
     */
    public static class DateUtils {

        /**
         * ISO 8601 style pattern with milliseconds and a zone offset such as +01:00.
         */
        public static final String WS_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
        /**
         * SimpleDateFormat is not thread-safe, so each thread gets its own instance, created the
         * first time that thread asks for it.
         */
        public static final ThreadLocal<DateFormat> SAFE_DATE_FORMAT
                = ThreadLocal.withInitial(() -> new SimpleDateFormat(DateUtils.WS_DATE_PATTERN));
    }
}
