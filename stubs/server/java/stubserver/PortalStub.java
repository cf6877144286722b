/*
 * Stand-in for the IPTV middleware portal the app's channel screens talk to: a Stalker-style
 * portal speaking the MAG set-top-box API (StalkerProtocol in the app). Every answer is computed
 * from the request and the files in stubs/server/data/portal/ (see its README.md).
 *
 * Addresses (relative to the server's base):
 *   GET stalker_portal/c/                        the address a user types as the portal (a small page)
 *   GET stalker_portal/server/load.php?type=T&action=A&...
 *       Cookie "mac=<MAC>; stb_lang=..; timezone=<zone>", header "Authorization: Bearer <token>"
 *       stb/handshake                            {"js":{"token","random"}}: a new token for the MAC
 *       (any other action with an unknown token, or one of another MAC: HTTP 403)
 *       stb/get_profile                          {"js":{"status",..,"parent_password"}}: status 0 ok,
 *                                                2 login needed (until do_auth), 1 expired (accounts.tsv)
 *       stb/do_auth&login=&password=             {"js":true|false}; true makes the token's profile ok
 *       (the actions below answer 403 while the token's profile is not ok)
 *       itv|radio/get_genres, vod/get_categories {"js":[{"id","title","alias","censored"}]}
 *       itv|radio|vod/get_ordered_list&genre=|category=&p=N[&fav=1]
 *                                                {"js":{"total_items","max_page_items","cur_page",
 *                                                "selected_item","data":[entries of page N (from 1)]}}
 *       itv|radio|vod/get_all_fav_channels       {"js":{"total_items","data":[the MAC's favourites]}}
 *       itv|radio|vod/set_fav&fav_ch=1,2,3       {"js":true}: the MAC's favourites ("" clears)
 *       itv/get_short_epg&ch_id=&size=           {"js":[{"time","time_to","name",..}]} around now
 *       itv|radio|vod/create_link&cmd=           {"js":{"id","cmd":"ffmpeg <stream URL with a token>"}}
 *       watchdog/get_events                      {"js":{"data":{"msgs":1,"id","event","msg",..}}}
 *                                                or {"js":{"data":{"msgs":0}}}
 *       watchdog/confirm_event&event_active_id=  {"js":true}
 *   GET stalker_portal/logo/<id>.png             a channel's or station's logo (tiny PNG)
 *   GET stalker_portal/poster/<id>.png           a film's poster (tiny PNG)
 *   GET stalker_portal/stream/<id>.ts|.mpg|.mp3  a few bytes of "stream"; entries played through
 *                                                create_link need the token it handed out
 */
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Keeps every token, favourite list, confirmed event and stream link in memory, where only reset()
 * or a restart clears them, unlike a real portal, which keeps accounts and favourites in its
 * database. It re-reads the data files under data/portal on every request, so an edited file takes
 * effect at once.
 */
public class PortalStub {
    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final Pattern TRAILING_ID = Pattern.compile("(\\d+)\\D*$");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter HOUR_MINUTE = DateTimeFormatter.ofPattern("HH:mm");

    final StubServer server;
    private final SecureRandom random = new SecureRandom();
    private volatile Clock clock = Clock.systemUTC();

    /** A token handed out by handshake. */
    private static final class Session {
        final String mac;
        volatile boolean loggedIn;

        Session(String mac) {
            this.mac = mac;
        }
    }

