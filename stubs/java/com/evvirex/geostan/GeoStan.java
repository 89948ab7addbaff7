/*
 * Stand-in for the native address engine's class GeoStan: one engine handle. Pure Java, it reads
 * small text dictionaries and matches addresses itself.
 *
 * Data (UTF-8 text, fields separated by '|', blank lines and lines starting with '#' skipped):
 * - Dictionary files: every file named *.gsd in each directory of init property 2 (';'-separated).
 *   Directories are taken in the given order, the files of a directory sorted by name; each file
 *   gets the next dictionary index (0, 1, ...). A file whose name contains POINT holds points,
 *   any other file street ranges.
 *   The first line is a header:  description|vintage|dataTypeNumber   (1 street range,
 *   2 address point, 10 custom)
 *   Street record:  segmentId|low|high|parity (E, O or B)|predir|name|type|postdir|city|county|
 *                   state|zip|zip4|startLat|startLon|endLat|endLon
 *   Point record:   pbKey|number|unitType|unitValue|predir|name|type|postdir|city|county|state|
 *                   zip|zip4|lat|lon
 * - ZIP centroids, the file named by init property 3 (us.z9):  zip|city|county|state|lat|lon
 * Coordinates in the files are degrees; the engine's fields give millionths of a degree.
 *
 * Input fields (setData): 1 main line, 10 last line, 5 city, 26 state, 64 county, 59 place,
 * 31 ZIP, 34 ZIP+4, 32 ZIP+4 suffix, 85 address line 2, 595 PB key, 11/15 latitude/longitude
 * (reverse). Find properties read: 1000 address, 1014/1001/1004/1005 Z codes, 1018 match mode
 * (0 exact, 7 custom with must-match 1026 street, 1027 state, 1028 ZIP, 1029 city), 1045 dictionary
 * indexes to search, in order (address, key and reverse finds), 1016 street offset (feet),
 * 1006 centerline data, 1015 search distance (feet),
 * 1011 nearest address.
 */
package com.evvirex.geostan;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;

public class GeoStan extends GeoStanBase {

    private static final double FEET_PER_DEGREE = 20902260.5 * Math.PI / 180.0;
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final Set<String> DIRECTIONS = Set.of("N", "S", "E", "W", "NE", "NW", "SE", "SW");
    private static final Set<String> TYPES = Set.of("ST", "AVE", "LN", "RD", "DR", "BLVD", "CT", "PL", "PKWY",
            "HWY", "CIR", "TER", "WAY");
    private static final Set<String> UNIT_TYPES = Set.of("STE", "APT", "UNIT", "#");
    private static final Map<String, String> ABBREVIATIONS = new HashMap<>();

    static {
        String[] pairs = {"NORTH", "N", "SOUTH", "S", "EAST", "E", "WEST", "W", "NORTHEAST", "NE",
            "NORTHWEST", "NW", "SOUTHEAST", "SE", "SOUTHWEST", "SW", "STREET", "ST", "AVENUE", "AVE", "AV", "AVE",
            "LANE", "LN", "ROAD", "RD", "DRIVE", "DR", "BOULEVARD", "BLVD", "COURT", "CT", "PLACE", "PL",
            "PARKWAY", "PKWY", "HIGHWAY", "HWY", "CIRCLE", "CIR", "TERRACE", "TER", "SUITE", "STE",
            "APARTMENT", "APT"};
        for (int i = 0; i < pairs.length; i += 2) {
            ABBREVIATIONS.put(pairs[i], pairs[i + 1]);
        }
    }

    private int gsId;
    private boolean terminated;
    private final List<Dict> dicts = new ArrayList<>();
    private final List<Zip> zips = new ArrayList<>();
    private final Map<Integer, String> input = new HashMap<>();
    private Parsed parsed;
    private final List<Cand> cands = new ArrayList<>();
    private Cand current;
    private String overallCode = "";
    private boolean centerline;

    /** A dictionary file. */
    private static final class Dict {
        String path, name, description, vintage;
        int dataType;
        final List<Rec> recs = new ArrayList<>();
    }

    /** A street range or a point (low == high == its number). */
    private static final class Rec {
        Dict dict;
        boolean point;
        String id, unitType = "", unitValue = "", predir, name, type, postdir, city, county, state, zip, zip4;
        int low, high;
        char parity;
        double lat1, lon1, lat2, lon2;
    }

    private static final class Zip {
        String zip, city, county, state;
        double lat, lon;
    }

