/*
 * Opens the touch test from the launcher's tools with a second display present. Down and up events
 * go straight to the top activity and to the bottom Presentation, plus one down event marked as
 * from display 1 sent to the top. The text drawn on the bottom canvas must show the counts each
 * window got, and the diagnostics log file must record the session and the forwarded touch.
 */
package com.fensaza.spongebob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Presentation;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

/** C1: the touch test's canvases on both screens count the touches each window gets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameScreenTest.Tagged.class)
public class TouchTestTest {

    /**
     * A single-pointer event at (40, 40) with zero times and no meta state.
     */
    private static MotionEvent touch(int action) {
        return MotionEvent.obtain(0, 0, action, 40, 40, 0);
    }

    @Test
    public void bothScreensCountTheirTouches() throws Exception {
        ShadowDisplayManager.addDisplay("w1080dp-h1240dp-mdpi");
        SetupActivity launcher = Robolectric.buildActivity(SetupActivity.class).setup().get();
        Launcher.choose(launcher, 4);
        Launcher.choose(launcher, 1);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(TouchTestActivity.class.getName(), started.getComponent().getClassName());

        // The activity is built from the started intent, so it gets the extras the launcher set.
        TouchTestActivity a = Robolectric.buildActivity(TouchTestActivity.class, started).setup().get();
        Presentation bottom = (Presentation) ShadowDialog.getLatestDialog();
        assertEquals(1, bottom.getDisplay().getDisplayId());
        TouchTestView canvas = (TouchTestView) ((ViewGroup) bottom.findViewById(android.R.id.content)).getChildAt(0);

        a.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        bottom.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        bottom.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        MotionEvent fromBottom = touch(MotionEvent.ACTION_DOWN);
        fromBottom.setDisplayId(1);
        // Only downs count as touches. The top gets two of them, and the one marked as from
        // display 1 is counted as forwarded; the bottom's own down-up pair counts as one.
        a.dispatchTouchEvent(fromBottom);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        String shown = String.join("\n", Launcher.drawn(canvas));
        assertTrue(shown, shown.contains("Touches that reached the bottom window:   1"));
        assertTrue(shown, shown.contains("Touches that reached the top (game) window: 2"));
        assertTrue(shown, shown.contains("... of those forwarded to the bottom:  1"));

        // Another second of looper time passes before the log is read, so delayed writes have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String log = new String(Files.readAllBytes(
                new File(a.getExternalFilesDir(null), TouchDiag.LOG_FILE).toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("touch session (touch test)") && log.contains("<- panel"));
    }
}
