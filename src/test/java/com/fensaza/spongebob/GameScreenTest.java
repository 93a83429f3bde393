/*
 * Tests SpongeActivity on a device with a second display. Two shadows stand in for native calls.
 * Env records the environment the activity would pass to the engine, and Tagged keeps the display
 * id a test sets on a MotionEvent. Helpers find the CompanionView on display 1, advance the clock
 * to let it poll and draw, and tap its targets by name.
 */
package com.fensaza.spongebob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.system.Os;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMotionEvent;

/** B1-B4: the game activity, its settings and the companion panel on display 1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GameScreenTest.Env.class, GameScreenTest.Tagged.class})
public class GameScreenTest {

    /** Robolectric drops setenv; this records what the game would get. */
    @Implements(Os.class)
    public static class Env {
        /**
         * Static and shared by every test, so bottomScreen clears it before each one.
         */
        static final Map<String, String> VARS = new HashMap<>();

        @Implementation
        protected static void setenv(String name, String value, boolean overwrite) {
            VARS.put(name, value);
        }

        @Implementation
        protected static void unsetenv(String name) {
            VARS.remove(name);
        }
    }

    /** Robolectric's events carry no display id; this keeps the one a test sets. */
    @Implements(MotionEvent.class)
    public static class Tagged extends ShadowMotionEvent {
        /**
         * Keyed by the event's native pointer; events with no id set report display 0.
         */
        static final Map<Long, Integer> DISPLAY = new HashMap<>();

        @Implementation
        protected static int nativeGetDisplayId(long ptr) {
            return DISPLAY.getOrDefault(ptr, 0);
        }

        @Implementation
        protected static void nativeSetDisplayId(long ptr, int id) {
            DISPLAY.put(ptr, id);
        }
    }

    @Before
    public void bottomScreen() {
        Env.VARS.clear();
        // Each test starts with display 1 present, so the activity opens its companion panel
        // there.
        ShadowDisplayManager.addDisplay("w1080dp-h1240dp-mdpi");
    }

    private static SpongeActivity start(Intent intent) {
        // setup runs the whole lifecycle through resume, so the environment is set and the panel
        // is shown on return.
        return Robolectric.buildActivity(SpongeActivity.class, intent).setup().get();
    }

    private static CompanionView panel() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no panel shown", d);
        // The panel is the latest dialog, and it must be a Presentation on display 1.
        assertEquals(1, ((android.app.Presentation) d).getDisplay().getDisplayId());
        return (CompanionView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** One poll of the panel and one frame drawn; returns what it drew. */
    private static List<String> frame(CompanionView v) {
        // Advancing the clock 100 ms lets the panel's timed poll run before a frame is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return Launcher.drawn(v);
    }

    private static void tap(CompanionView v, String target) {
        // hitCenterForTest returns null when the named target is not laid out on the panel.
        float[] at = v.hitCenterForTest(target);
        assertNotNull(target + " not on the panel", at);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        // A frame between down and up lets the panel poll and see the press while it is held; the
        // up follows 90 ms later.
        frame(v);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, at[0], at[1], 0));
    }

    @Test
    public void settingsReachTheEngineAsEnvironment() {
        // The activity maps each preference to a word: widescreen 2 to "stretch", cursor -1 to
        // "classic", pad cursor off to "0" and HD off to "off".
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putInt("widescreen", 2).putInt("cursor", -1).putBoolean("pad_cursor", false)
                .putBoolean("hd_bg", false).apply();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SpongeActivity.class)
                .putExtra(SpongeActivity.EXTRA_CRASH_TEST, true).putExtra(SpongeActivity.EXTRA_ASSET_VIEW, "models");
        SpongeActivity a = start(i);
        assertEquals("stretch", Env.VARS.get("SB_WIDESCREEN"));
        assertEquals("classic", Env.VARS.get("SB_CURSOR"));
        assertEquals("0", Env.VARS.get("SB_PAD_CURSOR"));
        assertEquals("off", Env.VARS.get("SB_HD"));
        assertEquals("1", Env.VARS.get("OMT_CRASHTEST"));
        assertEquals("models", Env.VARS.get("SB_ASSET_VIEW"));
        assertEquals(new File(a.getExternalFilesDir(null), "game").getPath(), Env.VARS.get("OMT_DATA"));

        // The second start has no extras. VARS keeps the first start's values, so null here shows
        // the second start left neither variable set.
        start(new Intent(RuntimeEnvironment.getApplication(), SpongeActivity.class));
        assertEquals(null, Env.VARS.get("OMT_CRASHTEST"));
        assertEquals(null, Env.VARS.get("SB_ASSET_VIEW"));
    }

    @Test
    public void panelShowsTheGameAndItsTapsReachIt() {
        // A null intent starts the activity with no extras.
        SpongeActivity a = start(null);
        CompanionView v = panel();
        assertTrue(frame(v).toString().contains("The Krusty Krab"));

        tap(v, "spatula");
        // The tap reaches the game side: Companion.snapshot reports the spatula as the selection.
        assertTrue(Companion.snapshot().contains("\"sel\":\"spatula\""));

        // This extra frame lets the panel catch up after the first tap before the next one.
        frame(v);
        tap(v, "mode:1");
        assertEquals(CompanionView.MODE_PAD, v.getMode());
        // The mode change is saved as bottom_mode in the "spongebob" preferences.
        assertEquals(1, a.getSharedPreferences("spongebob", 0).getInt("bottom_mode", 0));
    }

    @Test
    public void bottomTouchesOnTheGameWindowGoToThePanel() throws Exception {
        SpongeActivity a = start(null);
        frame(panel());
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0);
        // Tagged keeps this id, so the activity sees a touch from display 1.
        e.setDisplayId(1);
        assertTrue(a.dispatchTouchEvent(e));
        // Both diagnostic logs are read from external files: the touch log records the forward,
        // and the bottom-screen log names the display used.
        String log = new String(Files.readAllBytes(
                new File(a.getExternalFilesDir(null), TouchDiag.LOG_FILE).toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("forwarded-to-panel"));
        String displays = new String(Files.readAllBytes(
                new File(a.getExternalFilesDir(null), BottomScreen.LOG_FILE).toPath()), StandardCharsets.UTF_8);
        assertTrue(displays, displays.contains("bottom screen = display 1"));
    }

    @Test
    public void portMenuSavesAndAppliesToTheLivePanel() {
        SpongeActivity a = start(null);
        CompanionView v = panel();
        // Saving the five port values updates the live panel once the posted work has run, and it
        // switches to MODE_PAD. load returns the same five values.
        PortPrefs.save(a, 1, 2, 3, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CompanionView.MODE_PAD, v.getMode());
        assertArrayEquals(new int[] {1, 2, 3, 0, 1}, PortPrefs.load(a));
    }
}
