/*
 * Drives the app's screens under Robolectric the way a user would, with clicks, key events and the
 * intents each screen starts, against a local portal server. setUp resets the server's recorded
 * requests and the static state that would otherwise carry over between tests: the active server,
 * the channel list type and the launcher instance. It also recreates the server database, so each
 * test starts with no saved server. The screens load on background threads, so the tests poll with
 * waitUntil until loading settles, follow started intents with next, and compare list rows as
 * their visible text. tearDown closes every screen started through TestUtil.start.
 */
package com.talralix.xtreamclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.talralix.xtreamclient.Databases.ServerDatabase;
import com.talralix.xtreamclient.Models.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import stubserver.PortalStub;

/** The screens, started as the user starts them, against the stand-ins on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Application app;
    /**
     * Shared by every test through TestUtil.stubs. It is reset in setUp, so its request log and
     * created links start empty for each test.
     */
    private PortalStub portal;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        portal = TestUtil.stubs().portal;
        portal.reset();
        // This is static state, so a server activated by an earlier test would otherwise still be
        // active here.
        StalkerThread.setActiveServer(null);
        // This static field keeps its value across tests, so each test sets it back to "live"
        // before any channel screen opens.
        Launcher.channelListType = "live";
        // Drops any launcher instance that an earlier test left in the static field.
        Launcher.setInstance(null);
        // The settings test relies on this database starting with zero servers.
        ServerDatabase.createInstance(app);
    }

    @After
    public void tearDown() {
        // Waiting here for downloads before the screens close keeps one test's late download from
        // showing a dialog or fetching a page in the next test.
        TestUtil.endScreens();
    }

    private static String portalAddress() {
        // The portal API path under the local server's base address. It is used both as the saved
        // server address and as the expected row in the server list.
        return TestUtil.stubs().base() + "stalker_portal/c/";
    }

    private static void activate(String mac) {
        // Stores and activates a server with an empty username and password directly in the
        // database, without going through the settings screen.
        ServerDatabase.getInstance().setActiveServer(new Server(portalAddress(), mac, "", ""));
    }

    /** The activity `from` started last, asserted to be `type` and brought up with its intent. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so the same start is not seen
        // twice by a later check.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Starting through TestUtil.start registers the screen, so tearDown closes it. The intent
        // keeps whatever extras the caller set.
        return TestUtil.start(type, intent);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // A missing adapter gives an empty list instead of failing, so a list that has not loaded
        // yet compares as [].
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row is built fresh, with no recycled view, and read as all its visible text.
            // trim removes the newline that screenText appends after each text.
            rows.add(TestUtil.screenText(adapter.getView(i, null, list)).trim());
        }
        return rows;
    }

    /** Waits for the channel screen's genres and first page (no download left running). */
    private static void loaded(final ChannelsNewActivity2 a) {
        // All four conditions must hold at once: the genres are shown, no page is being fetched,
        // no download is pending, and at least one channel has loaded. Checking earlier could
        // catch a partly loaded list.
        TestUtil.waitUntil("the channel list", () -> a.catsList.getAdapter() != null
                && !a.gettingMovieList && a.downloads.isEmpty() && !a.currentChannels.isEmpty());
    }

    private static void openCategory(ChannelsNewActivity2 a, int row, int channels) {
        // Clicks by position with no row view; the row index doubles as the item id.
        a.catsList.performItemClick(null, row, row);
        // Polls until the fetch ends and the count matches. For example, row 4 of the censored
        // test settles at 2 channels.
        TestUtil.waitUntil("category " + row, () -> !a.gettingMovieList && a.currentChannels.size() == channels);
    }

    /** The grid style's channel screen, which registers with the launcher. */
    private ChannelsNewActivity grid() {
        // The launcher is brought up first so the grid screen has one to register with. setup runs
        // the lifecycle through create, start and resume.
        Robolectric.buildActivity(Launcher.class).setup();
        return TestUtil.start(ChannelsNewActivity.class, new Intent(app, ChannelsNewActivity.class));
    }

    private static void loaded(final ChannelsNewActivity a) {
        TestUtil.waitUntil("the grid", () -> a.catsList.getAdapter() != null
                && !a.gettingMovieList && a.downloads.isEmpty() && !a.currentChannels.isEmpty());
    }

    private static Object playing(ChannelsNewActivity2 a) {
        // VideoView keeps the URI it was last given in its private field mUri. Reading that field
        // shows what the screen asked to play without any real playback; null means nothing was
        // started.
        return ReflectionHelpers.getField((VideoView) a.videoView, "mUri");
    }

    @Test
    public void settingsSavesServerAndTvTileOpensTheChosenStyle() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        launcher.findViewById(R.id.sett_layout).performClick();
        SettingActivity settings = next(launcher, SettingActivity.class);

        // Saving with an empty form must be refused with a toast and must leave both the active
        // server and the database empty.
        settings.findViewById(R.id.setting_save).performClick();
        assertEquals("Please enter the portal address.", ShadowToast.getTextOfLatestToast());
        assertNull(StalkerThread.getActiveServer());
        assertEquals(0, ServerDatabase.getInstance().getServers().size());

        // a portal account that needs the username and password typed here
        ((EditText) settings.findViewById(R.id.setting_portal)).setText(portalAddress());
        ((EditText) settings.findViewById(R.id.setting_mac)).setText("00:1A:79:00:00:02");
        ((EditText) settings.findViewById(R.id.setting_username)).setText("alice");
        ((EditText) settings.findViewById(R.id.setting_password)).setText("secret42");
        settings.findViewById(R.id.setting_save).performClick();
        assertEquals("Server saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(portalAddress()), rows((ListView) settings.findViewById(R.id.setting_server_list)));
        // Choosing the grid style is what makes the TV tile open ChannelsNewActivity. Later in the
        // test, the p2p style makes the same tile open ChannelsNewActivity2.
        settings.findViewById(R.id.setting_style_grid).performClick();
        settings.finish();

        launcher.findViewById(R.id.tv_layout).performClick();
        final ChannelsNewActivity grid = next(launcher, ChannelsNewActivity.class);
        // This waits only for the categories and the first fetch, not for pending downloads.
        TestUtil.waitUntil("the grid's categories", () -> grid.catsList.getAdapter() != null && !grid.gettingMovieList);
        assertEquals(Arrays.asList("All", "Favourites", "News", "Sports", "For Adults", "Kids", "Music"), rows(grid.catsList));
        assertEquals(14, grid.currentChannels.size());
        // The do_auth request carries the username and password typed in settings, so the grid
        // logs in with the saved credentials.
        assertTrue(portal.requests().toString(), portal.requests().toString().contains("action=do_auth&login=alice&password=secret42"));

        launcher.findViewById(R.id.sett_layout).performClick();
        settings = next(launcher, SettingActivity.class);
        ListView saved = settings.findViewById(R.id.setting_server_list);
        assertEquals(Arrays.asList(portalAddress()), rows(saved));
        // When settings reopens, the active server's row is shown checked at position 0.
        assertEquals(0, saved.getCheckedItemPosition());
        settings.findViewById(R.id.setting_style_p2p).performClick();
        settings.finish();
        launcher.findViewById(R.id.tv_layout).performClick();
        // ChannelsNewActivity2 is not started here; only the class named in the launcher's intent
        // is checked.
        Intent preview = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ChannelsNewActivity2.class.getName(), preview.getComponent().getClassName());
    }

    @Test
    public void moviesTileListsVodCategoriesWithPostersAndPlaysAFilm() {
        activate("00:1A:79:00:00:01");
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        launcher.findViewById(R.id.movie_layout).performClick();
        MoviesActivity movies = next(launcher, MoviesActivity.class);
        loaded(movies);
        assertEquals(Arrays.asList("All", "Favourites", "Action", "Comedy", "Documentary", "Family"), rows(movies.catsList));
        assertEquals(18, movies.chanList.getAdapter().getCount());
        // logoUrl yields an absolute poster URL under the local server's base address.
        assertEquals(TestUtil.stubs().base() + "stalker_portal/poster/7001.png", movies.currentChannels.get(0).logoUrl());
        final ImageView poster = (ImageView) movies.chanList.getChildAt(0).findViewById(R.id.chan_logo);
        // Waits until the image view holds a drawable of class PicassoDrawable, which the image
        // loader sets once the poster has arrived. An empty view or any other drawable keeps the
        // wait going.
        TestUtil.waitUntil("the poster", () -> poster.getDrawable() != null && poster.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));

        movies.chanList.performItemClick(null, 0, 0);
        TestUtil.waitUntil("the film", () -> playing(movies) != null);
        // Exactly one create_link call is made, and the film plays the link the portal created,
        // token included, unchanged.
        assertEquals(1, portal.createdLinks().size());
        assertEquals(portal.createdLinks().get(0), playing(movies).toString());
        assertTrue(playing(movies).toString().contains("/stalker_portal/stream/7001.mpg?token="));
    }

    @Test
    public void radioScreenListsAndPlaysThePortalsRadio() {
        activate("00:1A:79:00:00:01");
        Intent intent = new Intent(app, RadioPlayerActivity.class); // as Launcher.loadRadio
        final RadioPlayerActivity radio = TestUtil.start(RadioPlayerActivity.class, intent);
        loaded(radio);
        assertEquals(Arrays.asList("All", "Favourites", "Pop", "Talk"), rows(radio.catsList));
        assertEquals(6, radio.currentChannels.size());
        radio.chanList.performItemClick(null, 0, 0);
        // The radio stream URL carries no token and is checked right after the click, with no
        // wait.
        assertEquals(TestUtil.stubs().base() + "stalker_portal/stream/8001.mp3", playing(radio).toString());
        assertTrue(portal.requests().toString().contains("type=radio&action=get_ordered_list"));
    }

    @Test
    public void censoredChannelAsksForTheParentPinOncePerCategory() {
        activate("00:1A:79:00:00:01"); // parent password 1234
        final ChannelsNewActivity2 tv = TestUtil.start(ChannelsNewActivity2.class,
                new Intent(app, ChannelsNewActivity2.class).putExtra("lastPlay", ""));
        loaded(tv);
        openCategory(tv, 4, 2); // For Adults: 4001, 4002

        tv.chanList.performItemClick(null, 0, 0);
        Dialog pin = ShadowDialog.getLatestDialog();
        assertTrue(pin instanceof PinDialog && pin.isShowing());
        ((EditText) pin.findViewById(R.id.pin_edit)).setText("0000");
        pin.findViewById(R.id.pin_ok).performClick();
        // A wrong PIN starts nothing, so mUri stays null.
        assertNull(playing(tv));

        tv.chanList.performItemClick(null, 0, 0);
        Dialog again = ShadowDialog.getLatestDialog();
        // The dialog is not reused: the second click builds a new PinDialog.
        assertNotSame(pin, again);
        ((EditText) again.findViewById(R.id.pin_edit)).setText("1234");
        again.findViewById(R.id.pin_ok).performClick();
        assertEquals(TestUtil.stubs().base() + "stalker_portal/stream/4001.ts", playing(tv).toString());

        tv.chanList.performItemClick(null, 1, 1); // 4002, no PIN asked; plays through create_link
        // No new dialog appears once the PIN has been accepted for this category.
        assertSame(again, ShadowDialog.getLatestDialog());
        // This URL comes back from a create_link request, so the test has to wait for it, unlike
        // 4001's direct stream URL.
        TestUtil.waitUntil("4002", () -> playing(tv).toString().contains("/stream/4002.ts?token="));

        // Reopening the category drops the earlier acceptance, so the first channel asks for the
        // PIN again.
        openCategory(tv, 4, 2);
        tv.chanList.performItemClick(null, 0, 0);
        assertTrue(ShadowDialog.getLatestDialog() != again && ShadowDialog.getLatestDialog().isShowing());

        // the grid style asks for it too, and writes it to no log
        ChannelsNewActivity grid = grid();
        loaded(grid);
        grid.catsList.performItemClick(null, 4, 4);
        TestUtil.waitUntil("For Adults", () -> grid.downloads.isEmpty() && grid.currentChannels.size() == 2);
        grid.chanList.performItemClick(null, 0, 0);
        Dialog gridPin = ShadowDialog.getLatestDialog();
        assertTrue(gridPin instanceof PinDialog && gridPin.isShowing());
        // The log is cleared right before the PIN is typed, so the scan below covers only lines
        // written while the PIN is checked and the player starts.
        ShadowLog.clear();
        ((EditText) gridPin.findViewById(R.id.pin_edit)).setText("1234");
        gridPin.findViewById(R.id.pin_ok).performClick();
        // The grid screen does not play the channel itself; the accepted PIN starts
        // MainChannelsPlayer.
        assertEquals(MainChannelsPlayer.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
        for (ShadowLog.LogItem line : ShadowLog.getLogs()) {
            assertFalse(line.msg, line.msg.contains("1234"));
        }
    }

    @Test
    public void menuOpensTheProgrammeListOfAnArchiveChannel() {
        activate("00:1A:79:00:00:01");
        final ChannelsNewActivity2 tv = TestUtil.start(ChannelsNewActivity2.class,
                new Intent(app, ChannelsNewActivity2.class).putExtra("lastPlay", ""));
        loaded(tv);

        select(tv, 0); // 1001 News 24, 72 h archive
        pressMenuTwice(tv);
        final EpgListingsActivity epg = next(tv, EpgListingsActivity.class);
        // The title shows the archive length the portal reports for channel 1001, which is 72
        // hours.
        assertEquals("Programmes (archive 72 h)", ((TextView) epg.findViewById(R.id.epg_title)).getText().toString());
        ListView list = epg.findViewById(R.id.epg_list);
        TestUtil.waitUntil("the programmes", () -> list.getAdapter().getCount() > 0);
        List<String> programmes = rows(list);
        assertEquals(programmes.toString(), 10, programmes.size());
        // Each row is a date and time, then " - ", then one of the portal's fixed programme
        // titles.
        assertTrue(programmes.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d - (Morning Headlines|Market Watch|World in Brief|Newsroom|Evening Bulletin)"));

        select(tv, 2); // 1003 City News, no archive
        pressMenuTwice(tv);
        // A channel without an archive gets a toast and starts no listing screen.
        assertEquals("No Data Available...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tv).getNextStartedActivity());

        // the grid style's touch twin of the menu key, on a touch screen: nothing before a row is
        // selected
        new Instrumentation().setInTouchMode(true);
        // The grid screen is built with the instrumentation already in touch mode.
        ChannelsNewActivity grid = grid();
        loaded(grid);
        grid.upperText(null);
        assertNull(shadowOf(grid).getNextStartedActivity());
        // Calls the selection listener directly, as if row 0 (channel 1001) had been selected.
        grid.chanList.getOnItemSelectedListener().onItemSelected(grid.chanList, null, 0, 0);
        grid.upperText(null);
        // The started intent carries the selected channel's id in the extra "chid".
        assertEquals(1001, shadowOf(grid).getNextStartedActivity().getIntExtra("chid", 0));
    }

    private static void select(ChannelsNewActivity2 tv, int position) {
        // Focus and selection together set the row that the menu key acts on. The idle step lets
        // the list's selection callbacks run on the main looper.
        tv.chanList.requestFocus();
        tv.chanList.setSelection(position);
        TestUtil.idle(100);
    }

    private static void pressMenuTwice(ChannelsNewActivity2 tv) {
        for (int i = 0; i < 2; i++) {
            // Each press is sent as a down event followed by an up event.
            tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        }
        // 600 ms of looper time, in 50 ms steps, lets work posted by the key presses run before
        // the caller checks for a toast or a started screen.
        TestUtil.idle(600);
    }

    @Test
    public void flipperClickShowsTheImageFullScreen() {
        final Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        final View flipper = launcher.findViewById(R.id.img_viewflipper);
        // Waits for the click listener to be attached, since a click before that would start
        // nothing.
        TestUtil.waitUntil("the vendor's flipper images", flipper::hasOnClickListeners);
        flipper.performClick();
        FullViewFlipperActivity full = next(launcher, FullViewFlipperActivity.class);
        ImageView image = full.findViewById(R.id.full_view_image);
        // getCreatedFromResId reports which resource the drawable was inflated from; here it must
        // be flipper1.
        assertEquals(R.drawable.flipper1, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /** An installed app with a launcher activity, its label and its icon. */
    private void installLauncherApp(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel gives the label "App <package>" without needing a string resource.
        info.applicationInfo.nonLocalizedLabel = "App " + pkg;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        // A plain colour drawable gives the package an icon for its tile.
        pm.setApplicationIcon(pkg, new ColorDrawable(0xff00ff00));
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // Queries for launcher apps match only activities with a MAIN/LAUNCHER intent filter.
        // Without the filter, the package would be installed but not listed.
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** "package: label" of every tile of an apps grid. */
    private static List<String> tiles(GridView grid) {
        List<String> tiles = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            // The icon's content description holds the package name, so each entry reads as
            // "package: label".
            tiles.add(tile.findViewById(R.id.app_logo).getContentDescription() + ": "
                    + ((TextView) tile.findViewById(R.id.app_name)).getText());
        }
        return tiles;
    }

    @Test
    public void appsTileListsInstalledAppsAndLaunchesOne() {
        installLauncherApp("org.example.weather");
        // The app's own package is listed too, so it is given an icon as well.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new ColorDrawable(0));
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        launcher.findViewById(R.id.apps_layout).performClick();
        AppInstallListNewActivity apps = next(launcher, AppInstallListNewActivity.class);
        List<String> listed = tiles(apps.gridView);
        int weather = listed.indexOf("org.example.weather: App org.example.weather");
        assertTrue(listed.toString(), weather >= 0);
        assertTrue(listed.toString(), listed.toString().contains(app.getPackageName()));

        // Clicks the tile at the index found above, so the test does not depend on tile order.
        apps.gridView.performItemClick(null, weather, weather);
        Intent launched = shadowOf(apps).getNextStartedActivity();
        assertEquals(new ComponentName("org.example.weather", "org.example.weather.Main"), launched.getComponent());
    }

    @Test
    public void appListLeavesOutItsFixedPackages() {
        // All three packages get launcher activities; only the first one may appear in the list.
        for (String pkg : new String[]{"org.example.weather", "com.android.vending", "com.google.android.youtube"}) {
            installLauncherApp(pkg);
        }
        AppListActivity apps = Robolectric.buildActivity(AppListActivity.class).setup().get();
        List<String> listed = tiles(apps.gridView);
        assertTrue(listed.toString(), listed.contains("org.example.weather: App org.example.weather"));
        assertFalse(listed.toString(), listed.toString().contains("com.android.vending"));
        assertFalse(listed.toString(), listed.toString().contains("com.google.android.youtube"));
    }

    @Test
    public void bitmapStorageDownloadsOnceInThreeDays() {
        // the stand-in's posters are 12x18 PNGs, its logos 16x16
        String poster = TestUtil.stubs().base() + "stalker_portal/poster/7001.png";
        // The logo is 16 pixels wide, unlike the 12-pixel poster, so the width shows which
        // download last wrote the file.
        String logo = TestUtil.stubs().base() + "stalker_portal/logo/1001.png";
        // The stored file name is the key with its slash replaced by an underscore:
        // posters/7001.png becomes posters_7001.png.
        File file = new File(app.getFilesDir(), "posters_7001.png");

        try {
            BitmapStorage.storeBitmapFromUrl(app, "posters/7001.png", poster, null);
            // a file still being written decodes as a placeholder bitmap, so wait for the poster's size
            TestUtil.waitUntil("the poster file", () -> {
                Bitmap p = BitmapStorage.bitmapFromFile(app, "posters/7001.png");
                return p != null && p.getWidth() == 12;
            });
            assertEquals(18, BitmapStorage.bitmapFromFile(app, "posters/7001.png").getHeight());

            // younger than 3 days: kept, nothing queued
            BitmapStorage.storeBitmapFromUrl(app, "posters/7001.png", logo, null);
            // A file younger than 3 days skips the download, so the download thread's queue stays
            // empty.
            assertTrue(BitmapStorage.bdt.queue.isEmpty());
            // 4 days old: fetched again
            file.setLastModified(System.currentTimeMillis() - 4L * 24 * 3600 * 1000);
            // The same key now comes with the logo URL, so the file's width changes to 16 once it
            // has been fetched again.
            BitmapStorage.storeBitmapFromUrl(app, "posters/7001.png", logo, null);
            TestUtil.waitUntil("the logo file", () -> {
                Bitmap l = BitmapStorage.bitmapFromFile(app, "posters/7001.png");
                return l != null && l.getWidth() == 16;
            });
        } finally {
            // Stops the shared background downloader held in a static field, so it does not run on
            // into the next test.
            BitmapStorage.closeBdt();
        }
    }

    @Test
    public void categoryChecklistChecksAllButHiddenCategories() {
        Vector<String> cats = new Vector<String>(Arrays.asList("News", "Sports", "For Adults"));
        // The second vector lists hidden categories. These come out unchecked; every other
        // category comes out checked.
        CatCustomArrayAdapter adapter = new CatCustomArrayAdapter(app, cats, new Vector<String>(Arrays.asList("For Adults")));
        ListView parent = new ListView(app);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < cats.size(); i++) {
            CheckBox box = (CheckBox) adapter.getView(i, null, parent).findViewById(R.id.cat_checkbox);
            shown.add(box.getText() + (box.isChecked() ? " [x]" : " [ ]"));
        }
        assertEquals(Arrays.asList("News [x]", "Sports [x]", "For Adults [ ]"), shown);
    }

    @Test
    public void mobileHomeAdapterShowsTheFourTiles() {
        LauncherMobile mobile = Robolectric.buildActivity(LauncherMobile.class).setup().get();
        // LauncherHomeAdapter is an inner class, so it is created through the activity instance.
        LauncherMobile.LauncherHomeAdapter adapter = mobile.new LauncherHomeAdapter(mobile);
        String[] names = {"TV", "MOVIES", "TV SERIES", "SETTINGS"};
        int[] images = {R.drawable.tele1, R.drawable.vod2, R.drawable.vodnew, R.drawable.settings2};
        assertEquals(4, adapter.getCount());
        for (int i = 0; i < 4; i++) {
            View tile = adapter.getView(i, null, null);
            assertEquals(names[i], ((TextView) tile.findViewById(R.id.app_name)).getText().toString());
            ImageView image = tile.findViewById(R.id.app_image);
            // Each tile's image must come from the matching drawable resource, in the same order
            // as the names.
            assertEquals(images[i], shadowOf(image.getDrawable()).getCreatedFromResId());
        }
    }
}
