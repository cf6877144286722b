/*
 * Starts Launcher and LauncherMobile against a VendorStub and checks the services they run on
 * start: vendor info and images, weather through IP and location lookups, the update check and APK
 * download, the device report, and the app tiles. setUp resets the stub and the state these
 * services keep between starts: Glide, FileProvider's cached roots, Constants location and expiry,
 * and Launcher.restrictDb. This way, each test sees a first start. start can set the installed
 * versionName, which decides whether the update dialog opens. awaitInstall follows a download to
 * its install intent and compares the saved file with the stub's APK on disk.
 */
package com.talralix.xtreamclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import stubserver.VendorStub;

/** The launchers' services, run from the launchers against the vendor/IP/location/weather stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LauncherServicesTest {

    /**
     * Toast text that a tile shows when no network is connected.
     */
    static final String NO_NETWORK = "Make Sure That Your Device Is Properly Connected With Network";
    /**
     * MIME type that the install intent must carry.
     */
    static final String APK_TYPE = "application/vnd.android.package-archive";
    /** geo.tsv's default row (38.7223, -9.1393) -> condition "01" (+2) -> 30 - 0.5 * 38.72 + 2 = 12.64 C */
    static final String TEMP = "13°c";

    VendorStub vendor;

    @Before
    public void setUp() {
        vendor = TestUtil.stubs().vendor;
        vendor.reset();
        Glide.tearDown();   // a fresh Glide per test: no images from an earlier test's cache
        // FileProvider keeps the roots it resolved; the app's files folder is new in each test
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Constants keep location and expiry across starts; clearing latitude makes the next
        // launcher look up its IP and location again.
        Launcher.restrictDb = null;
        Constants.latitude = null;
        Constants.longitude = null;
        Constants.subExpiryDate = null;
    }

    /** Starts a launcher as the given installed version (null: the manifest's, the newest). */
    static <T extends Activity> T start(Class<T> type, String version) {
        // Changing versionName on the shadow package info makes the app read this version as
        // installed; e.g. "0.9" leads to update?version=0.9.
        if (version != null) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .getInternalMutablePackageInfo("com.talralix.xtreamclient").versionName = version;
        }
        return Robolectric.buildActivity(type).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void awaitWeather(Activity a) {
        // After the temperature appears, the icon is found by the resource it was created from;
        // the day or night form of condition 01 is accepted.
        TestUtil.waitUntil("temperature", () -> TEMP.equals(text(a, R.id.cur_temp)));
        ImageView icon = a.findViewById(R.id.weather_icon);
        int res = shadowOf(icon.getDrawable()).getCreatedFromResId();
        String name = a.getResources().getResourceEntryName(res);
        assertTrue(name, name.equals("a01d") || name.equals("a01n"));
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Waits for the APK's download to end in the install intent; checks the progress and the file. */
    void awaitInstall(Activity a, ProgressDialog progress, String apk) {
        ShadowActivity sa = shadowOf(a);
        // The progress dialog closes when the download ends, and the next started activity should
        // then be the install.
        TestUtil.waitUntil("download", () -> !progress.isShowing());
        Intent install = sa.getNextStartedActivity();
        assertNotNull("no install intent; toast: " + ShadowToast.getTextOfLatestToast(), install);
        // Progress must reach 100 before the install starts.
        assertEquals(100, progress.getProgress());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_TYPE, install.getType());
        // The APK is offered through the app's FileProvider from files/download, and none is
        // written to external storage.
        assertEquals("content://com.talralix.xtreamclient.provider/download/app.apk", install.getData().toString());
        // Byte lengths of the saved APK and the stub's file must match.
        assertEquals(new File("stubs/server/data/vendor/apk", apk).length(),
                new File(a.getFilesDir(), "download/app.apk").length());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "download/app.apk").exists());
        assertTrue(vendor.requests().contains("GET /vendor/apk/" + apk));
    }

    /** The support dialog's buttons act through a message on the main looper. */
    static void pressUpdate(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ProgressDialog latestProgress() {
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    static Properties info() throws Exception {
        Properties p = new Properties();
        // The test reads the same file the vendor serves, so its expectations follow the served
        // data.
        try (Reader r = new FileReader("stubs/server/data/vendor/info.properties")) {
            p.load(r);
        }
        return p;
    }

    @Test
    public void infoTextContactsAndFlipperImagesComeFromTheVendor() throws Exception {
        Properties info = info();
        Launcher a = start(Launcher.class, null);
        // The scrolling text must equal the info property exactly.
        TestUtil.waitUntil("info", () -> info.getProperty("info").equals(text(a, R.id.scrollInfoTxt)));
        assertEquals(info.getProperty("email"), text(a, R.id.email_con));
        assertEquals(info.getProperty("phone"), text(a, R.id.phone_con));
        int[] images = {R.id.vp_img1, R.id.vp_img2, R.id.vp_img3};
        // Each flipper image loads on its own; the wait passes only once all three ImageViews have
        // a drawable.
        TestUtil.waitUntil("flipper images", () -> {
            for (int id : images) {
                if (((ImageView) a.findViewById(id)).getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });
        for (int i = 1; i <= 3; i++) {
            assertTrue(vendor.requests().contains("GET /vendor/img/" + info.getProperty("image" + i)));
        }
        awaitWeather(a);
    }

    @Test
    public void weatherShowsTemperatureAndIcon_secondIpSourceWhenFirstFails() {
        Launcher a = start(Launcher.class, null);
        awaitWeather(a);
        // When the first IP source answers, the second is not asked.
        assertEquals(1, vendor.firstIpSourceHits());
        assertEquals(0, vendor.secondIpSourceHits());

        vendor.reset();
        // With the first source failing and latitude cleared, the new launcher must fall back to
        // the second source and still reach the same temperature.
        vendor.setFirstIpSourceFailing(true);
        Constants.latitude = null;
        Launcher b = start(Launcher.class, null);
        awaitWeather(b);
        assertEquals(1, vendor.firstIpSourceHits());
        assertEquals(1, vendor.secondIpSourceHits());
    }

    @Test
    public void olderVersionGetsUpdateDialog_updateDownloadsWithProgressAndInstalls() {
        Launcher a = start(Launcher.class, "0.9");
        TestUtil.waitUntil("update dialog", () -> a.alertDialog != null && a.alertDialog.isShowing());
        // The check sends the installed version the test set.
        assertTrue(vendor.requests().contains("GET /vendor/update?version=0.9"));
        assertTrue(((TextView) a.alertDialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Update is available to download."));
        grantStorage();
        // Storage is granted before the press, so the download starts without a permission
        // request.
        pressUpdate(a.alertDialog);
        awaitInstall(a, latestProgress(), "xtreamclient-1.0.apk");
        awaitWeather(a);
    }

    @Test
    public void withoutPermissionUpdateAsksForItAndDownloadsOnceGranted() {
        Launcher a = start(Launcher.class, "0.9");
        TestUtil.waitUntil("update dialog", () -> a.alertDialog != null && a.alertDialog.isShowing());
        // Without the grant, pressing Update requests WRITE_EXTERNAL_STORAGE, which Robolectric
        // records as a REQUEST_PERMISSIONS activity; nothing else starts, so no download yet.
        pressUpdate(a.alertDialog);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());
        assertNull(shadowOf(a).peekNextStartedActivity());

        grantStorage();
        // Answering the same request code with a grant resumes the download.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        awaitInstall(a, latestProgress(), "xtreamclient-1.0.apk");
        awaitWeather(a);
    }

    @Test
    public void newestVersionGetsNoDialog_menuPressedFourTimesChecksAgain() {
        Launcher a = start(Launcher.class, null);
        awaitWeather(a);
        // With the manifest's version, the check asks with version=1.0; the idle then gives a
        // dialog time to appear, and none does.
        TestUtil.waitUntil("update check", () -> vendor.requests().contains("GET /vendor/update?version=1.0"));
        TestUtil.idle(500);
        assertNull(a.alertDialog);

        // Three Menu presses open nothing; the fourth opens the menu dialog.
        for (int i = 0; i < 3; i++) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        }
        assertNull(a.dialog);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(a.dialog.isShowing());
        // The dialog's update entry checks again, marked with from=menu.
        a.dialog.findViewById(R.id.dialog_update).performClick();
        TestUtil.waitUntil("menu update check",
                () -> vendor.requests().contains("GET /vendor/update?from=menu&version=1.0"));
    }

    @Test
    public void deviceReportReachesTheVendor() {
        Launcher a = start(Launcher.class, null);
        TestUtil.waitUntil("device report", () -> !vendor.deviceReports().isEmpty());
        Map<String, String> report = vendor.deviceReports().get(0);
        // The report's macid is the device id shown on screen, in upper-case hex pairs.
        assertEquals(text(a, R.id.dev_id), report.get("macid"));
        assertTrue(report.get("macid").matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertEquals(new SimpleDateFormat("dd - MM - yyyy").format(new Date()), report.get("date"));
        // The time is sent with spaces around the colon, and deviceinfo joins app version 1.0, the
        // SDK level and the model.
        assertTrue(report.get("time").matches("\\d\\d : \\d\\d"));
        assertEquals("_1.0_" + Build.VERSION.SDK_INT + "_xtream_" + Build.MODEL, report.get("deviceinfo"));
        awaitWeather(a);
    }

    @Test
    public void withoutNetworkTvAndMoviesSayConnect() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Every network the ConnectivityManager knows is marked disconnected before the launcher
        // starts.
        for (NetworkInfo n : cm.getAllNetworkInfo()) {
            shadowOf(cm).setNetworkInfo(n.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    n.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        }
        Launcher a = start(Launcher.class, null);
        for (int tile : new int[]{R.id.tv_layout, R.id.movie_layout}) {
            // Reset so that each tile's toast is checked on its own.
            ShadowToast.reset();
            a.findViewById(tile).performClick();
            assertEquals(NO_NETWORK, ShadowToast.getTextOfLatestToast());
        }
        // Neither tile starts a screen or sends any request to the vendor.
        assertNull(shadowOf(a).peekNextStartedActivity());
        assertTrue(vendor.requests().isEmpty());
    }

    @Test
    public void appTilesLaunchInstalledAppsAndDownloadMissingOnes() {
        ComponentName netflix = new ComponentName("com.netflix.mediaclient", "com.netflix.Home");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher activity registered under the Netflix package makes that app look installed,
        // so its tile starts it directly.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(netflix);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(netflix, launcher);
        Launcher a = start(Launcher.class, null);
        awaitWeather(a);

        a.findViewById(R.id.netflix_layout).performClick();
        assertEquals(netflix, shadowOf(a).getNextStartedActivity().getComponent());

        grantStorage();
        // The YouTube tile, with no such app installed, downloads youtube.apk from the vendor and
        // offers it for install.
        a.findViewById(R.id.you_tube).performClick();
        awaitInstall(a, latestProgress(), "youtube.apk");

        a.findViewById(R.id.google_play).performClick();
        // Google Play and the file explorer tiles find nothing to start and only toast.
        assertEquals("Application not found.", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.files_layout).performClick();
        assertEquals("Cannot Find File Explorer.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).peekNextStartedActivity());
    }

    @Test
    public void verifyCategoryAcceptsTheStoredKeyOnly() {
        Launcher a = start(Launcher.class, null);
        // Stores key 4711 for Adult; only that exact category and key pair verifies.
        new RestrictCategoryDB(a).addCategory("Adult", "4711");
        assertTrue(a.verifyCategory("Adult", "4711"));
        assertFalse(a.verifyCategory("Adult", "0000"));
        assertFalse(a.verifyCategory("News", "4711"));
    }

    @Test
    public void mobileShowsInfoWeatherUpdateAndItsTilesOpenTheirScreens() throws Exception {
        // Version 0.9, so the mobile launcher also offers an update.
        LauncherMobile m = start(LauncherMobile.class, "0.9");
        TestUtil.waitUntil("info", () -> text(m, R.id.scrollInfoTxt).length() > 0);
        assertEquals(info().getProperty("email"), text(m, R.id.email_con));
        awaitWeather(m);
        TestUtil.waitUntil("device report", () -> !vendor.deviceReports().isEmpty());
        assertEquals(text(m, R.id.dev_id), vendor.deviceReports().get(0).get("macid"));
        TestUtil.waitUntil("update dialog", () -> m.alertDialog != null && m.alertDialog.isShowing());
        grantStorage();
        pressUpdate(m.alertDialog);
        awaitInstall(m, latestProgress(), "xtreamclient-1.0.apk");

        // Each mobile tile paired with the screen class its intent must name.
        Object[][] tiles = {{R.id.tv_layout, ChannelsNewActivity2.class},
                {R.id.movie_layout, MoviesActivity.class}, {R.id.sett_layout, SettingActivity.class}};
        for (Object[] tile : tiles) {
            m.findViewById((Integer) tile[0]).performClick();
            // The click only records the intent, which is read back and compared by class name.
            Intent next = shadowOf(m).getNextStartedActivity();
            assertNotNull(next);
            assertEquals(((Class<?>) tile[1]).getName(), next.getComponent().getClassName());
        }
    }
}
