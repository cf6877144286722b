/*
 * Stand-in for the outside services both launchers call (Constants' addresses under baseUrl):
 *   - the vendor's server: home-screen info (text, e-mail, phone, three flipper images, which it
 *     also serves), the update check, the APK files of the update and of the app tiles, and the
 *     device reports;
 *   - the two public-IP echo services (first and second source);
 *   - the IP -> location service;
 *   - the weather service (OpenWeatherMap's "current weather" shape).
 * Every answer is computed from the request and the files in stubs/server/data/vendor/.
 *
 * Addresses (relative to the server's base):
 *   GET  vendor/info                          info JSON: info, email, phone, image1..image3
 *   GET  vendor/img/<file>                    a PNG of data/vendor/img
 *   GET  vendor/update?version=V[&from=menu]  "[]" when V is the newest of releases.tsv,
 *                                             else {"file": URL of the newest release's APK}
 *   GET  vendor/update?mac=M                  {"file": ...} when M is listed in
 *                                             update-devices.txt, else "[]"
 *   GET  vendor/apk/<file>                    a file of data/vendor/apk, with Content-Length
 *   POST vendor/device                        form macid, date, time, deviceinfo (kept in memory)
 *   GET  ip/first, ip/second                  the caller's address as plain text
 *   GET  geo/<ip>                             {"lat","lon"} from geo.tsv ("default" row for
 *                                             unknown IPs)
 *   GET  weather?lat=..&lon=..&APPID=..       {"weather":[{"main","icon"}],"main":{"temp": kelvin}}
 *                                             from weather.properties and weather-conditions.tsv
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class VendorStub {
    private static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9._-]*");
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)*");

    final StubServer server;

    private volatile boolean firstIpSourceFailing;
    private final AtomicInteger firstIpHits = new AtomicInteger();
    private final AtomicInteger secondIpHits = new AtomicInteger();
    private final List<Map<String, String>> deviceReports = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    VendorStub(StubServer server) {
        this.server = server;
        server.http.createContext("/vendor/", recorded(this::vendor));
        server.http.createContext("/ip/", recorded(this::publicIp));
        server.http.createContext("/geo/", recorded(this::geo));
        server.http.createContext("/weather", recorded(this::weather));
    }

    // ---------------------------------------------------------------- accessors for tests

    /** When true, ip/first answers HTTP 500, so the app falls back to ip/second. */
    public void setFirstIpSourceFailing(boolean failing) {
        firstIpSourceFailing = failing;
    }

    public int firstIpSourceHits() {
        return firstIpHits.get();
    }

    public int secondIpSourceHits() {
        return secondIpHits.get();
    }

    /** The device reports received so far (each: macid, date, time, deviceinfo), oldest first. */
    public List<Map<String, String>> deviceReports() {
        synchronized (deviceReports) {
            return new ArrayList<>(deviceReports);
        }
    }

    /** "METHOD path?query" of every request this part answered, oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Back to the start state: no failing source, counters and records cleared. */
    public void reset() {
        firstIpSourceFailing = false;
        firstIpHits.set(0);
        secondIpHits.set(0);
        deviceReports.clear();
        requests.clear();
    }

    // ---------------------------------------------------------------- vendor server

    private void vendor(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/vendor/".length());
        if (path.equals("info")) {
            info(ex);
        } else if (path.equals("update")) {
            update(ex);
        } else if (path.equals("device")) {
            device(ex);
        } else if (path.startsWith("img/")) {
            file(ex, "img", path.substring(4), "image/png");
        } else if (path.startsWith("apk/")) {
            file(ex, "apk", path.substring(4), "application/vnd.android.package-archive");
        } else {
            StubServer.send(ex, 404, "text/plain; charset=utf-8", "not found");
        }
    }

    private void info(HttpExchange ex) throws IOException {
        Properties p = properties("info.properties");
        String base = StubServer.base(ex);
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"info\":").append(StubServer.json(p.getProperty("info", "")));
        sb.append(",\"email\":").append(StubServer.json(p.getProperty("email", "")));
        sb.append(",\"phone\":").append(StubServer.json(p.getProperty("phone", "")));
        for (int i = 1; i <= 3; i++) {
            String file = p.getProperty("image" + i, "");
            sb.append(",\"image").append(i).append("\":").append(StubServer.json(base + "vendor/img/" + file));
        }
        sb.append("}");
        StubServer.send(ex, 200, "application/json; charset=utf-8", sb.toString());
    }

    private void update(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        String[] newest = newestRelease();
        if (newest == null) {
            StubServer.send(ex, 200, "application/json; charset=utf-8", "[]");
            return;
        }
        boolean offer = false;
        if (q.containsKey("version")) {
            offer = compareVersions(q.get("version").trim(), newest[0]) < 0;
        } else {
            for (String mac : lines("update-devices.txt")) {
                offer |= mac.trim().equalsIgnoreCase(q.getOrDefault("mac", "").trim());
            }
        }
        String answer = offer ? "{\"file\":" + StubServer.json(StubServer.base(ex) + "vendor/apk/" + newest[1]) + "}" : "[]";
        StubServer.send(ex, 200, "application/json; charset=utf-8", answer);
    }

    private void device(HttpExchange ex) throws IOException {
        Map<String, String> form = StubServer.query(StubServer.body(ex));
        Map<String, String> report = new LinkedHashMap<>();
        for (String key : new String[]{"macid", "date", "time", "deviceinfo"}) {
            report.put(key, form.get(key));
        }
        deviceReports.add(Collections.unmodifiableMap(report));
        StubServer.send(ex, 200, "text/plain; charset=utf-8", "ok");
    }

    private void file(HttpExchange ex, String dir, String name, String type) throws IOException {
        Path f = server.data.resolve("vendor").resolve(dir).resolve(name);
        if (!FILE_NAME.matcher(name).matches() || !Files.isRegularFile(f)) {
            StubServer.send(ex, 404, "text/plain; charset=utf-8", "not found");
            return;
        }
        StubServer.send(ex, 200, type, Files.readAllBytes(f));
    }

    /** {version, file} of the highest version in releases.tsv, or null when it lists none. */
    private String[] newestRelease() throws IOException {
        String[] newest = null;
        for (String line : lines("releases.tsv")) {
            String[] cols = line.split("\t");
            if (cols.length >= 2 && VERSION.matcher(cols[0].trim()).matches()
                    && (newest == null || compareVersions(cols[0].trim(), newest[0]) > 0)) {
                newest = new String[]{cols[0].trim(), cols[1].trim()};
            }
        }
        return newest;
    }

    /** Dotted numeric versions compared part by part; anything else counts as older. */
    static int compareVersions(String a, String b) {
        boolean okA = a != null && VERSION.matcher(a).matches();
        boolean okB = b != null && VERSION.matcher(b).matches();
        if (!okA || !okB) {
            return okA == okB ? 0 : (okA ? 1 : -1);
        }
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? Long.parseLong(pa[i]) : 0;
            long y = i < pb.length ? Long.parseLong(pb[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------- public IP echo

    private void publicIp(HttpExchange ex) throws IOException {
        String source = ex.getRequestURI().getPath().substring("/ip/".length());
        String caller = ex.getRemoteAddress().getAddress().getHostAddress();
        if (source.equals("first")) {
            firstIpHits.incrementAndGet();
            if (firstIpSourceFailing) {
                StubServer.send(ex, 500, "text/plain; charset=utf-8", "first source unavailable");
                return;
            }
            StubServer.send(ex, 200, "text/plain; charset=utf-8", caller + "\n");
        } else if (source.equals("second")) {
            secondIpHits.incrementAndGet();
            StubServer.send(ex, 200, "text/plain; charset=utf-8", caller);
        } else {
            StubServer.send(ex, 404, "text/plain; charset=utf-8", "not found");
        }
    }

    // ---------------------------------------------------------------- IP -> location

    private void geo(HttpExchange ex) throws IOException {
        String ip = ex.getRequestURI().getPath().substring("/geo/".length()).trim();
        String[] row = null;
        for (String line : lines("geo.tsv")) {
            String[] cols = line.split("\t");
            if (cols[0].trim().equals(ip) || (row == null && cols[0].trim().equals("default"))) {
                row = cols;
            }
        }
        StubServer.send(ex, 200, "application/json; charset=utf-8", "{\"lat\":" + Double.parseDouble(row[1].trim())
                + ",\"lon\":" + Double.parseDouble(row[2].trim()) + "}");
    }

    // ---------------------------------------------------------------- weather

    private void weather(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        Properties p = properties("weather.properties");
        double lat = Double.parseDouble(q.get("lat"));
        double lon = Double.parseDouble(q.get("lon"));
        List<String[]> conditions = new ArrayList<>();
        for (String line : lines("weather-conditions.tsv")) {
            conditions.add(line.split("\t"));
        }
        // condition: a band of 5 degrees of latitude plus a band of 15 degrees of longitude
        int band = (int) Math.floor(Math.abs(lat) / 5) + (int) Math.floor((lon + 180) / 15);
        String[] c = conditions.get(Math.floorMod(band, conditions.size()));
        // temperature: warmest at the equator, falling with latitude, shifted by the condition
        double celsius = Double.parseDouble(p.getProperty("equatorCelsius"))
                - Double.parseDouble(p.getProperty("celsiusPerDegreeLat")) * Math.abs(lat)
                + Double.parseDouble(c[2].trim());
        double kelvin = celsius + 273.15;
        // day or night from the local solar time at this longitude
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        double solarHour = now.getHour() + now.getMinute() / 60.0 + lon / 15.0;
        solarHour = ((solarHour % 24) + 24) % 24;
        boolean day = solarHour >= Double.parseDouble(p.getProperty("dayStartHour"))
                && solarHour < Double.parseDouble(p.getProperty("dayEndHour"));
        String body = "{\"weather\":[{\"main\":" + StubServer.json(c[1].trim())
                + ",\"icon\":" + StubServer.json(c[0].trim() + (day ? "d" : "n")) + "}]"
                + ",\"main\":{\"temp\":" + String.format(Locale.ROOT, "%.2f", kelvin) + "}}";
        StubServer.send(ex, 200, "application/json; charset=utf-8", body);
    }

    // ---------------------------------------------------------------- helpers

    /** Records the request, then answers it (500 when the handler throws). */
    private HttpHandler recorded(HttpHandler h) {
        return StubServer.guarded(ex -> {
            String raw = ex.getRequestURI().getRawQuery();
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + (raw == null ? "" : "?" + raw));
            h.handle(ex);
        });
    }

    private Properties properties(String name) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(server.data.resolve("vendor").resolve(name), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    /** The data file's lines, less blank ones and "#" comments. */
    private List<String> lines(String name) throws IOException {
        List<String> out = new ArrayList<>();
        Path f = server.data.resolve("vendor").resolve(name);
        if (!Files.isRegularFile(f)) {
            return out;
        }
        for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                out.add(line);
            }
        }
        return out;
    }
}
