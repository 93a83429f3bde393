/*
 * Checks that with a second display attached, the launcher puts its dial view on display 1 in a
 * Presentation. A press on the first dial's label then changes the widescreen setting, plays the
 * creak sound and updates both screens. Touch coordinates are worked out from the view's
 * design-space constants, the same way Launcher.tapSign does for the top screen.
 */
package com.fensaza.spongebob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Presentation;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

/** A6: the launcher's bottom screen shows on display 1, and its dials turn the settings. */
@RunWith(RobolectricTestRunner.class)
public class BottomScreenTest {

    @Test
    public void aDialPressTurnsItsSetting() throws Exception {
        // Adding a display gives it id 1, and the launcher shows its Presentation there during
        // setup.
        ShadowDisplayManager.addDisplay("w1080dp-h1240dp-mdpi");
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        Presentation shown = (Presentation) ShadowDialog.getLatestDialog();
        assertEquals(1, shown.getDisplay().getDisplayId());
        LauncherView dials = (LauncherView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        List<String> drawn = Launcher.drawn(dials);
        assertTrue(drawn.toString(), drawn.contains("Widescreen") && drawn.contains("Fill"));

        // The dials only turn while the Settings page (row 3) is up.
        Launcher.choose(a, 3);                       // the Settings page is up
        // The view scales the BOTTOM_W by H design space by the smaller of its two ratios and
        // centres it. A point in design units maps to design times s plus half the leftover width
        // or height.
        float s = Math.min(dials.getWidth() / LauncherView.BOTTOM_W, dials.getHeight() / LauncherView.H);
        float x = LauncherView.dialX(0) * s + (dials.getWidth() - LauncherView.BOTTOM_W * s) / 2;
        // The press lands on the words of the dial's label pill, below its brass rim.
        float y = (LauncherView.dialY(0) + LauncherView.DIAL_R + 50) * s + (dials.getHeight() - LauncherView.H * s) / 2;
        // Both fields are private, so reflection reaches the activity's LauncherSound and its
        // SoundPool to check which sound file was played.
        Field sound = SetupActivity.class.getDeclaredField("sound"), pool = LauncherSound.class.getDeclaredField("pool");
        sound.setAccessible(true);
        pool.setAccessible(true);
        SoundPool sounds = (SoundPool) pool.get(sound.get(a));
        // Sounds played while the activity started are cleared, so the check below sees only the
        // press.
        shadowOf(sounds).clearPlayed();
        dials.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 60 ms after the down at the same point, so the view sees a tap, not a
        // drag.
        dials.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the work the tap posted to the main looper before the asserts read its results.
        shadowOf(Looper.getMainLooper()).idle();

        // One press moves widescreen from its default 0 to 1, which the page and the dial both
        // show as "Side panels".
        assertEquals(1, a.getSharedPreferences("settings", 0).getInt("widescreen", 0));
        assertTrue(shadowOf(sounds).wasPathPlayed(new File(a.getCacheDir(), "launcher-creak.wav").getPath()));
        assertTrue(Launcher.text(a).contains("Widescreen: Side panels"));
        assertTrue(Launcher.drawn(dials).contains("Side panels"));
    }
}
