/*
 * Tests Import game end to end. CdImage builds a disc image, Launcher picks it through the
 * document request, and the worker unpacks it into game/. A valid image must give byte-identical
 * files while keeping the user's saves and HD art. A file that is not a disc image must show
 * "Import failed" and leave the installed executable unchanged.
 */
package com.fensaza.spongebob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A2: Import game > Choose CD image > the picked image is unpacked into game/. */
@RunWith(RobolectricTestRunner.class)
public class ImportGameTest {

    @Test
    public void importsTheGameFromACdImage() throws Exception {
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("sb2.exe", "MZ the launcher".getBytes(StandardCharsets.US_ASCII));
        // 70000 bytes span three 32 KiB chunks. The last byte is set to 42 so that a missing or
        // zero-filled final chunk fails the comparison.
        files.put("sb2.omt", new byte[70000]);
        // A file one folder down checks that the cabinet's folder becomes a subdirectory of game/.
        files.put("Movies/intro.txt", "a subfolder file".getBytes(StandardCharsets.US_ASCII));
        files.get("sb2.omt")[69999] = 42;
        File iso = CdImage.write(new File(a.getCacheDir(), "game.iso"), files);

        File game = new File(a.getExternalFilesDir(null), "game");
        // A save and an HD art file placed under game/ before the import must still be there
        // afterwards.
        File save = Launcher.save(new File(game, "saved"), "slot1.sb2", "Mine", 1, 1_000_000_000_000L);
        File art = new File(game, "hd/sceneart/beach/sky.png");
        art.getParentFile().mkdirs();
        Files.write(art.toPath(), new byte[] {1});

        Launcher.choose(a, 1);            // Import game
        Launcher.choose(a, 0);            // Choose CD image
        // pick answers the document request with the image's Uri and waits for the import worker
        // to finish.
        Launcher.pick(a, iso);

        assertTrue(save.isFile() && art.isFile());   // the user's saves and HD pack stay
        for (Map.Entry<String, byte[]> f : files.entrySet())
            assertArrayEquals(f.getKey(), f.getValue(), Files.readAllBytes(new File(game, f.getKey()).toPath()));
        assertTrue(Launcher.text(a).contains("Ready to set sail"));
    }

    @Test
    public void aFileThatIsNoCdImageFailsAndKeepsTheGame() throws Exception {
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        File game = new File(a.getExternalFilesDir(null), "game");
        game.mkdirs();
        Files.write(new File(game, "sb2.exe").toPath(), new byte[] {1, 2, 3});
        File junk = new File(a.getCacheDir(), "notes.iso");
        // 40000 zero bytes hold no volume descriptor, so the import must reject them.
        Files.write(junk.toPath(), new byte[40000]);

        Launcher.choose(a, 1);
        Launcher.choose(a, 0);
        Launcher.pick(a, junk);

        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Import failed", shadowOf(d).getTitle().toString());
        // The existing game file keeps its content after the failed import.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(game, "sb2.exe").toPath()));
    }
}