    private final Map<String, Session> sessions = Collections.synchronizedMap(new HashMap<>());
    /** "MAC type" -> favourite ids in the order set_fav gave them */
    private final Map<String, List<Integer>> favourites = Collections.synchronizedMap(new HashMap<>());
    /** MAC -> ids of the watchdog events confirmed (or handed out without needing confirmation) */
    private final Map<String, Set<String>> confirmedEvents = Collections.synchronizedMap(new HashMap<>());
    /** stream token -> id of the entry create_link made it for */
    private final Map<String, String> links = Collections.synchronizedMap(new HashMap<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> streamRequests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> createdLinks = Collections.synchronizedList(new ArrayList<>());
    private volatile String lastSetFav;
    private volatile int handshakes;

    PortalStub(StubServer server) {
        this.server = server;
        server.http.createContext("/stalker_portal/", StubServer.guarded(this::handle));
    }

    // ---------------------------------------------------------------- accessors for tests

    /** The favourite ids of a MAC for live TV (type itv), in the order last set. */
    public List<Integer> favourites(String mac) {
        return favourites(mac, "itv");
    }

    /** The favourite ids of a MAC for a portal type (itv, vod, radio). */
    public List<Integer> favourites(String mac, String type) {
        List<Integer> ids = favourites.get(normalMac(mac) + " " + type);
        return ids == null ? new ArrayList<>() : new ArrayList<>(ids);
    }

    /** The fav_ch value of the last set_fav request ("" clears), or null before any. */
    public String lastSetFav() {
        return lastSetFav;
    }

    /** The query of every load.php request, oldest first (e.g. "type=itv&action=get_genres&..."). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** "path?query" of every stream fetched, oldest first. */
    public List<String> streamRequests() {
        synchronized (streamRequests) {
            return new ArrayList<>(streamRequests);
        }
    }

    /** The stream URLs create_link handed out, oldest first. */
    public List<String> createdLinks() {
        synchronized (createdLinks) {
            return new ArrayList<>(createdLinks);
        }
    }

    public int handshakes() {
        return handshakes;
    }

    /** Forgets every token handed out, so the next request with one gets 403. */
    public void revokeTokens() {
        sessions.clear();
    }

    /** The clock the EPG is computed from (default: system UTC). */
    public void setClock(Clock clock) {
        this.clock = clock;
    }

    /** Back to the start state: no tokens, favourites, confirmed events, links or records. */
    public void reset() {
        sessions.clear();
        favourites.clear();
        confirmedEvents.clear();
        links.clear();
        requests.clear();
        streamRequests.clear();
        createdLinks.clear();
        lastSetFav = null;
        handshakes = 0;
        clock = Clock.systemUTC();
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/stalker_portal/".length());
        if (path.equals("server/load.php")) {
            api(ex);
        } else if (path.equals("c") || path.startsWith("c/")) {
            StubServer.send(ex, 200, "text/html; charset=utf-8",
                    "<html><body>Portal stand-in. API: " + StubServer.base(ex) + "stalker_portal/server/load.php</body></html>");
        } else if (path.startsWith("logo/")) {
            image(ex, path.substring(5), false);
        } else if (path.startsWith("poster/")) {
            image(ex, path.substring(7), true);
        } else if (path.startsWith("stream/")) {
            stream(ex, path.substring(7));
        } else {
            StubServer.send(ex, 404, TEXT, "not found");
        }
    }

    private void api(HttpExchange ex) throws IOException {
        requests.add(ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery());
        Map<String, String> q = StubServer.query(ex);
        Map<String, String> cookies = cookies(ex.getRequestHeaders());
        String mac = normalMac(cookies.get("mac"));
        String type = q.getOrDefault("type", "");
        String action = q.getOrDefault("action", "");

        if (type.equals("stb") && action.equals("handshake")) {
            if (mac.isEmpty()) {
                StubServer.send(ex, 400, TEXT, "mac cookie required");
                return;
            }
            String token = hex(16);
            sessions.put(token, new Session(mac));
            handshakes++;
            StubServer.send(ex, 200, JSON, "{\"js\":{\"token\":" + StubServer.json(token) + ",\"random\":" + StubServer.json(hex(20)) + "}}");
            return;
        }

        Session session = session(ex);
        if (session == null || !session.mac.equals(mac)) {
            StubServer.send(ex, 403, TEXT, "Authorization failed.");
            return;
        }
        String[] account = account(mac);
        if (type.equals("stb")) {
            if (action.equals("get_profile")) {
                profile(ex, session, account);
            } else if (action.equals("do_auth")) {
                boolean ok = account != null && account[1].equals("login")
                        && account[2].equals(q.get("login")) && account[3].equals(q.get("password"));
                if (ok) {
                    session.loggedIn = true;
                }
                StubServer.send(ex, 200, JSON, "{\"js\":" + ok + "}");
            } else {
                unknown(ex, type, action);
            }
            return;
        }
        if (profileStatus(session, account) != 0) {
            StubServer.send(ex, 403, TEXT, "Profile not active.");
            return;
        }
        switch (type) {
            case "itv":
            case "radio":
            case "vod":
                content(ex, q, mac, cookies, type, action);
                break;
            case "watchdog":
                watchdog(ex, q, mac, action);
                break;
            default:
                unknown(ex, type, action);
        }
    }

    private void unknown(HttpExchange ex, String type, String action) throws IOException {
        StubServer.send(ex, 400, TEXT, "unknown type/action: " + type + "/" + action);
    }

    // ---------------------------------------------------------------- profile

    /** accounts.tsv row of a MAC: mac, status, login, password, parent password (or null). */
    private String[] account(String mac) throws IOException {
        for (String[] row : rows("accounts.tsv")) {
            if (normalMac(row[0]).equals(mac)) {
                return row;
            }
        }
        return null;
    }

    private int profileStatus(Session session, String[] account) throws IOException {
        String status = account != null ? account[1] : settings().getProperty("default_status", "ok");
        switch (status) {
            case "expired":
                return 1;
            case "login":
                return session.loggedIn ? 0 : 2;
            default:
                return 0;
        }
    }

    private void profile(HttpExchange ex, Session session, String[] account) throws IOException {
        int status = profileStatus(session, account);
        String pp = account != null ? account[4] : settings().getProperty("default_parent_password", "0000");
        String login = account != null && !account[2].equals("-") ? account[2] : "";
        StringBuilder sb = new StringBuilder("{\"js\":{");
        // The profile id is the MAC's hash code modulo 100000, made non-negative, so the same MAC
        // always gets the same id, where a real portal returns the account's own stored id.
        sb.append("\"id\":").append(Math.abs(session.mac.hashCode() % 100000));
        sb.append(",\"name\":").append(StubServer.json(session.mac));
        sb.append(",\"mac\":").append(StubServer.json(session.mac));
        sb.append(",\"login\":").append(StubServer.json(login));
        sb.append(",\"status\":").append(status);
        sb.append(",\"blocked\":").append(StubServer.json(status == 1 ? "1" : "0"));
        sb.append(",\"parent_password\":").append(StubServer.json(pp));
        sb.append(",\"watchdog_timeout\":60");
        sb.append("}}");
        StubServer.send(ex, 200, JSON, sb.toString());
    }

    // ---------------------------------------------------------------- itv / radio / vod

    private void content(HttpExchange ex, Map<String, String> q, String mac, Map<String, String> cookies,
                         String type, String action) throws IOException {
        String base = StubServer.base(ex);
        ZoneId zone = zone(cookies.get("timezone"));
        switch (action) {
            case "get_genres":
            case "get_categories": {
                if (type.equals("vod") != action.equals("get_categories")) {
                    unknown(ex, type, action);
                    return;
                }
                StringBuilder sb = new StringBuilder("{\"js\":[");
                boolean first = true;
                for (String[] g : rows(genreFile(type))) {
                    sb.append(first ? "" : ",");
                    first = false;
                    sb.append("{\"id\":").append(StubServer.json(g[0])).append(",\"title\":").append(StubServer.json(g[1]))
                            .append(",\"alias\":").append(StubServer.json(g[1].toLowerCase(Locale.ROOT)))
                            .append(",\"censored\":").append(g[2]).append("}");
                }
                StubServer.send(ex, 200, JSON, sb.append("]}").toString());
                return;
            }
            case "get_ordered_list": {
                String filter = q.getOrDefault(type.equals("vod") ? "category" : "genre", "*");
                List<Map<String, Object>> all = new ArrayList<>();
                List<Integer> favs = favourites(mac, type);
                for (Map<String, Object> e : entries(type, base, zone)) {
                    boolean inGenre = filter.isEmpty() || filter.equals("*") || filter.equals(e.get(genreKey(type)));
                    boolean inFav = !"1".equals(q.get("fav")) || favs.contains(Integer.valueOf((String) e.get("id")));
                    if (inGenre && inFav) {
                        all.add(e);
                    }
                }
                int pageSize = Integer.parseInt(settings().getProperty("max_page_items", "14"));
                int page = 1;
                try {
                    page = Math.max(1, Integer.parseInt(q.getOrDefault("p", "1")));
                } catch (NumberFormatException ignored) {
                    // p=0 / junk: first page
                }
                int from = Math.min((page - 1) * pageSize, all.size());
                int to = Math.min(from + pageSize, all.size());
                StubServer.send(ex, 200, JSON, "{\"js\":{\"total_items\":" + all.size()
                        + ",\"max_page_items\":" + pageSize + ",\"selected_item\":0,\"cur_page\":" + page
                        + ",\"data\":" + jsonList(all.subList(from, to)) + "}}");
                return;
            }
            case "get_all_fav_channels": {
                Map<String, Map<String, Object>> byId = new LinkedHashMap<>();
                for (Map<String, Object> e : entries(type, base, zone)) {
                    byId.put((String) e.get("id"), e);
                }
                List<Map<String, Object>> favs = new ArrayList<>();
                for (Integer id : favourites(mac, type)) {
                    Map<String, Object> e = byId.get(String.valueOf(id));
                    if (e != null) {
                        favs.add(e);
                    }
                }
                StubServer.send(ex, 200, JSON, "{\"js\":{\"total_items\":" + favs.size()
                        + ",\"max_page_items\":" + Math.max(favs.size(), 1) + ",\"data\":" + jsonList(favs) + "}}");
                return;
            }
            case "set_fav": {
                String raw = q.getOrDefault("fav_ch", "");
                List<Integer> ids = new ArrayList<>();
                for (String s : raw.split(",")) {
                    s = s.trim();
                    if (s.matches("\\d+") && !ids.contains(Integer.valueOf(s))) {
                        ids.add(Integer.valueOf(s));
                    }
                }
                favourites.put(mac + " " + type, ids);
                lastSetFav = raw;
                StubServer.send(ex, 200, JSON, "{\"js\":true}");
                return;
            }
            case "get_short_epg": {
                if (!type.equals("itv")) {
                    unknown(ex, type, action);
                    return;
                }
                int size = Integer.parseInt(settings().getProperty("short_epg_size", "5"));
                try {
                    size = Math.max(1, Math.min(50, Integer.parseInt(q.get("size"))));
                } catch (Exception ignored) {
                    // no size: the setting
                }
                StubServer.send(ex, 200, JSON, "{\"js\":" + jsonList(epg(rows("epg.tsv"), q.getOrDefault("ch_id", ""), zone, size)) + "}");
                return;
            }
            case "create_link":
                createLink(ex, q.getOrDefault("cmd", ""), type, base);
                return;
            default:
                unknown(ex, type, action);
        }
    }

    private static String genreFile(String type) {
        return type.equals("vod") ? "vod_categories.tsv" : type.equals("radio") ? "radio_genres.tsv" : "genres.tsv";
    }

    private static String genreKey(String type) {
        return type.equals("vod") ? "category_id" : "tv_genre_id";
    }

    /** Every entry of a type as the portal lists it, in number order. */
    private List<Map<String, Object>> entries(String type, String base, ZoneId zone) throws IOException {
        List<Map<String, Object>> list = new ArrayList<>();
        if (type.equals("vod")) {
            for (String[] f : rows("films.tsv")) {
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("id", f[0]);
                e.put("name", f[1]);
                e.put("category_id", f[2]);
                e.put("censored", Integer.parseInt(f[3]));
                e.put("year", f[4]);
                e.put("time", Integer.parseInt(f[5]));
                e.put("description", f[1] + " (" + f[4] + "), " + f[5] + " min.");
                e.put("screenshot_uri", base + "stalker_portal/poster/" + f[0] + ".png");
                e.put("cmd", "/media/" + f[0] + ".mpg");
                list.add(e);
            }
        } else if (type.equals("radio")) {
            for (String[] r : rows("radio.tsv")) {
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("id", r[0]);
                e.put("number", r[1]);
                e.put("name", r[2]);
                e.put("tv_genre_id", r[3]);
                e.put("censored", 0);
                e.put("logo", r[4].equals("1") ? base + "stalker_portal/logo/" + r[0] + ".png" : "");
                e.put("cmd", r[5].replace("{base}", base));
                e.put("use_http_tmp_link", 0);
                list.add(e);
            }
        } else {
            List<String[]> epgRows = rows("epg.tsv");
            for (String[] c : rows("channels.tsv")) {
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("id", c[0]);
                e.put("number", c[1]);
                e.put("name", c[2]);
                e.put("tv_genre_id", c[3]);
                e.put("censored", Integer.parseInt(c[4]));
                e.put("tv_archive", Integer.parseInt(c[5]));
                e.put("tv_archive_duration", Integer.parseInt(c[6]));
                e.put("use_http_tmp_link", Integer.parseInt(c[7]));
                e.put("logo", c[8].equals("1") ? base + "stalker_portal/logo/" + c[0] + ".png" : "");
                e.put("cmd", c[9].replace("{base}", base));
                List<Map<String, Object>> now = epg(epgRows, c[0], zone, 1);
                e.put("cur_playing", now.isEmpty() ? "" : now.get(0).get("name"));
                list.add(e);
            }
        }
        if (!type.equals("vod")) {
            list.sort((a, b) -> Integer.compare(Integer.parseInt((String) a.get("number")),
                    Integer.parseInt((String) b.get("number"))));
        }
        return list;
    }

    /** Programmes of a channel from the slot holding "now" on (epg.tsv), in the request's zone. */
    private List<Map<String, Object>> epg(List<String[]> epgRows, String channelId, ZoneId zone, int size) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String[] row : epgRows) {
            if (!row[0].equals(channelId)) {
                continue;
            }
            int minutes = Integer.parseInt(row[1]);
            String[] names = row[2].split("\\|");
            ZonedDateTime now = ZonedDateTime.now(clock).withZoneSameInstant(zone);
            ZonedDateTime midnight = now.toLocalDate().atStartOfDay(zone);
            long slot = java.time.Duration.between(midnight, now).toMinutes() / minutes;
            for (int i = 0; i < size; i++) {
                long k = slot + i;
                ZonedDateTime start = midnight.plusMinutes(k * minutes);
                ZonedDateTime end = start.plusMinutes(minutes);
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("id", channelId + "-" + start.toEpochSecond());
                p.put("ch_id", channelId);
                p.put("time", DATE_TIME.format(start));
                p.put("time_to", DATE_TIME.format(end));
                p.put("duration", minutes * 60);
                p.put("name", names[(int) (k % names.length)]);
                p.put("descr", "");
                p.put("t_time", HOUR_MINUTE.format(start));
                p.put("t_time_to", HOUR_MINUTE.format(end));
                p.put("start_timestamp", start.toEpochSecond());
                p.put("stop_timestamp", end.toEpochSecond());
                list.add(p);
            }
        }
        return list;
    }

    private void createLink(HttpExchange ex, String cmd, String type, String base) throws IOException {
        String wanted = stripFfmpeg(cmd);
        String id = null;
        String ext = type.equals("vod") ? "mpg" : type.equals("radio") ? "mp3" : "ts";
        for (Map<String, Object> e : entries(type, base, ZoneOffset.UTC)) {
            if (stripFfmpeg((String) e.get("cmd")).equals(wanted)) {
                id = (String) e.get("id");
            }
        }
        if (id == null) {
            // a command that names the entry by its trailing number, e.g. "auto/ch/1003"
            Matcher m = TRAILING_ID.matcher(wanted);
            if (m.find()) {
                for (Map<String, Object> e : entries(type, base, ZoneOffset.UTC)) {
                    if (e.get("id").equals(m.group(1))) {
                        id = m.group(1);
                    }
                }
            }
        }
        if (id == null) {
            StubServer.send(ex, 200, JSON, "{\"js\":{\"id\":0,\"cmd\":\"\",\"error\":\"nothing_to_play\"}}");
            return;
        }
        // A stream token stays valid until reset() and can be fetched any number of times, unlike
        // a portal's temporary links, which expire.
        String token = hex(12);
        links.put(token, id);
        String url = base + "stalker_portal/stream/" + id + "." + ext + "?token=" + token;
        createdLinks.add(url);
        StubServer.send(ex, 200, JSON, "{\"js\":{\"id\":" + StubServer.json(id) + ",\"cmd\":" + StubServer.json("ffmpeg " + url) + "}}");
    }

    private static String stripFfmpeg(String cmd) {
        String c = cmd == null ? "" : cmd.trim();
        return c.startsWith("ffmpeg ") ? c.substring(7).trim() : c;
    }

    // ---------------------------------------------------------------- watchdog

    private void watchdog(HttpExchange ex, Map<String, String> q, String mac, String action) throws IOException {
        List<String[]> own = new ArrayList<>();
        List<String[]> any = new ArrayList<>();
        for (String[] row : rows("events.tsv")) {
            if (row[0].equals("*")) {
                any.add(row);
            } else if (normalMac(row[0]).equals(mac)) {
                own.add(row);
            }
        }
        List<String[]> events = own.isEmpty() ? any : own;
        Set<String> confirmed = confirmedEvents.computeIfAbsent(mac, k -> Collections.synchronizedSet(new HashSet<>()));
        if (action.equals("get_events")) {
            for (String[] e : events) {
                if (confirmed.contains(e[1])) {
                    continue;
                }
                if (e[3].equals("0")) {
                    confirmed.add(e[1]);
                }
                String sendTime = DATE_TIME.format(ZonedDateTime.now(clock).withZoneSameInstant(ZoneOffset.UTC));
                StubServer.send(ex, 200, JSON, "{\"js\":{\"data\":{\"msgs\":1,\"id\":" + StubServer.json(e[1])
                        + ",\"event\":" + StubServer.json(e[2]) + ",\"need_confirm\":" + StubServer.json(e[3])
                        + ",\"msg\":" + StubServer.json(e.length > 4 ? e[4] : "") + ",\"reboot_after_ok\":\"0\""
                        + ",\"send_time\":" + StubServer.json(sendTime) + "}}}");
                return;
            }
            StubServer.send(ex, 200, JSON, "{\"js\":{\"data\":{\"msgs\":0}}}");
        } else if (action.equals("confirm_event")) {
            String id = q.getOrDefault("event_active_id", "");
            boolean known = false;
            for (String[] e : events) {
                known |= e[1].equals(id);
            }
            if (known) {
                confirmed.add(id);
            }
            StubServer.send(ex, 200, JSON, "{\"js\":" + known + "}");
        } else {
            unknown(ex, "watchdog", action);
        }
    }

    // ---------------------------------------------------------------- images and streams

    private void image(HttpExchange ex, String file, boolean poster) throws IOException {
        Matcher m = Pattern.compile("(\\d+)\\.png").matcher(file);
        if (!m.matches()) {
            StubServer.send(ex, 404, TEXT, "not found");
            return;
        }
        String id = m.group(1);
        boolean found = false;
        if (poster) {
            for (String[] f : rows("films.tsv")) {
                found |= f[0].equals(id);
            }
        } else {
            List<String[]> epgRows = rows("epg.tsv");
            for (String[] c : rows("channels.tsv")) {
                found |= c[0].equals(id) && c[8].equals("1");
            }
            for (String[] r : rows("radio.tsv")) {
                found |= r[0].equals(id) && r[4].equals("1");
            }
        }
        if (!found) {
            StubServer.send(ex, 404, TEXT, "no image for " + id);
            return;
        }
        int h = id.hashCode() * 2654435;
        // Logos and posters are single-colour PNGs, not real artwork: 16x16 for logos and 12x18
        // for posters. The colour comes from the id's hash, so each id keeps the same colour
        // across runs.
        StubServer.send(ex, 200, "image/png", png(poster ? 12 : 16, poster ? 18 : 16,
                (h >> 16) & 0xff, (h >> 8) & 0xff, h & 0xff));
    }

    private void stream(HttpExchange ex, String file) throws IOException {
        String raw = ex.getRequestURI().getRawQuery();
        streamRequests.add(ex.getRequestURI().getPath() + (raw == null ? "" : "?" + raw));
        Matcher m = Pattern.compile("(\\d+)\\.(ts|mpg|mp3)").matcher(file);
        if (!m.matches()) {
            StubServer.send(ex, 404, TEXT, "not found");
            return;
        }
        String id = m.group(1);
        boolean needsLink = false;
        boolean exists = false;
        for (String[] c : rows("channels.tsv")) {
            if (c[0].equals(id)) {
                exists = true;
                needsLink = c[7].equals("1");
            }
        }
        for (String[] f : rows("films.tsv")) {
            if (f[0].equals(id)) {
                exists = true;
                needsLink = true;
            }
        }
        for (String[] r : rows("radio.tsv")) {
            exists |= r[0].equals(id);
        }
        if (!exists) {
            StubServer.send(ex, 404, TEXT, "no stream " + id);
            return;
        }
        String token = StubServer.query(ex).get("token");
        if (needsLink && (token == null || !id.equals(links.get(token)))) {
            StubServer.send(ex, 403, TEXT, "link expired");
            return;
        }
        // a few MPEG-TS null packets: something to read, not a picture
        byte[] body = new byte[188 * 4];
        for (int i = 0; i < body.length; i += 188) {
            body[i] = 0x47;
            body[i + 1] = 0x1f;
            body[i + 2] = (byte) 0xff;
            body[i + 3] = 0x10;
        }
        // Each stream, whether .ts, .mpg or .mp3, is the same 752 bytes of MPEG-TS null packets,
        // and the response ends there instead of streaming on. Only the content type follows the
        // extension, so an .mp3 link gets audio/mpeg over bytes that are not MP3 audio.
        StubServer.send(ex, 200, m.group(2).equals("mp3") ? "audio/mpeg" : "video/mp2t", body);
    }

    /** A w x h PNG of one colour. */
    static byte[] png(int w, int h, int r, int g, int b) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(r);
                raw.write(g);
                raw.write(b);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, w);
        writeInt(ihdr, h);
        ihdr.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    // ---------------------------------------------------------------- helpers

    private Session session(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        return sessions.get(auth.substring(7).trim());
    }

    private static Map<String, String> cookies(Headers headers) {
        Map<String, String> m = new HashMap<>();
        List<String> all = headers.get("Cookie");
        if (all == null) {
            return m;
        }
        for (String header : all) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    m.put(part.substring(0, eq).trim(),
                            URLDecoder.decode(part.substring(eq + 1).trim(), StandardCharsets.UTF_8));
                }
            }
        }
        return m;
    }

    private static String normalMac(String mac) {
        return mac == null ? "" : URLDecoder.decode(mac, StandardCharsets.UTF_8).trim().toUpperCase(Locale.ROOT);
    }

    private static ZoneId zone(String name) {
        try {
            return name == null || name.isEmpty() ? ZoneOffset.UTC : ZoneId.of(name);
        } catch (Exception e) {
            return ZoneOffset.UTC;
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xff));
        }
        return sb.toString();
    }

    private Path dir() {
        return server.data.resolve("portal");
    }

    private Properties settings() throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(dir().resolve("portal.properties"), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    /** The rows of a tab-separated data file, without blank and "#" lines. */
    private List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dir().resolve(file), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            for (int i = 0; i < cells.length; i++) {
                cells[i] = cells[i].trim();
            }
            rows.add(cells);
        }
        return rows;
    }

    private static String jsonValue(Object v) {
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        return StubServer.json(String.valueOf(v));
    }

    private static String jsonList(List<Map<String, Object>> list) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            sb.append(i == 0 ? "{" : ",{");
            boolean first = true;
            for (Map.Entry<String, Object> e : list.get(i).entrySet()) {
                sb.append(first ? "" : ",").append(StubServer.json(e.getKey())).append(':').append(jsonValue(e.getValue()));
                first = false;
            }
            sb.append('}');
        }
        return sb.append(']').toString();
    }
}
