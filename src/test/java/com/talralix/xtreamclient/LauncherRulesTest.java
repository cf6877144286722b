/*
 * Checks the rules behind the launcher services without their network paths. WeatherTask's parsing
 * is driven by calling onPostExecute directly with a JSON answer. bytes2String must give the same
 * text in both launchers for each size. The forced update check is run once for an unlisted MAC
 * and once for a listed one against the VendorStub.
 */
package com.talralix.xtreamclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.VendorStub;

/** The rules the launcher services rest on: weather parsing, byte sizes, the update answer. */
@RunWith(RobolectricTestRunner.class)
public class LauncherRulesTest {

    VendorStub vendor;

    @Before
    public void setUp() {
        vendor = TestUtil.stubs().vendor;
        vendor.reset();
        // restrictDb is static on Launcher; clearing it keeps an earlier test's database out of
        // this one.
        Launcher.restrictDb = null;
    }

    /** What WeatherTask hands its listener for one answer (empty: the listener was not called). */
    static List<String> parse(String answer) {
        // Collects what the listener receives; an empty list means the answer never reached it.
        List<String> got = new ArrayList<>();
        WeatherTask task = new WeatherTask();
        task.setListener(new WeatherTask.WeatherTaskListener() {
            @Override
            public void onPreExecuteConcluded() {
            }

            @Override
            public void onPostExecuteConcluded(String weather) {
                got.add(weather);
            }
        });
        // Calling onPostExecute directly parses on the test thread with no request made.
        task.onPostExecute(answer);
        return got;
    }

    @Test
    public void weatherTaskParsing() throws Exception {
        // Of two weather entries, the later one is used: Rain, icon 10n; 293.4 K minus 273.15 is
        // 20.25, shown as 20°c; an icon with no matching image name gives iconNotFound.
        JSONObject o = new JSONObject(parse("{\"weather\":[{\"main\":\"Clouds\",\"icon\":\"03d\"},"
                + "{\"main\":\"Rain\",\"icon\":\"10n\"}],\"main\":{\"temp\":293.4}}").get(0));
        assertEquals("Rain", o.getString("weather"));
        assertEquals("10n", o.getString("image_code"));
        assertEquals("iconNotFound", o.getString("image_str"));
        assertEquals("20°c", o.getString("current_temp"));

        o = new JSONObject(parse("{\"weather\":[{\"main\":\"Snow\",\"icon\":\"13n\"}],\"main\":{\"temp\":263.15}}").get(0));
        // 263.15 K minus 273.15 is exactly -10, so below-zero values keep their sign.
        assertEquals("-10°c", o.getString("current_temp"));

        // An answer without a weather array is never handed to the listener.
        assertTrue(parse("{\"main\":{\"temp\":280.0},\"cod\":200}").isEmpty());
    }

    @Test
    public void bytes2StringUnits() {
        // 1536/1024 = 1.5 KB; 9200/1024 = 8.984, shown as 8.98 KB; 5<<20 is 5 MB, 3<<29 is 1.5 GB,
        // 2<<40 is 2 TB; counts below 1024 stay in bytes with a grouping comma.
        long[] sizes = {0, 1023, 1536, 9200, 5L << 20, 3L << 29, 2L << 40};
        String[] want = {"0 Byte(s)", "1,023 Byte(s)", "1.5 KB", "8.98 KB", "5 MB", "1.5 GB", "2 TB"};
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(want[i], Launcher.bytes2String(sizes[i]));
            assertEquals(want[i], LauncherMobile.bytes2String(sizes[i]));
        }
    }

    /** "[]" means no update; any other answer is read as {"file": url} and offered (per-device check). */
    @Test
    public void updateAnswerEmptyListMeansNone() {
        Launcher a = Robolectric.buildActivity(Launcher.class).setup().get();
        a.macId = "00:1A:79:00:00:42";   // not in update-devices.txt: "[]"
        // Running the handler directly starts one update check without waiting for its schedule.
        a.forceUpdateHandler.run();
        TestUtil.waitUntil("check", () -> vendor.requests().contains("GET /vendor/update?mac=00:1A:79:00:00:42"));
        // The idle gives the answer time to open a dialog; for "[]" none appears.
        TestUtil.idle(500);
        assertNull(a.alertDialog);

        a.macId = "00:1A:79:00:00:99";   // listed: the newest release's APK
        a.forceUpdateHandler.run();
        TestUtil.waitUntil("update dialog", () -> a.alertDialog != null && a.alertDialog.isShowing());
        // A listed MAC gets the APK address from the answer's file field.
        assertEquals(TestUtil.stubs().base() + "vendor/apk/xtreamclient-1.0.apk", a.updateApkUrl);
    }
}
