/*
 * Walks the launcher's main page with each kind of input. D-pad keys, A and Back, one stick push
 * and a touch on a sign each reach the expected page. Row 6, Quit, finishes the activity. Pages
 * are identified by the start of the view's content description, so each step checks where the
 * focus went.
 */
package com.fensaza.spongebob;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A1: keys, the stick and touches on the signs move through the launcher's pages. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void keysStickAndTouchNavigate() {
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        LauncherView v = Launcher.view(a);
        assertTrue(Launcher.text(a).startsWith("Welcome aboard"));

        // Three downs from row 0 land on row 3, Settings.
        for (int i = 0; i < 3; i++) Launcher.key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        Launcher.key(a, KeyEvent.KEYCODE_BUTTON_A);  // Settings
        assertTrue(Launcher.text(a).startsWith("Captain's settings"));
        Launcher.key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(Launcher.text(a).startsWith("Welcome aboard"));

        // Pushing the stick to 1 and back to 0 counts as a single step, moving from row 0 to row
        // 1, Import game.
        stick(v, 1f);                                // one push of the stick moves one row
        stick(v, 0f);
        Launcher.key(a, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(Launcher.text(a).startsWith("Import game"));
        Launcher.key(a, KeyEvent.KEYCODE_BUTTON_B);

        Launcher.key(a, KeyEvent.KEYCODE_DPAD_UP);   // wraps round to Quit, then up to About
        Launcher.key(a, KeyEvent.KEYCODE_DPAD_UP);
        Launcher.key(a, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(Launcher.text(a).startsWith("About this voyage"));
        Launcher.key(a, KeyEvent.KEYCODE_BUTTON_B);

        // A tap on the Saves sign (row 2 of 7), once the dive has settled.
        Launcher.settleDive(v);
        // The seven-row main page puts Saves on row 2. The tap needs the dive settled, or the sign
        // would not be at its resting place.
        Launcher.tapSign(v, 7, 2);
        assertTrue(Launcher.text(a).startsWith("Ship's locker"));
        Launcher.key(a, KeyEvent.KEYCODE_BACK);

        assertFalse(a.isFinishing());
        Launcher.choose(a, 6);                       // Quit
        assertTrue(a.isFinishing());

        // A page with one row more than MAX_ROWS, followed by an up press that wraps to the last
        // row. The test has no assert here, so it passes as long as nothing throws.
        String[] rows = new String[LauncherView.MAX_ROWS + 1];   // up from row 0 to a row past the swing slots
        Arrays.fill(rows, "Row");
        v.page("Many", "", "", rows);
        Launcher.key(a, KeyEvent.KEYCODE_DPAD_UP);
    }

    private static void stick(LauncherView v, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, y, 0);
        // The joystick source sends the event down the generic-motion path the stick handling
        // uses, and y is the vertical axis value.
        e.setSource(InputDevice.SOURCE_JOYSTICK);
        v.dispatchGenericMotionEvent(e);
    }
}
