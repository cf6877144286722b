package com.talralix.xtreamclient;

import android.content.Context;
import android.util.Log;

import com.talralix.xtreamclient.Models.Category;
import com.talralix.xtreamclient.Models.Channel;
import com.talralix.xtreamclient.Models.ChannelEPG;
import com.talralix.xtreamclient.Models.Server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Client of a Stalker-style middleware portal (the MAG set-top-box API). Every call is a GET of
 * the portal's load.php with type/action parameters, carrying the MAC cookie, the bearer token
 * and a MAG user agent. The list type of the launcher ("live", "vod", "radio") picks the portal's
 * content type (itv, vod, radio).
 */
public class StalkerProtocol {

    private static final String TAG = "StalkerProtocol";

    /** The portal could not be reached (or the address is missing). */
    public static final int ERROR_NETWORK = -1;
    /** The portal answered something that is not the expected JSON. */
    public static final int ERROR_ANSWER = -2;
    /** The profile is not usable (login needed, expired or blocked). */
    public static final int ERROR_PROFILE = -3;
    /** do_auth refused the credentials. */
    public static final int ERROR_LOGIN = -4;

    /**
     * Both headers are sent with every call, so the portal sees a MAG250 box.
     */
    static final String USER_AGENT = "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3";
    static final String X_USER_AGENT = "Model: MAG250; Link: Ethernet";

    /**
     * Shared by all calls on all threads. Volatile only makes writes visible, so with calls on
     * several threads it may describe another thread's call.
     */
    private static volatile int lastError = 0;
    /**
     * Keeps its value until a profile supplies a non-empty one. A later profile without one does
     * not reset it.
     */
    private static volatile String parentPassword = "0000";

    /** 0 after a successful call; the HTTP code (e.g. 403 for a refused token) or an ERROR_ code. */
    public static int getLastError() {
        return lastError;
    }

    /** The parent password of the last profile read. */
    public static String getParentPassword() {
        return parentPassword;
    }

    // ------------------------------------------------------------------ session

    /** Handshake: a new bearer token, or null when the portal gives none. */
    public static String getBearer(String mac, String host) {
        JSONObject js = jsObject(call(mac, host, null, "stb", "handshake", params("token", "", "prehash", "0")));
        if (js == null) {
            return null;
        }
        String token = str(js, "token");
        // A missing or null token counts as a bad answer.
        if (token.isEmpty()) {
            lastError = ERROR_ANSWER;
            return null;
        }
        return token;
    }

    /**
     * Reads the profile: 0 when it is usable, 2 when a login (do_auth) is needed, anything else
     * when it failed. Status 1 means the account expired (Constants.stalkerProtocolStatus = 1).
     * Keeps the parent password.
     */
    public static int getProfiles(String mac, String host, String token, Context context) {
        // Reset first, so an expired status from an earlier call does not linger.
        Constants.stalkerProtocolStatus = 0;
        // The MAC may arrive URL-encoded ("AA%3ABB"). Serial and device ids are derived from the
        // plain form, so both spellings give the same ids.
        String plainMac = decode(mac);
        JSONObject js = jsObject(call(mac, host, token, "stb", "get_profile", params(
                "hd", "1",
                "sn", generateSerial(plainMac),
                "stb_type", "MAG250",
                "device_id", sha256(plainMac),
                "device_id2", sha256(plainMac),
                "auth_second_step", "1",
                "timestamp", String.valueOf(System.currentTimeMillis() / 1000))));
        if (js == null) {
            // A missing answer never returns 0, which callers would take as a usable profile.
            return lastError == 0 ? -1 : lastError;
        }
        // A missing status reads as 0, usable.
        int status = js.optInt("status", 0);
        String pp = str(js, "parent_password");
        if (!pp.isEmpty()) {
            parentPassword = pp;
        }
        if (status == 1) {
            Constants.stalkerProtocolStatus = 1;
        }
        if (status != 0) {
            // Status 2 also sets this error. openSession may still clear it by logging in.
            lastError = ERROR_PROFILE;
        }
        return status;
    }

