/*
 * Starts each home screen under Robolectric and checks what it shows at once: the date in its own
 * format, the first MAC from NetworkUtility as the device id, and, for Launcher, that each listed
 * tile is visible and clickable. For Launcher, the test also checks the first-start step, which
 * deletes the app's files and cache and stores "once"="good" in Preferences, and checks that a
 * later start keeps files.
 */
package com.talralix.xtreamclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The two home screens open with their clock, device id and tiles. */
@RunWith(RobolectricTestRunner.class)
public class LauncherHomeTest {

    @Before
    public void setUp() {
        // Starts the stub servers before any screen asks them for data.
        TestUtil.stubs();
    }

    @Test
    public void launcherShowsClockDeviceIdAndTilesAndClearsDataOnFirstRun() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File stale = new File(app.getFilesDir(), "stale.txt");
        File cached = new File(app.getCacheDir(), "cached.txt");
        // createNewFile returning true shows the files were made here, so their absence later is
        // the launcher's doing.
        assertTrue(stale.createNewFile());
        assertTrue(cached.createNewFile());

        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();

        assertFalse(stale.exists());
        assertFalse(cached.exists());
        // The first start leaves this marker in the Preferences file.
        assertEquals("good", launcher.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getString("once", ""));
        assertEquals(new SimpleDateFormat("EEE, MMM dd yyyy").format(new Date()), text(launcher, R.id.date));
        assertEquals(NetworkUtility.getMacAddresses(launcher)[0], text(launcher, R.id.dev_id));
        assertFalse(text(launcher, R.id.dev_id).isEmpty());
        for (int tile : new int[]{R.id.tv_layout, R.id.movie_layout, R.id.vodstu_layout, R.id.netflix_layout,
                R.id.aptoidetv_layout, R.id.files_layout, R.id.apps_layout, R.id.sett_layout,
                R.id.google_play, R.id.you_tube, R.id.kodi_xmbc, R.id.video_prime}) {
            View view = launcher.findViewById(tile);
            assertEquals(View.VISIBLE, view.getVisibility());
            assertTrue(view.hasOnClickListeners());
        }

        // the clock is refreshed every 20 s
        ((TextView) launcher.findViewById(R.id.time)).setText("");
        // Idling 20 s of main-looper time runs the clock's next refresh; the cleared field then
        // holds two-digit hours and minutes plus one more word.
        TestUtil.idle(20000);
        assertTrue(text(launcher, R.id.time).matches("\\d\\d:\\d\\d \\S+"));

        // a second start keeps the app's files
        assertTrue(stale.createNewFile());
        // A second start in the same test, with the marker set, leaves stale.txt in place.
        Robolectric.buildActivity(Launcher.class).setup();
        assertTrue(stale.exists());
    }

    @Test
    public void launcherMobileShowsClockAndDeviceId() {
        LauncherMobile home = Robolectric.buildActivity(LauncherMobile.class).setup().get();

        // The mobile launcher writes the full weekday and month name, and, per the regex, a time
        // with no trailing word.
        assertEquals(new SimpleDateFormat("EEEE, d MMMM yyyy").format(new Date()), text(home, R.id.date));
        assertTrue(text(home, R.id.time).matches("\\d\\d:\\d\\d"));
        assertEquals(NetworkUtility.getMacAddresses(home)[0], text(home, R.id.dev_id));
        assertNotEquals("", text(home, R.id.dev_id));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