    /** The parsed input. */
    private static final class Parsed {
        String number = "", predir = "", name = "", type = "", postdir = "", unitType = "", unitValue = "";
        String cross = "", place = "", city = "", county = "", state = "", zip = "", zip4 = "";
    }

    /** A result: a range or point record (rec), or a ZIP centroid (rec == null). */
    private static final class Cand {
        Rec rec;
        String number = "", unitType = "", unitValue = "", city, county, state, zip, zip4 = "";
        String matchCode = "", resultCode = "", locCode = "", score = "", distance = "";
        double lat, lon, sortDistance;
    }

    public static void loadGeoStanLibs(String path) throws GeoStanException {
        if (path == null || !new File(path).isDirectory()) {
            throw new GeoStanException("Engine library path is not a directory: " + path);
        }
    }

    public static String getDataSetName(short dataType) {
        return DataSetStatus.getDataTypeName(dataType);
    }

    /** Loads the dictionaries (property 2) and us.z9 (property 3); reports the optional modules as failed. */
    public void init(InitProps props, StatusProps status) throws GeoStanException {
        gsId = 0;
        terminated = false;
        dicts.clear();
        zips.clear();
        clearState();
        String paths = props.getAsStr(2);
        for (String dirName : paths.split(";")) {
            if (dirName.isBlank()) {
                continue;
            }
            File dir = new File(dirName.trim());
            File[] files = dir.listFiles((d, name) -> name.toLowerCase(Locale.ROOT).endsWith(".gsd"));
            if (files == null) {
                throw new GeoStanException("Dictionary directory not found: " + dir);
            }
            Arrays.sort(files);
            for (File file : files) {
                dicts.add(readDict(file));
            }
        }
        if (dicts.isEmpty()) {
            throw new GeoStanException("No dictionary found in: " + paths);
        }
        File z9 = new File(props.getAsStr(3));
        if (!z9.isFile()) {
            throw new GeoStanException("ZIP centroid file not found: " + z9);
        }
        for (String[] f : readRecords(z9)) {
            try {
                Zip z = new Zip();
                z.zip = f[0];
                z.city = f[1].toUpperCase(Locale.ROOT);
                z.county = f[2].toUpperCase(Locale.ROOT);
                z.state = f[3].toUpperCase(Locale.ROOT);
                z.lat = Double.parseDouble(f[4]);
                z.lon = Double.parseDouble(f[5]);
                zips.add(z);
            } catch (RuntimeException e) {
                throw new GeoStanException("Bad record in " + z9 + ": " + String.join("|", f));
            }
        }
        // No security key verifies and there is no data for the optional modules.
        failWhenAsked(props.getBool(14), status, 2022);
        failWhenAsked(props.getBool(15), status, 2025);
        failWhenAsked(props.getBool(23), status, 2031);
        failWhenAsked(props.getBool(10), status, 2018);
        failWhenAsked(props.getBool(11), status, 2019);
        failWhenAsked(props.getBool(26), status, 2035);
        failWhenAsked(props.contains(27), status, 2038);
        gsId = NEXT_ID.getAndIncrement();
    }

    private static void failWhenAsked(boolean asked, StatusProps status, int statusProp) {
        if (asked) {
            status.set(statusProp, false);
        }
    }

    private static Dict readDict(File file) throws GeoStanException {
        Dict dict = new Dict();
        dict.path = file.getAbsolutePath();
        dict.name = file.getName();
        boolean points = dict.name.toUpperCase(Locale.ROOT).contains("POINT");
        List<String[]> lines = readRecords(file);
        try {
            dict.description = lines.get(0)[0];
            dict.vintage = lines.get(0)[1];
            dict.dataType = Integer.parseInt(lines.get(0)[2]);
        } catch (RuntimeException e) {
            throw new GeoStanException("Missing header description|vintage|dataType in " + file);
        }
        for (String[] f : lines.subList(1, lines.size())) {
            try {
                dict.recs.add(readRec(dict, points, f));
            } catch (RuntimeException e) {
                throw new GeoStanException("Bad record in " + file + ": " + String.join("|", f));
            }
        }
        return dict;
    }

