/*
 * Drives the Engine room page (row 4): Share log sends both log files through a chooser, Reset
 * settings clears both preference files but keeps saves, and Crash test starts the game with the
 * crash-test extra. The files and preferences are written first, so each action has something to
 * act on.
 */
package com.fensaza.spongebob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A7: Share log, Reset settings (saves kept) and Crash test. */
@RunWith(RobolectricTestRunner.class)
public class EngineRoomTest {

    @Test
    public void shareLogResetAndCrashTest() throws Exception {
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        File ext = a.getExternalFilesDir(null);
        Files.write(new File(ext, "omt-log.txt").toPath(), "engine started\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(ext, "touch-log.txt").toPath(), "touch: down\n".getBytes(StandardCharsets.UTF_8));
        // A save and the executable under game/ let the test show that Reset settings leaves game
        // data alone.
        File save = Launcher.save(new File(ext, "game/saved"), "slot0.sb2", "Kept", 1, 1_000_000_000_000L);
        Files.write(new File(ext, "game/sb2.exe").toPath(), new byte[] {'M', 'Z'});
        // One key in each preference file, "settings" and "spongebob", so the reset must clear
        // both.
        a.getSharedPreferences("settings", 0).edit().putInt("cursor", 2).apply();
        a.getSharedPreferences("spongebob", 0).edit().putInt("bottom_mode", 1).apply();

        Launcher.choose(a, 4);
        Launcher.choose(a, 0);                               // Share log
        // Share log starts a chooser that wraps an ACTION_SEND intent, and the EXTRA_TEXT of that
        // intent carries both log files' lines.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("engine started") && text.contains("touch: down"));

        Launcher.choose(a, 3);                               // Reset settings
        // The keys are gone rather than set to defaults, since contains checks for any value.
        assertFalse(a.getSharedPreferences("settings", 0).contains("cursor"));
        assertFalse(a.getSharedPreferences("spongebob", 0).contains("bottom_mode"));
        // The save file written above still exists after the reset.
        assertTrue(save.isFile());

        Launcher.choose(a, 4);                               // Crash test
        Intent game = shadowOf(a).getNextStartedActivity();
        assertEquals(SpongeActivity.class.getName(), game.getComponent().getClassName());
        // The flag is read with a false default, so it must be set explicitly to pass.
        assertTrue(game.getBooleanExtra(SpongeActivity.EXTRA_CRASH_TEST, false));
    }
}