    /** Logs the token in with a username and password; true when the portal accepts them. */
    public static boolean doAuth(String mac, String host, String token, String username, String password) {
        JSONObject root = call(mac, host, token, "stb", "do_auth",
                params("login", username, "password", password));
        if (root == null) {
            return false;
        }
        // Anything other than js: true, including a missing value, is a refusal.
        boolean ok = root.optBoolean("js", false);
        if (!ok) {
            lastError = ERROR_LOGIN;
        }
        return ok;
    }

    // ------------------------------------------------------------------ lists

    /** The genres (VOD: categories) of the current list type; the "*" one is titled "All". */
    public static Vector<Category> getGenres(String mac, String host, String token) {
        Vector<Category> result = new Vector<Category>();
        String type = portalType();
        // VOD names its groups categories, while live TV and radio call them genres.
        String action = "vod".equals(type) ? "get_categories" : "get_genres";
        JSONObject root = call(mac, host, token, type, action, params());
        if (root == null) {
            return result;
        }
        JSONArray js = root.optJSONArray("js");
        if (js == null) {
            lastError = ERROR_ANSWER;
            return result;
        }
        for (int i = 0; i < js.length(); i++) {
            JSONObject g = js.optJSONObject(i);
            if (g == null) {
                continue;
            }
            String id = str(g, "id");
            String title = "*".equals(id) ? "All" : str(g, "title");
            result.add(new Category(id, title));
        }
        return result;
    }

    /**
     * Reads pages start..end-1 (counted from 0) of a category, appends the channels not yet in it
     * to the category and sets its total items and page size. Returns the appended channels.
     */
    public static Vector<Channel> getChannelsOfCat(String mac, String host, String token, Category cat,
                                                   int start, int end) {
        Vector<Channel> result = new Vector<Channel>();
        String type = portalType();
        String filter = "vod".equals(type) ? "category" : "genre";
        // Pages here count from 0, but the portal's p counts from 1: page 0 asks for p=1.
        for (int page = start; page < end; page++) {
            JSONObject js = jsObject(call(mac, host, token, type, "get_ordered_list", params(
                    filter, cat.getId(),
                    "p", String.valueOf(page + 1),
                    "sortby", "number",
                    "fav", "0")));
            if (js == null) {
                // A failed page stops the loop. Pages already read stay appended.
                break;
            }
            // Each page may update the totals. When a field is absent, the previous value stays.
            cat.setTotalItems(js.optInt("total_items", cat.getTotalItems()));
            cat.setMaxPageItems(js.optInt("max_page_items", cat.getMaxPageItems()));
            JSONArray data = js.optJSONArray("data");
            if (data == null) {
                // A page without data is skipped, but later pages are still read.
                continue;
            }
            // Uses this page's page size. For example, page 2 with 14 items per page starts at 28,
            // so its first entry gets position 29.
            int first = page * cat.getMaxPageItems();
            for (int i = 0; i < data.length(); i++) {
                JSONObject o = data.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                Channel ch = toChannel(o, type, host, cat, first + i + 1);
                // Locked on the list itself, so parallel loaders of one category neither duplicate
                // entries nor corrupt the list. The duplicate test uses Channel's equals.
                synchronized (cat.getChannels()) {
                    if (!cat.getChannels().contains(ch)) {
                        cat.getChannels().add(ch);
                        result.add(ch);
                    }
                }
            }
        }
        return result;
    }

    /** The portal's favourites of the current list type. */
    public static Vector<Channel> getAllFavChannels(String mac, String host, String token) {
        Vector<Channel> result = new Vector<Channel>();
        String type = portalType();
        JSONObject js = jsObject(call(mac, host, token, type, "get_all_fav_channels", params("fav", "1")));
        if (js == null) {
            return result;
        }
        JSONArray data = js.optJSONArray("data");
        if (data == null) {
            return result;
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject o = data.optJSONObject(i);
            if (o != null) {
                // Positions are 1-based in answer order, and no requested category applies.
                result.add(toChannel(o, type, host, null, i + 1));
            }
        }
        return result;
    }

