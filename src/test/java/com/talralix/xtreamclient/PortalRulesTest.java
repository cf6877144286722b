/*
 * Checks, against the portal stub, the rules the channel screens build on. setUp resets all shared
 * state through ChannelsTest.resetAll, which hands back the stub. Tests open a screen with openTv,
 * touch adapter rows, keys or long-press dialogs, and count the portal's requests by a query
 * fragment through count(). Page numbers appear in requests one-based: a row's page index is
 * position / 14, and it is sent as p = index + 1.
 */
package com.talralix.xtreamclient;

import static com.talralix.xtreamclient.ChannelsTest.GRID;
import static com.talralix.xtreamclient.ChannelsTest.P2P;
import static com.talralix.xtreamclient.ChannelsTest.count;
import static com.talralix.xtreamclient.ChannelsTest.longPress;
import static com.talralix.xtreamclient.ChannelsTest.openTv;
import static com.talralix.xtreamclient.ChannelsTest.portalUrl;
import static com.talralix.xtreamclient.ChannelsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListAdapter;

import com.talralix.xtreamclient.Models.Category;
import com.talralix.xtreamclient.Models.Channel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Vector;

import stubserver.PortalStub;

/** The rules the channel jobs rest on: paging, de-duplicated page requests, re-login on 403, favourites, titles. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class PortalRulesTest {
    /**
     * Device MAC used by most tests; the stub keeps favourites per MAC.
     */
    static final String MAC = "00:1A:79:00:00:01";
    PortalStub portal;

    @Before
    public void setUp() {
        portal = ChannelsTest.resetAll();
    }

    @After
    public void tearDown() {
        TestUtil.endScreens();
    }

    @Test
    public void rowsAskForTheirPageOnceWhateverHowOften() throws Exception {
        final ChannelsNewActivity grid = (ChannelsNewActivity) openTv(GRID, portalUrl(), MAC, "", "");
        TestUtil.waitUntil("first pages", () -> grid.chanList.getAdapter() != null && grid.downloads.isEmpty());
        Category all = ChannelManager.getCategories().get(0);
        // loads without a category are one request, whatever their pages (the first load may
        // already be done when the screen is up, so this is asked of the items themselves)
        assertTrue(grid.new DownloadItem(null, 0, 1).equals(grid.new DownloadItem(null, 5, 6)));
        assertTrue(grid.new DownloadItem(all, 2, 3).equals(grid.new DownloadItem(all, 2, 3)));
        assertFalse(grid.new DownloadItem(all, 2, 3).equals(grid.new DownloadItem(all, 1, 2)));
        assertFalse(grid.new DownloadItem(all, 0, 1).equals(grid.new DownloadItem(null, 0, 1)));

        // row 20 is page 1 (position / 14, p=2), asked for by the rows on screen too: fetched once
        ListAdapter a = grid.chanList.getAdapter();
        a.getItem(20);
        TestUtil.waitUntil("page 2", () -> ChannelManager.getChannelList().size() == 28 && grid.downloads.isEmpty());
        assertEquals(1, count(portal, "genre=*&p=2&"));
        assertEquals("28", ((Channel) a.getItem(27)).channelNumber());
        // rows 28..31 are page 2: asked for three times, queued and fetched once as p=3 (the page may
        // arrive on its thread between the calls; the queue entry leaves only on the main thread)
        assertNull(a.getItem(28));
        a.getItem(31);
        a.getItem(30);
        assertEquals(1, grid.downloads.size());
        TestUtil.waitUntil("page 3", () -> ChannelManager.getChannelList().size() == 32 && grid.downloads.isEmpty());
        assertEquals(1, count(portal, "genre=*&p=3&"));
        assertEquals("32", ((Channel) a.getItem(31)).channelNumber());

        // preview style, a genre's own list: rows 14 and 15 are its page 1 (p=2), fetched once
        final ChannelsNewActivity2 preview = (ChannelsNewActivity2) openTv(P2P, portalUrl(), MAC, "", "");
        TestUtil.waitUntil("preview loaded", () -> preview.chanList.getAdapter() != null && preview.downloads.isEmpty());
        assertTrue(preview.new DownloadItem(null, 0, 1).equals(preview.new DownloadItem(null, 1, 2)));
        // Category row 3 is Sports (All, Favourites, News, Sports), which is categories index 2.
        preview.catsList.performItemClick(null, 3, 3);
        final Category sports = ChannelManager.getCategories().get(2);
        TestUtil.waitUntil("Sports page 1", () -> sports.getChannels().size() >= 14 && preview.downloads.isEmpty());
        ListAdapter b = preview.chanList.getAdapter();
        // The count is already 16 before the genre's second page loads. Rows 14 and 15 belong to
        // that page, requested as genre=2&p=2.
        assertEquals(16, b.getCount());
        b.getItem(15);
        b.getItem(14);
        b.getItem(15);
        TestUtil.waitUntil("Sports page 2", () -> sports.getChannels().size() == 16 && preview.downloads.isEmpty());
        assertEquals(1, count(portal, "genre=2&p=2&"));
        assertEquals("Sports News", ((Channel) b.getItem(15)).channelName());
    }

    @Test
    public void refusedTokenLogsInAgain() throws Exception {
        // A second MAC with a login and password, so the handshake is followed by do_auth.
        ChannelsNewActivity grid = (ChannelsNewActivity) openTv(GRID, portalUrl(), "00:1A:79:00:00:02", "alice", "secret42");
        TestUtil.waitUntil("loaded", () -> !ChannelManager.getCategories().isEmpty() && grid.downloads.isEmpty());
        grid.finish();

        // the portal forgets the token; the TV tile again: genres answer 403, the screen logs in again
        portal.revokeTokens();
        final ChannelsNewActivity again = (ChannelsNewActivity) ChannelsTest.tvTile(ChannelsTest.launcher, GRID);
        TestUtil.waitUntil("reloaded", () -> again.chanList.getAdapter() != null && again.downloads.isEmpty());
        assertEquals(2, portal.handshakes());
        assertEquals(2, count(portal, "action=do_auth&login=alice"));
        assertEquals(3, count(portal, "action=get_genres"));
        assertEquals("All|Favourites|News|Sports|For Adults|Kids|Music|", rows(again.catsList));
        // The re-login is silent: no error dialog is shown.
        assertNull(again.errorDialog);

        // the watchdog poll with a refused token opens a new session too
        portal.revokeTokens();
        // The watchdog poll also hits a refused token; it logs in again (handshakes rise to 3) and
        // then reports event 21 with the blocked message.
        ChannelsTest.launcher.new getWatchDogInfoTask().execute();
        TestUtil.waitUntil("event", () -> Constants.deviceEventId == 21);
        assertEquals("Your subscription is on hold", Launcher.blockedMessage);
        assertEquals(3, portal.handshakes());
    }

    @Test
    public void favouritesAreSentCommaJoinedAndEmptyWhenNoneLeft() throws Exception {
        final ChannelsNewActivity grid = (ChannelsNewActivity) openTv(GRID, portalUrl(), MAC, "", "");
        TestUtil.waitUntil("loaded", () -> grid.chanList.getAdapter() != null && grid.downloads.isEmpty());
        // Long-pressing rows 0, 6 and 1 adds 1001, 2001 and 1002, which the portal receives joined
        // in that order.
        for (int pos : new int[]{0, 6, 1}) {
            longPress(grid.chanList, pos, "Add Channel", DialogInterface.BUTTON_POSITIVE);
        }
        TestUtil.waitUntil("three sent", () -> "1001,2001,1002".equals(portal.lastSetFav()));
        assertEquals(Arrays.asList(1001, 2001, 1002), portal.favourites(MAC));

        grid.catsList.performItemClick(null, 1, 1);
        // The favourites row lists number and name in stored order.
        TestUtil.waitUntil("favourites row", () -> rows(grid.chanList).equals("1 News 24|7 Sport One|2 World Report|"));
        // Removal goes through BUTTON_NEGATIVE. After each removal the remaining ids are sent, and
        // the last one sends an empty string.
        longPress(grid.chanList, 1, "Remove Channel", DialogInterface.BUTTON_NEGATIVE);
        TestUtil.waitUntil("one removed", () -> rows(grid.chanList).equals("1 News 24|2 World Report|"));
        assertEquals("1001,1002", portal.lastSetFav());
        longPress(grid.chanList, 0, "Remove Channel", DialogInterface.BUTTON_NEGATIVE);
        TestUtil.waitUntil("two removed", () -> rows(grid.chanList).equals("2 World Report|"));
        longPress(grid.chanList, 0, "Remove Channel", DialogInterface.BUTTON_NEGATIVE);
        TestUtil.waitUntil("none left", () -> rows(grid.chanList).isEmpty());
        assertEquals("", portal.lastSetFav());
        assertTrue(portal.favourites(MAC).isEmpty());
    }

    @Test
    public void categoryTitlesFindTheirIndexAndAllFindsTheStarGenre() {
        Vector<Category> cats = new Vector<Category>(Arrays.asList(
                new Category("*", "all channels"), new Category("1", "News"), new Category("4", "For Adults")));
        // Indexes the categories with no activity passed.
        ChannelManager.updateCategories(cats, null);
        // The "*" genre is index 0 under "All" in any case and under its own title. Indices are
        // positions in cats, so For Adults is 2 even though the title list adds Favourites.
        for (String all : new String[]{"ALL", "All", "all", "ALL CHANNELS"}) {
            assertEquals(all, Integer.valueOf(0), ChannelManager.getCategoryIndexFromCategoryName.get(all));
        }
        assertEquals(Integer.valueOf(2), ChannelManager.getCategoryIndexFromCategoryName.get("FOR ADULTS"));
        assertEquals("*", ChannelManager.getNamedCategory("All").getId());
        assertEquals("1", ChannelManager.getNamedCategory("news").getId());
        assertNull(ChannelManager.getNamedCategory("Weather"));
        // Favourites is inserted as the second title, after the "*" genre's own name.
        assertEquals(Arrays.asList("all channels", "Favourites", "News", "For Adults"), ChannelManager.getCategoriesString());
    }
}
