/*
 * Drives the grid, favourites and preview TV screens end to end under Robolectric against the
 * portal stub on loopback. Each test saves the portal URL and a TV style through the launcher's
 * Settings screen, opens the channel screen from the TV tile and taps a channel. It then feeds key
 * events and player callbacks into the screen. Playback is read from VideoView's private mUri
 * field, which tests set to null so that a later non-empty value proves a replay. Waits run
 * through TestUtil.idle and advance, which idles the main looper.
 */
package com.talralix.xtreamclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.talralix.xtreamclient.Models.Category;
import com.talralix.xtreamclient.Models.Channel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Vector;

import stubserver.PortalStub;

/**
 * Grid style -> MainChannelsPlayer, favourites -> FavoriteChannelsActivity, preview
 * style: from the launcher's TV tile, after a portal server is saved in Settings, against the
 * portal stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Shared portal stub from TestUtil.stubs(); reset before every test, and read back for created
     * links and favourites.
     */
    PortalStub portal;
    /**
     * Root URL of the portal stub; stream() and openChannels() build every expected address from
     * it.
     */
    String base;

    /**
     * The state cleared here is static, so it outlives a test; left in place, one test's
     * categories, channels or favourites would change the counts the next test asserts.
     */
    @Before
    public void setUp() {
        portal = TestUtil.stubs().portal;
        base = TestUtil.stubs().base();
        portal.reset();
        // Starts each test with no active server and the live list type; openChannels then saves
        // the portal through Settings.
        StalkerThread.setActiveServer(null);
        Launcher.channelListType = "live";
        Constants.stalkerProtocolStatus = 0;
        ChannelManager.categories.clear();
        ChannelManager.channelList.clear();
        ChannelManager.favoriteChannels.clear();
        ChannelManager.getCategoryIndexFromCategoryName.clear();
        Category.clear();
        Channel.clear();
        ChannelsNewActivity.fav = null;
        ChannelsNewActivity2.fav = null;
    }

    @After
    public void tearDown() {
        TestUtil.endScreens();
    }

    /**
     * One grid-style session: tapping row 0 plays 1001, up and down zap, OK opens the channel list
     * dialog, left and right switch its category, and an error schedules a replay.
     */
    @Test
    public void gridStylePlaysTappedChannelZapsListsCategoriesTmpLinksAndReplaysOnError() {
        // Pins the portal's clock so the 10:00 slot is the current programme in the EPG
        // assertions.
        fixClock();
        ChannelsNewActivity grid = openChannels("gridstyle", ChannelsNewActivity.class);
        MainChannelsPlayer player = tap(grid, grid.chanList, 0, MainChannelsPlayer.class);

        // the tapped channel's URL reaches the player, with its info panel and short EPG
        assertEquals(stream(1001), uri(player.videoView));
        assertTrue(player.videoView.isPlaying());
        assertEquals("News 24", text(player, R.id.channel_full_name));
        // The short EPG is filled in after playback starts, so the test waits for it before
        // reading it.
        TestUtil.waitUntil("the short EPG", () -> !text(player, R.id.channel_full_epg).isEmpty());
        // Each EPG line is the slot's start time, " - ", the title and a newline.
        assertTrue(text(player, R.id.channel_full_epg).startsWith("2026-03-02 10:00:00 - Morning Headlines\n"));
        assertEquals("Morning Headlines", text(player, R.id.channel_full_program));

        // up / down zap through the list; 1003 plays the link create_link handed out
        key(player, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(stream(1002), uri(player.videoView));
        key(player, KeyEvent.KEYCODE_DPAD_UP);
        // Channel 1003 is not played from its plain stream URL; the player asks create_link and
        // plays the tokened link, which arrives later, hence the wait.
        TestUtil.waitUntil("the temporary link", () -> uri(player.videoView).contains("/1003.ts?token="));
        // The link playing must be the last one the portal handed out.
        assertEquals(last(portal.createdLinks()), uri(player.videoView));
        assertEquals("City News", text(player, R.id.channel_full_name));
        key(player, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(stream(1002), uri(player.videoView));

        // OK opens the channel list; right / left switch its category
        key(player, KeyEvent.KEYCODE_ENTER);
        assertTrue(player.channelListDialog.isShowing());
        assertEquals(32, player.chanList.getAdapter().getCount());
        dialogKey(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        TestUtil.waitUntil("News in the list", () -> player.currentChannels.size() == 6);
        assertEquals("News", player.categoryListNameIs.getText().toString());
        assertEquals(6, player.chanList.getAdapter().getCount());
        assertEquals("News 24", player.currentChannels.get(0).channelName());
        dialogKey(player, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("All", player.categoryListNameIs.getText().toString());
        assertEquals(32, player.chanList.getAdapter().getCount());

        // a player error replays the channel 4 s later
        ReflectionHelpers.setField(player.videoView, "mUri", null);
        shadowOf(player.videoView).getOnErrorListener().onError(null, 1, 0);
        // Still empty at 3.5 s but back to 1002's stream at 4.5 s, which brackets a replay delay
        // of about 4 s.
        TestUtil.idle(3500);
        assertNull(ReflectionHelpers.getField(player.videoView, "mUri"));
        TestUtil.idle(1000);
        assertEquals(stream(1002), uri(player.videoView));
    }

    /**
     * Favourites flow: the favourites row of the grid opens FavoriteChannelsActivity, whose
     * zapping stays within the favourites in their stored order.
     */
    @Test
    public void favouritesRowPlaysFavouriteAndZapsWithinFavourites() {
        fixClock();
        ChannelsNewActivity grid = openChannels("gridstyle", ChannelsNewActivity.class);
        // Stores the favourites on the portal in the order 2001, 1002, 3001; row 1 of the category
        // list is then the favourites row with these three channels.
        assertTrue(StalkerProtocol.sendFavChannels(StalkerThread.getMac(), StalkerThread.getHost(),
                StalkerThread.getAuth(), "2001,1002,3001"));
        grid.catsList.performItemClick(null, 1, 1);
        TestUtil.waitUntil("the favourites", () -> grid.chanList.getAdapter() != null
                && grid.chanList.getAdapter().getCount() == 3);

        // Row 1 of the favourites is 1002. UP goes to 3001, and a second UP stays there, since
        // 3001 is the last favourite. Two DOWN presses then go back through 1002 to 2001.
        FavoriteChannelsActivity fav = tap(grid, grid.chanList, 1, FavoriteChannelsActivity.class);
        assertEquals(stream(1002), uri(fav.videoView));
        key(fav, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(stream(3001), uri(fav.videoView));
        key(fav, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(stream(3001), uri(fav.videoView));
        key(fav, KeyEvent.KEYCODE_DPAD_DOWN);
        key(fav, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(stream(2001), uri(fav.videoView));
        assertEquals("Sport One", text(fav, R.id.channel_full_name));

        // OK lists the favourites; the one under the cursor shows its guide in the list only
        TestUtil.waitUntil("Sport One's guide", () -> text(fav, R.id.channel_full_epg).contains(" - Pre-Game Show\n"));
        String guide = text(fav, R.id.channel_full_epg);
        key(fav, KeyEvent.KEYCODE_ENTER);
        // Moving the list cursor to row 1 (World Report) fills only selectedChannelEpgTV; the
        // programme name and EPG panel keep Sport One's.
        fav.chanList.getOnItemSelectedListener().onItemSelected(fav.chanList, null, 1, 1);
        TestUtil.waitUntil("World Report's guide", () -> fav.selectedChannelEpgTV.getText().toString().contains("Global Affairs"));
        assertEquals("Pre-Game Show", text(fav, R.id.channel_full_program));
        assertEquals(guide, text(fav, R.id.channel_full_epg));

        // buffering, then the screen is left before the replay is due: nothing plays
        android.media.MediaPlayer mp = new android.media.MediaPlayer();
        shadowOf(fav.videoView).getOnPreparedListener().onPrepared(mp);
        ReflectionHelpers.setField(fav.videoView, "mUri", null);
        shadowOf(mp).invokeInfoListener(701, 0);
        TestUtil.close(fav);
        advance(11000);
        assertEquals("", uri(fav.videoView));
    }

    /**
     * Preview style: the first tap plays in the window, a second tap on the same row goes full
     * screen, and BACK only leaves full screen.
     */
    @Test
    public void previewStylePlaysInWindowGoesFullScreenShowsEpgAndBackLeavesFullScreen() {
        fixClock();
        ChannelsNewActivity2 preview = openChannels("p2pstyle", ChannelsNewActivity2.class);

        tapItem(preview.chanList, 0);
        assertEquals(stream(1001), uri(preview.videoView));
        assertFalse(preview.isFullscreen);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.app_bottom_layout).getVisibility());
        TestUtil.waitUntil("the short EPG", () -> preview.epgAdapter.getCount() > 0);
        // The preview's EPG rows carry the time and title but no date.
        assertEquals("10:00:00 - Morning Headlines", preview.epgAdapter.getItem(0));
        assertEquals("Morning Headlines", text(preview, R.id.channel_full_program));

        tapItem(preview.chanList, 0);
        assertTrue(preview.isFullscreen);
        // Full screen stretches the VideoView to MATCH_PARENT and hides the bottom bar.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, preview.videoView.getLayoutParams().width);
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.app_bottom_layout).getVisibility());
        key(preview, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(stream(1002), uri(preview.videoView));

        // BACK in full screen returns to the windowed view without finishing the activity.
        key(preview, KeyEvent.KEYCODE_BACK);
        assertFalse(preview.isFullscreen);
        assertFalse(preview.isFinishing());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.app_bottom_layout).getVisibility());

        // a page of All still on its way when News is opened stays out of News's channels
        preview.downloadMovieList(ChannelManager.getCategories().get(0), 1, 2);
        preview.catsList.performItemClick(null, 2, 2);
        TestUtil.waitUntil("News", () -> preview.downloads.isEmpty());
        assertEquals(6, preview.currentChannels.size());

        // an error, then the screen is left before its replay is due: nothing plays
        ReflectionHelpers.setField(preview.videoView, "mUri", null);
        shadowOf(preview.videoView).getOnErrorListener().onError(null, 1, 0);
        TestUtil.close(preview);
        TestUtil.idle(4500);
        assertEquals("", uri(preview.videoView));
    }

    /**
     * Paging while zapping: the loaded page ends at row 13, and zapping past it loads the next
     * page; zapping in News stays within News.
     */
    @Test
    public void zappingLoadsTheNextPageAtTheEndOfTheLoadedOneAndStaysInTheTappedCategory() {
        ChannelsNewActivity grid = openChannels("gridstyle", ChannelsNewActivity.class);
        // Row 12 of All is 2007. Only the first page of 14 channels (rows 0 to 13) is loaded.
        MainChannelsPlayer player = tap(grid, grid.chanList, 12, MainChannelsPlayer.class);
        assertEquals(stream(2007), uri(player.videoView));
        assertEquals(14, player.currentChannels.size());
        // UP reaches 2008, the last loaded row, which starts loading page 2 and brings the list to
        // 28. The next UP can then reach 2009 at row 14.
        key(player, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(stream(2008), uri(player.videoView));
        TestUtil.waitUntil("page 2", () -> player.currentChannels.size() == 28 && !player.gettingMovieList);
        key(player, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(stream(2009), uri(player.videoView));
        assertEquals("Rugby Zone", text(player, R.id.channel_full_name));
        player.finish();

        // row 2 of the category list is News (row 1 is the favourites): its last channel stays
        // the last one, and down zaps within News. A page of All still on its way stays out.
        grid.downloadMovieList(ChannelManager.getCategories().get(0), 2, 3);
        grid.catsList.performItemClick(null, 2, 2);
        TestUtil.waitUntil("News", () -> grid.downloads.isEmpty());
        assertEquals(6, grid.currentChannels.size());
        MainChannelsPlayer news = tap(grid, grid.chanList, 5, MainChannelsPlayer.class);
        assertEquals(stream(1006), uri(news.videoView));
        // UP on News's last channel (1006) stays there. It neither wraps nor moves into All.
        key(news, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(stream(1006), uri(news.videoView));
        key(news, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(stream(1005), uri(news.videoView));
        assertEquals("Weather Now", text(news, R.id.channel_full_name));
    }

    /**
     * Category keys in the list dialog: left and right step through the categories, pass over the
     * adult one and wrap at both ends.
     */
    @Test
    public void channelListCategoryKeysSkipTheAdultCategoryAndWrapAround() {
        ChannelsNewActivity grid = openChannels("gridstyle", ChannelsNewActivity.class);
        MainChannelsPlayer player = tap(grid, grid.chanList, 0, MainChannelsPlayer.class);
        // NUMPAD_ENTER opens the list just as ENTER does.
        key(player, KeyEvent.KEYCODE_NUMPAD_ENTER);
        assertTrue(player.channelListDialog.isShowing());
        // a page of All still on its way when the list moves to News stays out of News's list
        player.downloadMovieList(ChannelManager.getCategories().get(0), 1, 2);
        // Each step is key, expected title, row count and first channel. RIGHT from Sports lands
        // on Kids, passing For Adults. LEFT from All wraps to Music, and RIGHT from Music wraps to
        // All.
        String[][] steps = {{"R", "News", "6", "News 24"}, {"R", "Sports", "16", "Sport One"},
                {"R", "Kids", "5", "Cartoon Time"}, {"L", "Sports", "16", "Sport One"}, {"L", "News", "6", "News 24"},
                {"L", "All", "32", "News 24"}, {"L", "Music", "3", "Hits Music"}, {"R", "All", "32", "News 24"}};
        for (String[] step : steps) {
            dialogKey(player, step[0].equals("R") ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT);
            // Waits until the category's channels are in and no load is running before asserting.
            TestUtil.waitUntil(step[1], () -> !player.currentChannels.isEmpty() && !player.gettingMovieList);
            assertEquals(step[1], player.categoryListNameIs.getText().toString());
            assertEquals(Integer.parseInt(step[2]), player.chanList.getAdapter().getCount());
            assertEquals(step[3], player.currentChannels.get(0).channelName());
        }

        // closing the list on another category leaves zapping in the playing one (All)
        dialogKey(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        TestUtil.waitUntil("News", () -> player.currentChannels.size() == 6);
        player.channelListDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(player.channelListDialog.isShowing());
        key(player, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(stream(1002), uri(player.videoView));

        // a channel picked from another category's list makes zapping follow that category
        key(player, KeyEvent.KEYCODE_ENTER);
        dialogKey(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        dialogKey(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        TestUtil.waitUntil("Sports", () -> player.currentChannels.size() >= 14 && !player.gettingMovieList);
        TestUtil.idle(200);
        tapItem(player.chanList, 2);
        assertEquals(stream(2003), uri(player.videoView));
        key(player, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(stream(2004), uri(player.videoView));

        // a portal listing the adult category last: right from the one before it wraps to All
        Vector<Category> adultLast = new Vector<Category>(ChannelManager.getCategories());
        adultLast.add(adultLast.remove(3));
        ChannelManager.updateCategories(adultLast, player);
        key(player, KeyEvent.KEYCODE_ENTER);
        for (String title : new String[]{"Kids", "Music", "All"}) {
            dialogKey(player, KeyEvent.KEYCODE_DPAD_RIGHT);
            TestUtil.waitUntil(title, () -> !player.currentChannels.isEmpty() && !player.gettingMovieList);
            assertEquals(title, player.categoryListNameIs.getText().toString());
        }
    }

    /**
     * Replay rules: a stall replays after 20 s, a completion replays at once, and an error replays
     * once after 4 s even if a completion follows. A stall that ends, or a screen that is closed,
     * gives no replay.
     */
    @Test
    public void playerReplaysAfterAStallOrAnEndButNotAfterRecoveryOrTwiceAfterAnError() {
        ChannelsNewActivity grid = openChannels("gridstyle", ChannelsNewActivity.class);
        MainChannelsPlayer player = tap(grid, grid.chanList, 0, MainChannelsPlayer.class);
        android.media.MediaPlayer mp = new android.media.MediaPlayer();
        // The player gets mp through onPrepared; the buffering events below are then raised on mp.
        shadowOf(player.videoView).getOnPreparedListener().onPrepared(mp);

        // buffering that does not end: replay after 20 s
        ReflectionHelpers.setField(player.videoView, "mUri", null);
        shadowOf(mp).invokeInfoListener(701, 0);
        // Empty at 19.5 s and replayed by 20.5 s, which brackets a 20 s stall timeout.
        advance(19500);
        assertEquals("", uri(player.videoView));
        advance(1000);
        assertEquals(stream(1001), uri(player.videoView));

        // buffering that ends: no replay
        ReflectionHelpers.setField(player.videoView, "mUri", null);
        shadowOf(mp).invokeInfoListener(701, 0);
        advance(1000);
        shadowOf(mp).invokeInfoListener(702, 0);
        advance(21000);
        assertEquals("", uri(player.videoView));

        // the stream ends: replay at once
        shadowOf(player.videoView).getOnCompletionListener().onCompletion(mp);
        TestUtil.idle(300);
        assertEquals(stream(1001), uri(player.videoView));

        // an error, then its completion: one replay, after 4 s
        ReflectionHelpers.setField(player.videoView, "mUri", null);
        shadowOf(player.videoView).getOnErrorListener().onError(mp, 1, 0);
        shadowOf(player.videoView).getOnCompletionListener().onCompletion(mp);
        TestUtil.idle(1000);
        assertEquals("", uri(player.videoView));
        TestUtil.idle(3500);
        assertEquals(stream(1001), uri(player.videoView));

        // an error, then the player is left before its replay is due: nothing plays
        ReflectionHelpers.setField(player.videoView, "mUri", null);
        shadowOf(player.videoView).getOnErrorListener().onError(mp, 1, 0);
        TestUtil.close(player);
        TestUtil.idle(4500);
        assertEquals("", uri(player.videoView));
    }

    // ------------------------------------------------------------------ helpers

    /** 10:05 UTC: channel 1001's 30-minute slot 20 is "Morning Headlines" (epg.tsv). */
    private void fixClock() {
        // A fixed instant at 10:05 UTC falls in the slot that starts at 10:00, which the EPG
        // assertions expect.
        portal.setClock(Clock.fixed(Instant.parse("2026-03-02T10:05:00Z"), ZoneOffset.UTC));
    }

    /** Saves the stand-in portal and a TV style in Settings, then opens the launcher's TV tile. */
    private <T extends Activity> T openChannels(String style, Class<T> screen) {
        // setup() takes the launcher through create, start and resume, so its tiles can be
        // clicked.
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        launcher.findViewById(R.id.sett_layout).performClick();
        // The click only records an intent; start() checks its target class and builds that
        // activity from it.
        SettingActivity settings = start(launcher, SettingActivity.class);
        settings.portalEdit.setText(base + "stalker_portal/c/");
        ((RadioGroup) settings.findViewById(R.id.setting_tvstyle)).check(
                style.equals("gridstyle") ? R.id.setting_style_grid : R.id.setting_style_p2p);
        settings.findViewById(R.id.setting_save).performClick();
        settings.finish();

        launcher.findViewById(R.id.tv_layout).performClick();
        T channels = start(launcher, screen);
        // Done when one page (14 channels) is in and the adapter is set. gettingMovieList is read
        // by reflection because T is only known as an Activity.
        TestUtil.waitUntil("the first page of channels", () -> {
            AdapterView<?> grid = channels.findViewById(R.id.chan_list);
            return ChannelManager.getChannelList().size() >= 14 && grid.getAdapter() != null
                    && !ReflectionHelpers.<Boolean>getField(channels, "gettingMovieList");
        });
        return channels;
    }

    private static <T extends Activity> T start(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the recorded intent. If nothing was started it returns
        // null and getComponent throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return TestUtil.start(type, intent);
    }

    private static <T extends Activity> T tap(Activity from, AdapterView<?> list, int pos, Class<T> type) {
        tapItem(list, pos);
        return start(from, type);
    }

    private static void tapItem(AdapterView<?> list, int pos) {
        // getChildAt counts only rows on screen, hence the offset by the first visible position.
        // The row may be null, and performItemClick still reaches the item click listener.
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        TestUtil.idle(100);
    }

    private static void advance(long ms) {
        // Runs every main-looper task that falls due within ms, moving the looper's clock forward.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    private static void key(Activity activity, int code) {
        // Sends both down and up, so handlers that act on either action are reached.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        TestUtil.idle(100);
    }

    private static void dialogKey(MainChannelsPlayer player, int code) {
        // The list dialog has its own window, so its keys go to the dialog, not the activity.
        player.channelListDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        player.channelListDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        TestUtil.idle(100);
    }

    private String stream(int id) {
        return base + "stalker_portal/stream/" + id + ".ts";
    }

    private static String uri(VideoView view) {
        // mUri is VideoView's private field. A null value maps to "", so assertEquals("", ...)
        // means nothing is set to play.
        Uri uri = ReflectionHelpers.getField(view, "mUri");
        return uri == null ? "" : uri.toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String last(List<String> list) {
        // Returns null for an empty list, so an assertion against it fails rather than throwing.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