    /** Stores the favourites on the portal: ids joined with commas ("" clears them). */
    public static boolean sendFavChannels(String mac, String host, String token, String ids) {
        // A null list is sent as "", which clears the favourites.
        JSONObject root = call(mac, host, token, portalType(), "set_fav", params("fav_ch", ids == null ? "" : ids));
        // An answer without a js field counts as success.
        return root != null && root.optBoolean("js", true);
    }

    /** The short EPG of a channel (by id), or null when it could not be read. */
    public static ChannelEPG getShortEpg(String mac, String host, String token, String channelId) {
        // Always asks the itv type, whatever the list type, for at most 10 programmes.
        JSONObject root = call(mac, host, token, "itv", "get_short_epg", params("ch_id", channelId, "size", "10"));
        if (root == null) {
            return null;
        }
        JSONArray js = root.optJSONArray("js");
        if (js == null) {
            lastError = ERROR_ANSWER;
            return null;
        }
        ChannelEPG epg = new ChannelEPG();
        for (int i = 0; i < js.length(); i++) {
            JSONObject p = js.optJSONObject(i);
            if (p != null) {
                epg.getPrograms().add(new ChannelEPG.Program(str(p, "time"), str(p, "name")));
            }
        }
        return epg;
    }

    /** Asks the portal for a playable URL for a play command (create_link); "" when none. */
    public static String createTmpUrl(String mac, String host, String token, String cmd) {
        JSONObject js = jsObject(call(mac, host, token, portalType(), "create_link",
                params("cmd", cmd, "forced_storage", "undefined", "disable_ad", "0")));
        if (js == null) {
            return "";
        }
        String url = str(js, "cmd").trim();
        if (url.startsWith("ffmpeg ")) {
            url = url.substring("ffmpeg ".length()).trim();
        }
        if (url.isEmpty()) {
            // An empty URL is returned as "" with the error set. Callers must test for "".
            lastError = ERROR_ANSWER;
        }
        return url;
    }

    // ------------------------------------------------------------------ watchdog

    /**
     * Reads the device's pending portal event. Its message goes to the launcher (send_msg: info,
     * cut_off: blocked, cut_on clears the blocked message) and its id to
     * Constants.deviceEventId; a failed poll leaves its reason as the error message. Without a
     * token (or with a refused one) the session is opened first. True when an event came.
     */
    public static boolean getWatchDogInfo(String mac, String host, String token) {
        Map<String, String> q = params("init", "0", "cur_play_type", "1", "event_active_id", "0");
        JSONObject root = token == null ? null : call(mac, host, token, "watchdog", "get_events", q);
        // With no token there is no first call. When a token is refused (403), a new session is
        // opened and the poll is tried once more.
        if (token == null || lastError == 403) {
            token = openSession(mac, host);
            // openSession also gives the new token to StalkerThread, so later calls use it.
            root = token == null ? null : call(mac, host, token, "watchdog", "get_events", q);
        }
        JSONObject js = jsObject(root);
        if (js == null) {
            // The message carries the code, for example "(403)" or "(-1)".
            Launcher.setErrorMessage("Portal events unavailable (" + lastError + ")");
            return false;
        }
        // Cleared after any good poll, even one with no event.
        Launcher.setErrorMessage("");
        JSONObject data = js.optJSONObject("data");
        // When msgs is 0 nothing is pending, and deviceEventId keeps its old value.
        if (data == null || data.optInt("msgs", 0) == 0) {
            return false;
        }
        String event = str(data, "event");
        String msg = str(data, "msg");
        Constants.deviceEventId = data.optInt("id", 0);
        if ("cut_off".equals(event)) {
            Launcher.setBlockedMessage(msg);
        } else if ("cut_on".equals(event)) {
            Launcher.setBlockedMessage("");
        } else {
            Launcher.setInfoMessage(msg);
        }
        return true;
    }

