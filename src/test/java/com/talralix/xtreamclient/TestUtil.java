package com.talralix.xtreamclient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Shared by the tests and the start command: stand-ins on loopback, waiting, screen text. */
public class TestUtil {
    /**
     * Static, so it outlives each test instance; endScreens empties it after every test.
     */
    private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    public static StubServer stubs() {
        try {
            return StubServer.ensureStarted();
        } catch (Exception e) {
            // Wrapped so that callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Starts a screen as the host does; endScreens ends it after the test. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        started.add(screen);
        return screen.get();
    }

    /** Leaves a screen that start brought up, as the user does: it is paused, stopped, destroyed. */
    public static void close(Activity screen) {
        for (ActivityController<?> c : started) {
            if (c.get() == screen) {
                // The loop returns right after removing, so the iterator is never advanced again;
                // going on would throw ConcurrentModificationException.
                started.remove(c);
                c.close();
                return;
            }
        }
    }

    /**
     * Ends the screens the test started, once none of them has a page download running: one that
     * ended later would show its dialog, or ask for its next page, in a later test.
     */
    public static void endScreens() {
        try {
            // After 20 s fail throws; finally still empties the list, leaving those screens
            // unclosed.
            waitUntil("the screens' downloads", () -> started.stream().allMatch(s -> downloads(s.get()).isEmpty()));
            for (ActivityController<?> screen : started) {
                screen.close();
            }
        } finally {
            // Cleared whatever happens, so the next test starts with no screens.
            started.clear();
        }
    }

    private static List<?> downloads(Activity screen) {
        if (screen instanceof ChannelsNewActivity) {
            return ((ChannelsNewActivity) screen).downloads;
        } else if (screen instanceof ChannelsNewActivity2) {
            return ((ChannelsNewActivity2) screen).downloads;
        } else if (screen instanceof MainChannelsPlayer) {
            return ((MainChannelsPlayer) screen).downloads;
        }
        return Collections.emptyList();
    }

    /** Lets the main looper run (50 ms steps of simulated time) while background threads work. */
    public static void idle(long ms) {
        // Rounded up to whole 50 ms steps: 120 runs three steps, and anything from 1 to 50 runs
        // one.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Real sleep between simulated steps gives background threads a chance to work.
            sleep(5);
        }
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Checked only after the condition fails, so a condition true at once returns even
            // past the deadline.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
    }

    public static String screenText(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // A hidden or gone view is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
