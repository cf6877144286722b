package com.talralix.xtreamclient;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): boots the entry activity named by -Dentry (Launcher by default,
 * or LauncherMobile) in Robolectric with the stand-in servers running, lets its start-up work
 * finish, prints the text on screen and writes target/<entry>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestUtil.stubs();
        String entry = System.getProperty("entry", "Launcher");
        Class<? extends Activity> type =
                Class.forName("com.talralix.xtreamclient." + entry).asSubclass(Activity.class);
        if (entry.equals("Launcher")) {
            // Must precede buildActivity, which inflates the layouts for these qualifiers.
            RuntimeEnvironment.setQualifiers("w1280dp-h720dp-land-mdpi"); // a TV screen
        }
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // 8 s of simulated time in 50 ms steps for start-up downloads to land before text and
        // picture are taken.
        TestUtil.idle(8000);
        View root = activity.getWindow().getDecorView();
        System.out.println("==== " + entry + " screen text ====");
        System.out.print(TestUtil.screenText(root));
        System.out.println("====");
        // A view never laid out measures 0, and createBitmap refuses a zero size, so each side is
        // at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target", entry + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}