    /**
     * Handshake and profile (with the active server's credentials when the profile asks for a
     * login); the token becomes StalkerThread's. Null when the session cannot be opened.
     */
    static String openSession(String mac, String host) {
        String token = getBearer(mac, host);
        if (token == null) {
            return null;
        }
        // The context is passed as null because getProfiles does not use it.
        int status = getProfiles(mac, host, token, null);
        Server server = StalkerThread.getActiveServer();
        // Logs in only when the profile asks for it (status 2) and the active server has a
        // username. The profile is then read again, since that second status decides.
        if (status == 2 && server != null && server.isCredetialUsed()
                && doAuth(mac, host, token, server.getUsername(), server.getPassword())) {
            status = getProfiles(mac, host, token, null);
        }
        // Any other status, including 1 (expired), opens no session, and the token is not stored.
        if (status != 0) {
            return null;
        }
        StalkerThread.setAuth(token);
        return token;
    }

    /** Confirms a watchdog event to the portal. */
    public static boolean sendWatchDogInfo(String mac, String host, String token, int eventId) {
        JSONObject root = call(mac, host, token, "watchdog", "confirm_event",
                params("event_active_id", String.valueOf(eventId)));
        // An answer without a js field counts as confirmed.
        return root != null && root.optBoolean("js", true);
    }

    // ------------------------------------------------------------------ helpers