    private static Rec readRec(Dict dict, boolean point, String[] f) {
        if (f.length != (point ? 15 : 17)) {
            throw new IllegalArgumentException("field count");
        }
        Rec r = new Rec();
        r.dict = dict;
        r.point = point;
        r.id = f[0].toUpperCase(Locale.ROOT);
        r.low = Integer.parseInt(f[1]);
        r.high = point ? r.low : Integer.parseInt(f[2]);
        r.parity = point ? (r.low % 2 == 0 ? 'E' : 'O') : f[3].toUpperCase(Locale.ROOT).charAt(0);
        if ("EOB".indexOf(r.parity) < 0) {
            throw new IllegalArgumentException("parity");
        }
        r.unitType = point ? f[2].toUpperCase(Locale.ROOT) : "";
        r.unitValue = point ? f[3].toUpperCase(Locale.ROOT) : "";
        String[] s = Arrays.stream(f, 4, 13).map(x -> x.toUpperCase(Locale.ROOT)).toArray(String[]::new);
        r.predir = s[0];
        r.name = s[1];
        r.type = s[2];
        r.postdir = s[3];
        r.city = s[4];
        r.county = s[5];
        r.state = s[6];
        r.zip = s[7];
        r.zip4 = s[8];
        r.lat1 = Double.parseDouble(f[13]);
        r.lon1 = Double.parseDouble(f[14]);
        r.lat2 = point ? r.lat1 : Double.parseDouble(f[15]);
        r.lon2 = point ? r.lon1 : Double.parseDouble(f[16]);
        return r;
    }

