package com.talralix.xtreamclient;

import android.view.KeyEvent;

/**
 * Shared settings and state of the app. Every outside address sits under {@link #baseUrl}, a
 * setting (JVM system property "xtreamclient.base") that points at this machine, where the
 * stand-in servers of stubs/ listen.
 */
public class Constants {

    /**
     * Trailing slashes are cut and one added, e.g. "x", "x/" and "x///" all become "x/". The URLs
     * below are built once at class load, so a later baseUrl change doesn't reach them.
     */
    public static String baseUrl = System.getProperty("xtreamclient.base", "http://127.0.0.1:8780/")
            .replaceAll("/+$", "") + "/";

    // ---- vendor server
    /** info JSON: info, email, phone, image1..image3 */
    public static String notifyInfoUrl = baseUrl + "vendor/info";
    /** + installed version; "[]" when it is the newest, else {"file": apk URL} */
    public static String updateURL = baseUrl + "vendor/update?version=";
    /** + installed version, from the launcher's menu dialog */
    public static String menuUpdate = baseUrl + "vendor/update?from=menu&version=";
    /** + device MAC: an update meant for this one device */
    public static String singleUserUpdateUrl = baseUrl + "vendor/update?mac=";
    /** POST form macid, date, time, deviceinfo */
    public static String sendUserInfo = baseUrl + "vendor/device";

    // ---- APKs of the app tiles
    public static String netflixApkUrl = baseUrl + "vendor/apk/netflix.apk";
    /**
     * Like the other APK addresses, fixed at class load from baseUrl.
     */
    public static String vodStudioApkUrl = baseUrl + "vendor/apk/vodstudio.apk";
    public static String kodiApkUrl = baseUrl + "vendor/apk/kodi.apk";
    public static String youtubeApkUrl = baseUrl + "vendor/apk/youtube.apk";
    public static String videoPrimeApkUrl = baseUrl + "vendor/apk/primevideo.apk";
    public static String aptoideTvApkUrl = baseUrl + "vendor/apk/aptoidetv.apk";

    // ---- public IP, IP -> location, weather
    /** plain-text public IP of the caller */
    public static String fetchPublicIpFromFirstSource = baseUrl + "ip/first";
    /**
     * Same plain-text answer as the first source.
     */
    public static String fetchPublicIpFromSecondSource = baseUrl + "ip/second";
    /** + IP: JSON with "lat" and "lon" */
    public static String fetchLogLatUrl = baseUrl + "geo/";
    /** + "lat=..&lon=..&APPID=..": OpenWeatherMap-shaped current weather */
    public static String weatherURL = baseUrl + "weather?";
    /** key sent to the weather service (a placeholder, no real key) */
    public static String APPID = "standin-appid";

    // ---- state
    public static String softwareVersion = "";
    /** subscription expiry reported with the device info; null when unknown */
    public static String subExpiryDate = null;
    /**
     * Changed at run time and read across screens; the fields in this block are not synchronized.
     */
    public static boolean checkServerAdded = false;
    public static String latitude = null;
    public static String longitude = null;
    /** last weather result handed to the launchers */
    public static String weatherObj = null;
    /** id of the last watchdog event from the portal */
    public static int deviceEventId = 0;
    /** set by the portal client: 1 = account expired */
    public static int stalkerProtocolStatus = 0;

    // ---- OK keys of remote controls (besides KEYCODE_DPAD_CENTER)
    public static final int OKButtonKey = KeyEvent.KEYCODE_ENTER;
    /**
     * The numeric keypad's Enter key, taken as OK too.
     */
    public static final int OKBtnKey = KeyEvent.KEYCODE_NUMPAD_ENTER;
}