    /** A device serial from the MAC ("%3A" or ":" separated): upper-case MD5 hex, 13 characters. */
    public static String generateSerial(String mac) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Decoded and upper-cased, so "aa%3Abb" and "AA:BB" give the same serial. Keeps the
            // first 13 of the 32 hex digits. Any failure gives "".
            byte[] d = md.digest(decode(mac).toUpperCase(Locale.US).getBytes("UTF-8"));
            return hex(d).substring(0, 13);
        } catch (Exception e) {
            return "";
        }
    }

    private static String sha256(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Upper-cased like the serial. The result is 64 hex digits, or "" on failure.
            return hex(md.digest(s.toUpperCase(Locale.US).getBytes("UTF-8")));
        } catch (Exception e) {
            return "";
        }
    }

    private static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            sb.append(String.format(Locale.US, "%02X", b & 0xff));
        }
        return sb.toString();
    }

    private static String decode(String s) {
        if (s == null) {
            return "";
        }
        try {
            // Malformed escapes such as a lone "%" throw, and the input is then returned
            // unchanged.
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch is not reached.
            return "";
        }
    }

    /** The portal's content type for the launcher's list type. */
    static String portalType() {
        String t = Launcher.getChannelListType();
        // Case-insensitive. Anything else, including null, means live TV ("itv").
        if ("vod".equalsIgnoreCase(t)) {
            return "vod";
        }
        if ("radio".equalsIgnoreCase(t)) {
            return "radio";
        }
        return "itv";
    }

    /**
     * The API address for a portal address as typed, e.g. http://127.0.0.1:8780/stalker_portal/c/
     * -> http://127.0.0.1:8780/stalker_portal/server/load.php; null when it is not an address.
     */
    static String endpoint(String host) {
        if (host == null || host.trim().isEmpty()) {
            return null;
        }
        String h = host.trim();
        if (!h.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
            h = "http://" + h;
        }
        try {
            URI u = new URI(h);
            if (u.getHost() == null) {
                return null;
            }
            // Keeps only scheme and authority (user, host, port), so any typed path, or none,
            // gives the same endpoint.
            return u.getScheme() + "://" + u.getRawAuthority() + "/stalker_portal/server/load.php";
        } catch (Exception e) {
            return null;
        }
    }

    private static String origin(String host) {
        String ep = endpoint(host);
        return ep == null ? "" : ep.substring(0, ep.indexOf("/stalker_portal/"));
    }

    private static Map<String, String> params(String... kv) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        // Pairs are kept in order, a trailing unpaired key is ignored, and a repeated key keeps
        // its last value.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * One portal request. Returns the answer's JSON object, or null with lastError set (the HTTP
     * code, or an ERROR_ code); lastError is 0 after a good answer.
     */
    static JSONObject call(String mac, String host, String token, String type, String action,
                           Map<String, String> extra) {
        String ep = endpoint(host);
        // Refused before any connection is made.
        if (ep == null || mac == null) {
            lastError = ERROR_NETWORK;
            return null;
        }
        StringBuilder url = new StringBuilder(ep).append("?type=").append(encode(type))
                .append("&action=").append(encode(action));
        for (Map.Entry<String, String> e : extra.entrySet()) {
            url.append('&').append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        url.append("&JsHttpRequest=1-xml");
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url.toString()).openConnection();
            con.setConnectTimeout(8000);
            con.setReadTimeout(15000);
            con.setUseCaches(false);
            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setRequestProperty("X-User-Agent", X_USER_AGENT);
            // Decoded then encoded, so a plain or already encoded MAC is sent encoded once:
            // "AA:BB" and "AA%3ABB" both become "AA%3ABB".
            con.setRequestProperty("Cookie", "mac=" + encode(decode(mac)) + "; stb_lang=en; timezone=UTC");
            if (token != null && !token.isEmpty()) {
                con.setRequestProperty("Authorization", "Bearer " + token);
            }
            con.setRequestProperty("Accept", "*/*");
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, action + ": HTTP " + code);
                // The HTTP code itself becomes lastError. getWatchDogInfo tests it for 403.
                lastError = code;
                return null;
            }
            String body = read(con.getInputStream());
            JSONObject root = new JSONObject(body);
            // Cleared only after a parsed answer. Every failure path leaves a nonzero code.
            lastError = 0;
            return root;
        } catch (org.json.JSONException e) {
            Log.d(TAG, action + ": bad answer " + e);
            lastError = ERROR_ANSWER;
            return null;
        } catch (Exception e) {
            Log.d(TAG, action + ": " + e);
            lastError = ERROR_NETWORK;
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /** The "js" object of an answer, or null (lastError set) when there is none. */
    private static JSONObject jsObject(JSONObject root) {
        if (root == null) {
            return null;
        }
        JSONObject js = root.optJSONObject("js");
        if (js == null) {
            lastError = ERROR_ANSWER;
        }
        return js;
    }

    private static String read(InputStream in) throws java.io.IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 only at the end. With a non-empty buffer a blocking read never
            // returns 0.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** A string field; "" when missing or null. */
    private static String str(JSONObject o, String key) {
        // Checked explicitly, because optString turns a JSON null into the text "null".
        if (o == null || !o.has(key) || o.isNull(key)) {
            return "";
        }
        return o.optString(key, "");
    }

    private static boolean flag(JSONObject o, String key) {
        String v = str(o, key);
        // Accepts 1 or true as a number, string or boolean, since optString renders 1 as "1" and
        // true as "true".
        return v.equals("1") || v.equalsIgnoreCase("true");
    }

    /** An address of the portal's answer made absolute against the portal's origin. */
    private static String absolute(String host, String url) {
        if (url.isEmpty() || url.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
            return url;
        }
        return origin(host) + (url.startsWith("/") ? "" : "/") + url;
    }

    /**
     * A list entry of the portal as a Channel. Films (vod) always play through create_link and
     * show their poster as logo; their number is their position when the portal gives none.
     */
    private static Channel toChannel(JSONObject o, String type, String host, Category cat, int position) {
        boolean vod = "vod".equals(type);
        String genreId = vod ? str(o, "category_id") : str(o, "tv_genre_id");
        Category genre = genreId.isEmpty() ? null : Category.get(genreId);
        String categoryTitle;
        // The entry's own group titles it, except the "*" all-group, which says nothing about the
        // entry. Then the requested category is used, or "".
        if (genre != null && !"*".equals(genre.getId())) {
            categoryTitle = genre.getTitle();
        } else if (cat != null) {
            categoryTitle = cat.getTitle();
        } else {
            categoryTitle = "";
        }
        String number = str(o, "number");
        // Only films fall back to their position. Channels without a number keep "".
        if (number.isEmpty() && vod) {
            number = String.valueOf(position);
        }
        String logo = vod ? str(o, "screenshot_uri") : str(o, "logo");
        String archive = flag(o, "tv_archive") ? "1" : "0";
        return Channel.obtain(
                o.optInt("id", 0),
                str(o, "name"),
                number,
                absolute(host, logo),
                str(o, "cmd"),
                vod || flag(o, "use_http_tmp_link"),
                flag(o, "censored"),
                archive,
                o.optInt("tv_archive_duration", 0),
                str(o, "cur_playing"),
                categoryTitle);
    }
}