    /** The non-comment lines of a file, split on '|' and trimmed. */
    private static List<String[]> readRecords(File file) throws GeoStanException {
        List<String[]> out = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.isBlank() && !line.trim().startsWith("#")) {
                    out.add(Arrays.stream(line.split("\\|", -1)).map(String::trim).toArray(String[]::new));
                }
            }
        } catch (IOException e) {
            throw new GeoStanException("Cannot read " + file + ": " + e.getMessage());
        }
        return out;
    }

    /** Non-zero after a good init, 0 before it and after term. */
    public int getGsId() {
        return gsId;
    }

    public void term() throws GeoStanException {
        open();
        gsId = 0;
        terminated = true;
        dicts.clear();
        zips.clear();
        clearState();
    }

    private void open() throws GeoStanException {
        if (gsId == 0) {
            throw new GeoStanException(terminated ? "The engine handle was terminated" : "The engine is not initialized");
        }
    }

    private void clearState() {
        input.clear();
        parsed = null;
        cands.clear();
        current = null;
        overallCode = "";
        centerline = false;
    }

    public void clear() throws GeoStanException {
        open();
        clearState();
    }

    public void setData(String value, int field) throws GeoStanException {
        open();
        input.put(field, value == null ? "" : value.trim().toUpperCase(Locale.ROOT));
        parsed = null;
    }

    public String getInputData(int field) throws GeoStanException {
        open();
        Parsed p = parsed();
        return switch (field) {
            case 9 -> p.number;
            case 24 -> p.predir;
            case 20 -> p.name;
            case 27 -> p.type;
            case 22 -> p.postdir;
            case 30 -> p.unitType;
            case 29 -> p.unitValue;
            case 59 -> p.place;
            case 5 -> p.city;
            case 26 -> p.state;
            case 64 -> p.county;
            case 31 -> p.zip;
            case 32 -> p.zip4;
            case 21 -> p.cross;
            default -> "";
        };
    }

    private String in(int field) {
        return input.getOrDefault(field, "");
    }

    private Parsed parsed() {
        if (parsed != null) {
            return parsed;
        }
        Parsed p = new Parsed();
        String main = in(1);
        int amp = main.indexOf('&');
        if (amp >= 0) {
            p.cross = String.join(" ", tokens(main.substring(amp + 1), true));
            main = main.substring(0, amp);
        }
        List<String> t = tokens(main, true);
        if (!t.isEmpty() && t.get(0).matches("\\d+")) {
            p.number = t.remove(0);
        }
        takeUnit(t, 1, p);
        if (p.unitType.isEmpty()) {
            takeUnit(tokens(in(85), true), 0, p);
        }
        if (t.size() > 1 && DIRECTIONS.contains(t.get(t.size() - 1))) {
            p.postdir = t.remove(t.size() - 1);
        }
        if (t.size() > 1 && TYPES.contains(t.get(t.size() - 1))) {
            p.type = t.remove(t.size() - 1);
        }
        if (t.size() > 1 && DIRECTIONS.contains(t.get(0))) {
            p.predir = t.remove(0);
        }
        p.name = String.join(" ", t);

        List<String> last = tokens(in(10), false);
        if (!last.isEmpty() && last.get(last.size() - 1).matches("\\d{5}(-?\\d{4})?")) {
            setZip(p, last.remove(last.size() - 1));
        }
        if (!last.isEmpty() && last.get(last.size() - 1).matches("[A-Z]{2}")) {
            p.state = last.remove(last.size() - 1);
        }
        p.city = String.join(" ", last);
        // Explicit fields win over the last line.
        p.city = in(5).isEmpty() ? p.city : in(5);
        p.state = in(26).isEmpty() ? p.state : in(26);
        p.county = in(64);
        p.place = in(59);
        if (!in(34).isEmpty()) {
            setZip(p, in(34));
        }
        if (!in(31).isEmpty()) {
            setZip(p, in(31));
        }
        p.zip4 = in(32).isEmpty() ? p.zip4 : in(32);
        parsed = p;
        return p;
    }

    private static List<String> tokens(String text, boolean abbreviate) {
        List<String> out = new ArrayList<>();
        for (String token : text.replace("#", " # ").replace(',', ' ').replace('.', ' ').trim().split("\\s+")) {
            if (!token.isEmpty()) {
                out.add(abbreviate ? ABBREVIATIONS.getOrDefault(token, token) : token);
            }
        }
        return out;
    }

    private static void takeUnit(List<String> t, int from, Parsed p) {
        for (int i = from; i < t.size(); i++) {
            if (UNIT_TYPES.contains(t.get(i))) {
                p.unitType = t.get(i);
                p.unitValue = String.join(" ", t.subList(i + 1, t.size()));
                t.subList(i, t.size()).clear();
                return;
            }
        }
    }

    private static void setZip(Parsed p, String zip) {
        String digits = zip.replace("-", "");
        if (digits.length() >= 5) {
            p.zip = digits.substring(0, 5);
        }
        if (digits.length() == 9) {
            p.zip4 = digits.substring(5);
        }
    }

    /** Runs the find for the input set: a PB key (595), a reverse point (11/15) or an address. */
    public short find(FindProps fp) throws GeoStanException {
        open();
        cands.clear();
        current = null;
        overallCode = "";
        centerline = fp.getBool(1006);
        if (!in(595).isEmpty()) {
            return keyFind(fp);
        }
        if (!in(11).isEmpty() && !in(15).isEmpty()) {
            return reverseFind(fp);
        }
        Parsed p = parsed();
        boolean address = !fp.contains(1000) || fp.getBool(1000);
        boolean zCode = fp.getBool(1014) || fp.getBool(1001) || fp.getBool(1004) || fp.getBool(1005);
        if (address && p.number.matches("\\d{1,9}") && !p.name.isEmpty()) {
            for (Dict dict : dictOrder(fp)) {
                List<Cand> found = matchDict(dict, p, fp);
                if (found.isEmpty()) {
                    continue;
                }
                found.sort(Comparator.comparingInt((Cand c) -> Integer.parseInt(c.score)).reversed());
                current = found.get(0);
                if (found.size() > 1 && found.get(1).score.equals(current.score)) {
                    cands.addAll(found);
                    overallCode = "E030";
                    return 1;
                }
                cands.add(current);
                return 0;
            }
        }
        Zip zip = resolveZip(p);
        if (zip != null) {
            current = zipCand(zip, p);
            if (zCode) {
                cands.add(current);
                return 0;
            }
        }
        overallCode = "E010";
        return 2;
    }

    private List<Dict> dictOrder(FindProps fp) {
        if (!fp.contains(1045)) {
            return dicts;
        }
        List<Dict> out = new ArrayList<>();
        for (String index : fp.getAsStr(1045).split(";")) {
            try {
                int i = Integer.parseInt(index.trim());
                if (i >= 0 && i < dicts.size() && !out.contains(dicts.get(i))) {
                    out.add(dicts.get(i));
                }
            } catch (NumberFormatException ignore) {
                // not an index
            }
        }
        return out;
    }

    private List<Cand> matchDict(Dict dict, Parsed p, FindProps fp) {
        List<Cand> out = new ArrayList<>();
        int n = Integer.parseInt(p.number);
        int mode = fp.getInt(1018, 1);
        for (Rec r : dict.recs) {
            if (!r.name.equals(p.name) || n < r.low || n > r.high || !parityFits(r.parity, n)) {
                continue;
            }
            if (r.point && !p.unitValue.isEmpty() && !r.unitValue.isEmpty() && !p.unitValue.equals(r.unitValue)) {
                continue;
            }
            int area = bit(p.zip, r.zip, 1) | bit(p.city, r.city, 2) | bit(p.state, r.state, 4) | bit(p.zip4, r.zip4, 8);
            boolean zipAgrees = !p.zip.isEmpty() && (area & 1) == 0;
            boolean cityAgrees = !p.city.isEmpty() && (area & 6) == 0;
            if (!zipAgrees && !cityAgrees) {
                continue;
            }
            int street = bit(p.type, r.type, 1) | bit(p.postdir, r.postdir, 2) | bit(p.predir, r.predir, 4);
            if (mode == 0 && (area | street) != 0) {
                continue;
            }
            if (mode == 7 && ((fp.getBool(1026) && street != 0) || (fp.getBool(1027) && (area & 4) != 0)
                    || (fp.getBool(1028) && (area & 1) != 0) || (fp.getBool(1029) && (area & 2) != 0))) {
                continue;
            }
            Cand c = recCand(r, n, r.point && !r.unitType.isEmpty() ? r.unitType : p.unitType,
                    r.point && !r.unitValue.isEmpty() ? r.unitValue : p.unitValue, fp.getInt(1016, 0));
            c.matchCode = "S" + hex(area) + hex(street);
            c.score = String.valueOf(score(area, street));
            out.add(c);
        }
        return out;
    }

    private static int bit(String given, String found, int bit) {
        return !given.isEmpty() && !given.equals(found) ? bit : 0;
    }

    private static String hex(int bits) {
        return Integer.toHexString(bits).toUpperCase(Locale.ROOT);
    }

    /** 100 less 5 per ZIP, city or state mismatch, 2 for ZIP+4, 3 per street part. */
    private static int score(int area, int street) {
        return 100 - 5 * Integer.bitCount(area & 7) - 2 * (area >> 3) - 3 * Integer.bitCount(street);
    }

    private static boolean parityFits(char parity, int n) {
        return parity == 'B' || (parity == 'E') == (n % 2 == 0);
    }

    /** Odd numbers on the left of the start-to-end direction, even ones on the right. */
    private static String side(Rec r, int n) {
        return r.parity == 'O' || (r.parity == 'B' && n % 2 != 0) ? "L" : "R";
    }

    private Cand recCand(Rec r, int n, String unitType, String unitValue, int offsetFeet) {
        Cand c = new Cand();
        c.rec = r;
        c.number = String.valueOf(n);
        c.unitType = unitType;
        c.unitValue = unitValue;
        c.city = r.city;
        c.county = r.county;
        c.state = r.state;
        c.zip = r.zip;
        c.zip4 = r.zip4;
        c.score = "100";
        c.matchCode = "S00";
        if (r.point) {
            c.lat = r.lat1;
            c.lon = r.lon1;
            c.resultCode = "S1";
            c.locCode = "AP02";
        } else {
            position(r, n, offsetFeet, c);
            c.resultCode = "S5";
            c.locCode = "AS0";
        }
        return c;
    }

    /** Interpolates n along the segment among the numbers of its parity, then offsets it to its side. */
    private static void position(Rec r, int n, int offsetFeet, Cand c) {
        int low = r.low % 2 == n % 2 ? r.low : r.low + 1;
        int high = r.high % 2 == n % 2 ? r.high : r.high - 1;
        double t = high > low ? (double) (n - low) / (high - low) : 0.5;
        c.lat = r.lat1 + t * (r.lat2 - r.lat1);
        c.lon = r.lon1 + t * (r.lon2 - r.lon1);
        double cos = Math.cos(Math.toRadians(c.lat));
        double dx = (r.lon2 - r.lon1) * cos;
        double dy = r.lat2 - r.lat1;
        double len = Math.hypot(dx, dy);
        if (offsetFeet != 0 && len > 0) {
            double sign = "L".equals(side(r, n)) ? 1 : -1;
            double off = sign * offsetFeet / FEET_PER_DEGREE / len;
            c.lat += dx * off;
            c.lon -= dy * off / cos;
        }
    }

    /** {t, lat, lon, feet, cross} of the projection of a point on a segment; cross > 0 on the left. */
    private static double[] project(Rec r, double lat, double lon) {
        double cos = Math.cos(Math.toRadians(r.lat1));
        double x = (lon - r.lon1) * cos;
        double y = lat - r.lat1;
        double dx = (r.lon2 - r.lon1) * cos;
        double dy = r.lat2 - r.lat1;
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, (x * dx + y * dy) / len2));
        double feet = Math.hypot(x - t * dx, y - t * dy) * FEET_PER_DEGREE;
        return new double[] {t, r.lat1 + t * dy, r.lon1 + t * (r.lon2 - r.lon1), feet, dx * y - dy * x};
    }

    private Zip resolveZip(Parsed p) {
        if (!p.zip.isEmpty()) {
            return zips.stream().filter(z -> z.zip.equals(p.zip)).findFirst().orElse(null);
        }
        Zip only = null;
        for (Zip z : zips) {
            if (!p.city.isEmpty() && z.city.equals(p.city) && (p.state.isEmpty() || z.state.equals(p.state))) {
                if (only != null) {
                    return null;
                }
                only = z;
            }
        }
        return only;
    }

    /** The ZIP centroid; us.z9 holds no ZIP+4 level, so a given ZIP+4 counts as not matched. */
    private static Cand zipCand(Zip z, Parsed p) {
        Cand c = new Cand();
        c.city = z.city;
        c.county = z.county;
        c.state = z.state;
        c.zip = z.zip;
        c.lat = z.lat;
        c.lon = z.lon;
        c.matchCode = "Z" + hex(bit(p.city, z.city, 2) | bit(p.state, z.state, 4) | (p.zip4.isEmpty() ? 0 : 8));
        c.resultCode = "Z1";
        c.locCode = "Z1";
        return c;
    }

    private short keyFind(FindProps fp) {
        String key = in(595);
        for (Dict dict : dictOrder(fp)) {
            for (Rec r : dict.recs) {
                if (r.point && r.id.equals(key)) {
                    current = recCand(r, r.low, r.unitType, r.unitValue, 0);
                    cands.add(current);
                    return 0;
                }
            }
        }
        overallCode = "E010";
        return 2;
    }

    /** Ranges whose parity fits the side of the point, and points, within the search distance. */
    private short reverseFind(FindProps fp) throws GeoStanException {
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(in(11)) / 1e6;
            lon = Double.parseDouble(in(15)) / 1e6;
        } catch (NumberFormatException e) {
            throw new GeoStanException("Bad reverse input: " + in(11) + ", " + in(15));
        }
        int maxFeet = fp.getInt(1015, 0);
        boolean nearestAddress = !fp.contains(1011) || fp.getBool(1011);
        for (Dict dict : nearestAddress ? dictOrder(fp) : List.<Dict>of()) {
            for (Rec r : dict.recs) {
                Cand c;
                double feet;
                if (r.point) {
                    feet = feetBetween(lat, lon, r.lat1, r.lon1);
                    c = recCand(r, r.low, r.unitType, r.unitValue, 0);
                } else {
                    double[] pr = project(r, lat, lon);
                    feet = pr[3];
                    boolean left = pr[4] > 0;
                    if ((left && r.parity == 'E') || (!left && r.parity == 'O')) {
                        continue;
                    }
                    int odd = left ? 1 : 0;
                    int low = Math.floorMod(r.low, 2) == odd ? r.low : r.low + 1;
                    int high = Math.floorMod(r.high, 2) == odd ? r.high : r.high - 1;
                    if (low > high) {
                        continue;
                    }
                    int n = low + 2 * (int) Math.round(pr[0] * (high - low) / 2.0);
                    c = recCand(r, n, "", "", fp.getInt(1016, 0));
                }
                if (feet <= maxFeet) {
                    c.sortDistance = feet;
                    c.distance = String.format(Locale.ROOT, "%.1f", feet);
                    cands.add(c);
                }
            }
        }
        cands.sort(Comparator.comparingDouble(c -> c.sortDistance));
        if (cands.isEmpty()) {
            overallCode = "E010";
            return 2;
        }
        current = cands.get(0);
        return 0;
    }

    private static double feetBetween(double lat1, double lon1, double lat2, double lon2) {
        double cos = Math.cos(Math.toRadians((lat1 + lat2) / 2));
        return Math.hypot((lon2 - lon1) * cos, lat2 - lat1) * FEET_PER_DEGREE;
    }

    public int getNumMatches() throws GeoStanException {
        open();
        return cands.size();
    }

    /** Makes candidate i the one getData and getCenterlineData read. */
    public void select(short index) throws GeoStanException {
        open();
        if (index < 0 || index >= cands.size()) {
            throw new GeoStanException("No candidate " + index);
        }
        current = cands.get(index);
        overallCode = "";
    }

    /** A field of the current candidate; 17 gives the overall E code after a find that returned non-zero. */
    public String getData(int field) throws GeoStanException {
        open();
        if (field == 17 && !overallCode.isEmpty()) {
            return overallCode;
        }
        return current == null ? (field == 35 ? "F" : "") : value(current, field);
    }

    public String getMultipleData(int field, short index) throws GeoStanException {
        open();
        if (index < 0 || index >= cands.size()) {
            throw new GeoStanException("No candidate " + index);
        }
        return value(cands.get(index), field);
    }

    private static String value(Cand c, int field) {
        String common = switch (field) {
            case 5 -> c.city;
            case 65 -> c.county;
            case 26 -> c.state;
            case 31 -> c.zip;
            case 32 -> c.zip4;
            case 10 -> join(c.city, c.state, c.zip4.isEmpty() ? c.zip : c.zip + "-" + c.zip4);
            case 11 -> micro(c.lat);
            case 15 -> micro(c.lon);
            case 14 -> c.locCode;
            case 17 -> c.matchCode;
            case 19 -> c.resultCode;
            case 35 -> "F";
            case 38 -> c.score;
            case 544 -> c.distance;
            default -> null;
        };
        if (common != null) {
            return common;
        }
        Rec r = c.rec;
        if (r == null) {
            return "";
        }
        return switch (field) {
            case 1 -> join(c.number, r.predir, r.name, r.type, r.postdir,
                    "#".equals(c.unitType) ? "#" + c.unitValue : join(c.unitType, c.unitValue));
            case 9 -> c.number;
            case 20 -> r.name;
            case 22 -> r.postdir;
            case 24 -> r.predir;
            case 27 -> r.type;
            case 30 -> c.unitType;
            case 29 -> c.unitValue;
            case 36, 37 -> r.unitValue;
            case 39 -> side(r, Integer.parseInt(c.number));
            case 41 -> String.valueOf(r.parity);
            case 60 -> String.valueOf(r.low);
            case 61 -> String.valueOf(r.high);
            case 517 -> r.id;
            case 540 -> String.valueOf(r.dict.dataType);
            case 571 -> r.dict.name;
            case 595 -> r.point ? r.id : "";
            default -> "";
        };
    }

    private static String micro(double degrees) {
        return String.valueOf(Math.round(degrees * 1e6));
    }

    private static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part != null && !part.isEmpty()) {
                sb.append(sb.length() == 0 ? "" : " ").append(part);
            }
        }
        return sb.toString();
    }

    /**
     * The street range under the current candidate (for a point, the range of its street holding
     * its number, in its ZIP when there is one); "" unless the find asked for it (1006).
     */
    public String getCenterlineData(int field) throws GeoStanException {
        open();
        Rec s = centerline && current != null ? streetOf(current.rec) : null;
        if (s == null) {
            return "";
        }
        double[] pr = project(s, current.lat, current.lon);
        double bearing = Math.toDegrees(Math.atan2((s.lon2 - s.lon1) * Math.cos(Math.toRadians(s.lat1)), s.lat2 - s.lat1));
        return switch (field) {
            case 11 -> micro(pr[1]);
            case 15 -> micro(pr[2]);
            case 544 -> String.format(Locale.ROOT, "%.1f", pr[3]);
            case 550 -> String.format(Locale.ROOT, "%.1f", (bearing + 360) % 360);
            case 517 -> s.id;
            case 540 -> String.valueOf(s.dict.dataType);
            case 60 -> String.valueOf(s.low);
            case 61 -> String.valueOf(s.high);
            case 40 -> String.valueOf(s.parity);
            case 20 -> s.name;
            case 22 -> s.postdir;
            case 24 -> s.predir;
            case 27 -> s.type;
            default -> "";
        };
    }

    private Rec streetOf(Rec rec) {
        if (rec == null || !rec.point) {
            return rec;
        }
        Rec best = null;
        for (Dict dict : dicts) {
            for (Rec r : dict.recs) {
                if (!r.point && r.name.equals(rec.name) && r.predir.equals(rec.predir) && r.type.equals(rec.type)
                        && r.postdir.equals(rec.postdir) && rec.low >= r.low && rec.low <= r.high
                        && parityFits(r.parity, rec.low)
                        && (best == null || (r.zip.equals(rec.zip) && !best.zip.equals(rec.zip)))) {
                    best = r;
                }
            }
        }
        return best;
    }

    /**
     * City centroids (G3) for the cities named city (in state when given); else county centroids
     * (G2) for county, or the city argument less a trailing " COUNTY"; else the state (G1).
     * A centroid is the mean of the ZIP centroids in us.z9.
     */
    public GeographicIteratorEx createGeographicIteratorEx(String city, String county, String state, long flags) {
        if (gsId == 0) {
            throw new IllegalStateException("The engine is not initialized or was terminated");
        }
        String cityName = norm(city);
        String countyName = norm(county).isEmpty() ? norm(city) : norm(county);
        String countyBase = countyName.endsWith(" COUNTY") ? countyName.substring(0, countyName.length() - 7) : countyName;
        String st = norm(state);
        Predicate<Zip> inState = z -> st.isEmpty() || z.state.equals(st);
        List<GeographicQueryEx> out = centroids(z -> !cityName.isEmpty() && z.city.equals(cityName) && inState.test(z),
                z -> z.city + "|" + z.state, "G3", "GM");
        if (out.isEmpty()) {
            out = centroids(z -> !countyBase.isEmpty() && z.county.equals(countyBase) && inState.test(z),
                    z -> z.county + "|" + z.state, "G2", "GC");
        }
        if (out.isEmpty()) {
            out = centroids(z -> !st.isEmpty() && z.state.equals(st), z -> z.state, "G1", "GS");
        }
        return new GeographicIteratorEx(out);
    }

    private static String norm(String s) {
        return s == null ? "" : String.join(" ", tokens(s.toUpperCase(Locale.ROOT), false));
    }

    private List<GeographicQueryEx> centroids(Predicate<Zip> filter, Function<Zip, String> groupKey,
            String resultCode, String locCode) {
        Map<String, List<Zip>> groups = new LinkedHashMap<>();
        for (Zip z : zips) {
            if (filter.test(z)) {
                groups.computeIfAbsent(groupKey.apply(z), k -> new ArrayList<>()).add(z);
            }
        }
        List<GeographicQueryEx> out = new ArrayList<>();
        for (List<Zip> group : groups.values()) {
            Zip first = group.get(0);
            GeographicQueryEx q = new GeographicQueryEx();
            q.outCity = "G3".equals(resultCode) ? first.city : "";
            q.outCounty = "G1".equals(resultCode) ? "" : first.county;
            q.outState = first.state;
            q.outLat = micro(group.stream().mapToDouble(z -> z.lat).average().orElse(0));
            q.outLong = micro(group.stream().mapToDouble(z -> z.lon).average().orElse(0));
            q.outResultCode = resultCode;
            q.outLocCode = locCode;
            q.outClose = true;
            out.add(q);
        }
        return out;
    }

    public int getNumDB() throws GeoStanException {
        open();
        return dicts.size();
    }

    /** Item 0 data-type number, 1 description, 11 vintage, 12 absolute file path. */
    public String getDBMetadata(int item, int dbIndex) throws GeoStanException {
        open();
        if (dbIndex < 0 || dbIndex >= dicts.size()) {
            throw new GeoStanException("No dictionary " + dbIndex);
        }
        Dict d = dicts.get(dbIndex);
        return switch (item) {
            case 0 -> String.valueOf(d.dataType);
            case 1 -> d.description;
            case 11 -> d.vintage;
            case 12 -> d.path;
            default -> "";
        };
    }

    // The DPV and LACSLink modules never start here, so their false-positive records do not exist.

    public CASS.FalsePositiveHeader getDpvFalsePosHeaderStats() throws GeoStanException {
        throw notStarted("DPV");
    }

    public CASS.FalsePositiveDetail getDpvFalsePosDetail() throws GeoStanException {
        throw notStarted("DPV");
    }

    public String formatDpvFalsePosHeader(CASS.FalsePositiveHeader header) throws GeoStanException {
        throw notStarted("DPV");
    }

    public String formatDpvFalsePosDetail(CASS.FalsePositiveDetail detail) throws GeoStanException {
        throw notStarted("DPV");
    }

    public CASS.FalsePositiveHeader getLACSFalsePosHeaderStats() throws GeoStanException {
        throw notStarted("LACSLink");
    }

    public CASS.FalsePositiveDetail getLACSFalsePosDetail() throws GeoStanException {
        throw notStarted("LACSLink");
    }

    public String formatLACSFalsePosHeader(CASS.FalsePositiveHeader header) throws GeoStanException {
        throw notStarted("LACSLink");
    }

    public String formatLACSFalsePosDetail(CASS.FalsePositiveDetail detail) throws GeoStanException {
        throw notStarted("LACSLink");
    }

    private static GeoStanException notStarted(String module) {
        return new GeoStanException(module + " is not available");
    }
}
