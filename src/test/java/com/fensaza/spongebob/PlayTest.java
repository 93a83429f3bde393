/*
 * Checks the Play page. Start game opens Import game until game/sb2.exe exists, and then launches
 * SpongeActivity without the crash-test flag. The save card shows the slot named by Save= in
 * settings.cfg, or else the newest save by modified time.
 */
package com.fensaza.spongebob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A3: Play starts the game when it is installed, and its card shows the last save. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    @Test
    public void startGameNeedsTheGameFiles() throws Exception {
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        Launcher.choose(a, 0);
        // Row 0 of the main page is Play, and row 0 of Play is Start game.
        Launcher.choose(a, 0);
        assertTrue(Launcher.text(a).startsWith("Import game"));

        File game = new File(a.getExternalFilesDir(null), "game");
        game.mkdirs();
        Files.write(new File(game, "sb2.exe").toPath(), new byte[] {'M', 'Z'});
        // Back returns to the main page, so the same two choices can be tried again now that the
        // executable exists.
        Launcher.key(a, android.view.KeyEvent.KEYCODE_BACK);
        Launcher.choose(a, 0);
        Launcher.choose(a, 0);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(SpongeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(!started.getBooleanExtra(SpongeActivity.EXTRA_CRASH_TEST, false));
    }

    @Test
    public void theCardShowsTheSaveThatSettingsNameElseTheNewest() throws Exception {
        // create alone is enough to get a context whose directories are used to write the saves
        // and config before a fresh activity is set up to read them.
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).create().get();
        File saved = new File(a.getExternalFilesDir(null), "game/saved");
        // The scene's low byte matches the chapter the card shows: 1 for slot0 and 2 for slot3.
        Launcher.save(saved, "slot0.sb2", "Newest", 1 + (2 << 8) + (5 << 16), 2_000_000_000_000L);
        // slot3 is older than slot0, so the card can only show it because settings.cfg names it
        // with Save=3.
        Launcher.save(saved, "slot3.sb2", "Named", 2 + (3 << 8) + (4 << 16), 1_000_000_000_000L);
        Files.write(new File(a.getFilesDir(), "settings.cfg").toPath(),
                "Volume=3\nSave=3\n".getBytes(StandardCharsets.UTF_8));
        a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        Launcher.choose(a, 0);
        List<String> card = Launcher.drawn(Launcher.view(a));
        assertTrue(card.toString(), card.contains("Chapter 2") && card.contains("The Rusty Anchor"));
        // The card also draws the save's thumbnail, and it is reported as a 320x240 bitmap.
        assertTrue(card.toString(), card.contains("bitmap 320x240"));

        // With the config gone, the card falls back to the newest save by modified time, slot0.
        new File(a.getFilesDir(), "settings.cfg").delete();
        a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        Launcher.choose(a, 0);
        card = Launcher.drawn(Launcher.view(a));
        assertTrue(card.toString(), card.contains("Chapter 1") && card.contains("The Krusty Krab"));
    }
}
