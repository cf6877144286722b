/*
 * Drives the two channel screens through the real launcher and settings screens against a
 * PortalStub, then checks what the stub logged and what the screens show. Each test starts from
 * resetAll, which resets the stub and the statics that the launcher and channel screens keep, so
 * no session, favourites or message carries over from one test to the next. openTv saves a portal,
 * MAC and login in the settings screen and picks a grid or point-to-point style. It then follows
 * the TV tile's intent into the screen that this style selects. The screens load over the network,
 * so checks wait through TestUtil.waitUntil and idle, and count ties each check to the URLs the
 * app sent.
 */
package com.talralix.xtreamclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioGroup;

import com.talralix.xtreamclient.Adapters.CustomeFavoriteAdapter;
import com.talralix.xtreamclient.Databases.ServerDatabase;
import com.talralix.xtreamclient.Models.Channel;
import com.talralix.xtreamclient.Models.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.Supplier;

import stubserver.PortalStub;

/** Channels, each from the launcher: login and categories, favourites, errors, watchdog events. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class ChannelsTest {
    /**
     * Style keys for the helpers: GRID checks setting_style_grid and expects ChannelsNewActivity;
     * any other value checks the point-to-point button and expects ChannelsNewActivity2.
     */
    static final String GRID = "gridstyle", P2P = "p2pstyle";
    /**
     * The launcher that openTv built last, kept static so tvTile can run on it again; resetAll
     * nulls it.
     */
    static Launcher launcher;
    /**
     * The shared portal from TestUtil.stubs(), reset before each test so its request log and
     * favourites start over.
     */
    PortalStub portal;

    @Before
    public void setUp() {
        portal = resetAll();
    }

    @After
    public void tearDown() {
        // Ends the screens this test started, so the next test finds only its own activities and
        // dialogs.
        TestUtil.endScreens();
    }

    /** The stand-in and the statics the launcher and channel screens keep between starts. */
    static PortalStub resetAll() {
        PortalStub portal = TestUtil.stubs().portal;
        portal.reset();
        // Setting the active server also clears the auth token, so the next screen must handshake
        // again.
        StalkerThread.setActiveServer(null);
        launcher = null;
        // These Constants fields are static and outlive activities; zeroing them lets
        // messageExtraPollsWatchdogEvents wait for deviceEventId to reach 17 from a known start.
        Constants.stalkerProtocolStatus = 0;
        Constants.deviceEventId = 0;
        Launcher.channelListType = "live";
        Launcher.setInfoMessage("");
        Launcher.setBlockedMessage("");
        // The favourite fields are static on both screens; nulling them keeps favourites from one
        // test out of the next.
        ChannelsNewActivity.fav = null;
        ChannelsNewActivity2.fav = null;
        return portal;
    }

    static String portalUrl() {
        // The stub server's base plus the portal path that settings stores; request checks below
        // match this server's log by substring.
        return TestUtil.stubs().base() + "stalker_portal/c/";
    }

    /** Launcher -> Settings tile (save the portal, pick the TV style) -> TV tile: the channel screen. */
    static Activity openTv(String style, String url, String mac, String user, String password) throws Exception {
        // setup() runs create, start and resume, so the launcher's start-up work has begun before
        // any tile is clicked.
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        launcher.findViewById(R.id.sett_layout).performClick();
        // The tile click only records an intent in the shadow, so the settings screen is built
        // from that intent here.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        ((EditText) settings.findViewById(R.id.setting_portal)).setText(url);
        ((EditText) settings.findViewById(R.id.setting_mac)).setText(mac);
        ((EditText) settings.findViewById(R.id.setting_username)).setText(user);
        ((EditText) settings.findViewById(R.id.setting_password)).setText(password);
        // The fields are saved first, and the style radio is checked afterwards; tvTile then
        // verifies the style through the screen the launcher opens.
        settings.findViewById(R.id.setting_save).performClick();
        ((RadioGroup) settings.findViewById(R.id.setting_tvstyle))
                .check(GRID.equals(style) ? R.id.setting_style_grid : R.id.setting_style_p2p);
        settings.finish();
        return tvTile(launcher, style);
    }

    static Activity tvTile(Launcher launcher, String style) throws Exception {
        launcher.findViewById(R.id.tv_layout).performClick();
        // The TV tile's intent names the screen class; asserting it against the style proves the
        // launcher routes GRID and P2P to different screens.
        Intent tv = shadowOf(launcher).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(tv.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(GRID.equals(style) ? ChannelsNewActivity.class : ChannelsNewActivity2.class, screen);
        // The screen is built from the launcher's own intent, so any extras the launcher set reach
        // it.
        return TestUtil.start(screen, tv);
    }

    /**
     * Counts logged requests that contain the fragment, one per request; for example, requests
     * with p=1, p=2 and p=3 give 1 for "&p=3&".
     */
    static int count(PortalStub portal, String part) {
        int n = 0;
        for (String r : portal.requests()) {
            n += r.contains(part) ? 1 : 0;
        }
        return n;
    }

    /**
     * Joins each adapter item's toString with a trailing '|', e.g. "All|Favourites|"; a list
     * without an adapter yields "".
     */
    static String rows(AdapterView<?> list) {
        ListAdapter a = (ListAdapter) list.getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            sb.append(a.getItem(i)).append('|');
        }
        return sb.toString();
    }

    /**
     * The latest dialog shown in the run; longPress reads it again after each step instead of
     * keeping a reference.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Long press on a grid row, then a button of the dialog it opens. */
    static void longPress(AdapterView<?> grid, int pos, String title, int button) {
        // Calls the long-click listener directly with a null view and the position as id, skipping
        // touch dispatch.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, pos, pos);
        // Idles 100 ms so the dialog opened by the listener is showing before its text is read.
        TestUtil.idle(100);
        assertTrue(TestUtil.screenText(dialog().getWindow().getDecorView()).contains(title));
        dialog().getButton(button).performClick();
        // The button may start a portal request; the idle lets its answer post back to the main
        // thread.
        TestUtil.idle(100);
    }

    static void clickRow(AdapterView<?> list, int pos) {
        // With a null view, performItemClick still runs the list's item-click listener for that
        // position.
        list.performItemClick(null, pos, pos);
    }

    @Test
    public void loginCategoriesAndPagedChannels() throws Exception {
        final ChannelsNewActivity screen = (ChannelsNewActivity) openTv(GRID, portalUrl(), "00:1A:79:00:00:04", "bob", "hunter2");
        // The adapter appears before the pages arrive; waiting for downloads to empty as well
        // means the first page requests have ended.
        TestUtil.waitUntil("first pages", () -> screen.chanList.getAdapter() != null && screen.downloads.isEmpty());

        // Exactly one do_auth request carries the login and password typed in settings.
        assertEquals(1, count(portal, "action=do_auth&login=bob&password=hunter2"));
        // All and Favourites come first, then the portal's genres in order.
        assertEquals("All|Favourites|News|Sports|For Adults|Kids|Music|", rows(screen.catsList));
        assertTrue(TestUtil.screenText(screen.catsList).startsWith("All\nFavourites\nNews\n"));
        // The grid reports all 32 channels before every page is loaded.
        assertEquals(32, screen.chanList.getAdapter().getCount());
        String grid = TestUtil.screenText(screen.chanList);
        assertTrue(grid, grid.startsWith("1  News 24\n2  World Report\n"));
        // the rows on screen ask for their pages; the last page waits for the scroll
        assertTrue(ChannelManager.getChannelList().size() < 32);
        assertEquals(0, count(portal, "&p=3&"));

        // Selecting index 31 brings the last row on screen, which asks for page 3.
        screen.chanList.setSelection(31);
        TestUtil.waitUntil("last page", () -> ChannelManager.getChannelList().size() == 32 && screen.downloads.isEmpty());
        // Idle so the new page's rows are bound before the screen text is read.
        TestUtil.idle(200);
        // Page 3 is requested exactly once, so the selection and idle do not fetch a loaded page
        // again.
        assertEquals(1, count(portal, "action=get_ordered_list&genre=*&p=3&"));
        assertTrue(TestUtil.screenText(screen.chanList).contains("32  Jazz Lounge"));
    }

    @Test
    public void favouritesAddListRemoveAndDuplicate() throws Exception {
        // The MAC whose favourites list on the portal the waits below read.
        String mac = "00:1A:79:00:00:01";
        final ChannelsNewActivity2 screen = (ChannelsNewActivity2) openTv(P2P, portalUrl(), mac, "", "");
        TestUtil.waitUntil("first page", () -> screen.chanList.getAdapter() != null && screen.downloads.isEmpty());

        // Row 0 is News 24, id 1001; OK on the Add dialog sends it, and the stub keeps each MAC's
        // favourites in order.
        longPress(screen.chanList, 0, "Add Channel", DialogInterface.BUTTON_POSITIVE);
        TestUtil.waitUntil("News 24 sent", () -> portal.favourites(mac).equals(Arrays.asList(1001)));
        longPress(screen.chanList, 1, "Add Channel", DialogInterface.BUTTON_POSITIVE);
        TestUtil.waitUntil("World Report sent", () -> portal.favourites(mac).equals(Arrays.asList(1001, 1002)));

        // Category row 1 is Favourites; choosing it swaps the grid's adapter to
        // CustomeFavoriteAdapter.
        clickRow(screen.catsList, 1);
        TestUtil.waitUntil("favourites row", () -> screen.chanList.getAdapter() instanceof CustomeFavoriteAdapter);
        assertEquals("1 News 24|2 World Report|", rows(screen.chanList));
        // a refresh leaves the list behind the shown grid alone while it fetches
        Vector<Channel> shown = screen.currentChannels;
        // Runs a refresh and blocks on get() until its background fetch returns; the vector the
        // grid showed must still hold both rows then.
        ChannelsNewActivity2.getAllFavChannelsTask refresh = screen.new getAllFavChannelsTask();
        refresh.execute();
        refresh.get();
        assertEquals(2, shown.size());
        // Idle so the refresh's result reaches the screen before the next long press.
        TestUtil.idle(100);

        // In the favourites view, the dialog's negative button removes; the wait needs both the
        // portal and the grid to drop News 24.
        longPress(screen.chanList, 0, "Remove Channel", DialogInterface.BUTTON_NEGATIVE);
        TestUtil.waitUntil("News 24 removed", () -> portal.favourites(mac).equals(Arrays.asList(1002))
                && rows(screen.chanList).equals("2 World Report|"));

        // Back in All, row 1 is World Report, which is still a favourite.
        clickRow(screen.catsList, 0);
        longPress(screen.chanList, 1, "Add Channel", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Channel Already Added.", ShadowToast.getTextOfLatestToast());
        // The last set_fav the stub saw is still the one after removal, so the duplicate add sent
        // no request.
        assertEquals("1002", portal.lastSetFav());
    }

    @Test
    public void expiredAccountAndUnreachablePortalCloseTheScreen() throws Exception {
        // The stub answers this MAC as expired, as the dialog text check shows.
        ChannelsNewActivity2 expired = (ChannelsNewActivity2) openTv(P2P, portalUrl(), "00:1A:79:00:00:03", "", "");
        okClosesScreen(expired, () -> expired.errorDialog, "Account Expired");

        int closed;
        // Port 0 binds a free port; closing the socket leaves a port with no listener, so the
        // connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        ChannelsNewActivity offline = (ChannelsNewActivity) openTv(GRID, "http://127.0.0.1:" + closed + "/stalker_portal/c/", "00:1A:79:00:00:01", "", "");
        okClosesScreen(offline, () -> offline.errorDialog, "properly connected to Internet");
    }

    /** The screen's own error dialog shows the text, and its OK closes the screen. */
    static void okClosesScreen(Activity screen, Supplier<AlertDialog> errorDialog, String text) {
        // The supplier reads the field again on each poll, because the screen assigns its error
        // dialog only when the failure arrives.
        TestUtil.waitUntil("error dialog", () -> errorDialog.get() != null && errorDialog.get().isShowing());
        String shown = TestUtil.screenText(errorDialog.get().getWindow().getDecorView());
        assertTrue(shown, shown.contains(text));
        errorDialog.get().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.idle(100);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void messageExtraPollsWatchdogEvents() {
        // Here the launcher takes its portal from the database rather than from settings, so the
        // server is stored and made active first.
        ServerDatabase.createInstance(RuntimeEnvironment.getApplication());
        Server server = new Server(portalUrl(), "00:1A:79:00:00:01", "", "");
        ServerDatabase.getInstance().addServer(server);
        ServerDatabase.getInstance().setActiveServer(server);

        Robolectric.buildActivity(Launcher.class, new Intent().putExtra("message", "hello")).setup();
        // Advancing the main looper 5 s lets delayed work queued at start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The stub's event carries id 17 and the info message asserted next.
        TestUtil.waitUntil("event", () -> Constants.deviceEventId == 17);
        assertEquals("Welcome to the portal stand-in", Launcher.infoMessage);
        assertEquals(1, count(portal, "type=watchdog&action=get_events"));
        // Another 60 s of looper time leads to a second get_events request, so polling repeats
        // rather than running once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        TestUtil.waitUntil("second poll", () -> count(portal, "type=watchdog&action=get_events") == 2);
    }
}
