/*
 * Runs the tools screens of SetupActivity against a game folder under external files. It checks
 * that the scene explorer starts SpongeActivity in asset-view mode, installs a small HD pack from
 * a picked zip, and toggles HD backgrounds. It then feeds in bad zips that must fail without
 * touching the installed pack, and finally removes the pack.
 */
package com.fensaza.spongebob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A8: the asset viewers, HD backgrounds, and installing and removing an HD pack. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /**
     * Every zip entry gets these same ten bytes, so three pictures total 30 bytes.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n', 0, 0};

    private static File zip(File f, String... names) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (String n : names) {
                out.putNextEntry(new ZipEntry(n));
                out.write(PNG);
            }
        }
        return f;
    }

    @Test
    public void viewersHdBackgroundsAndPacks() throws Exception {
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        File game = new File(a.getExternalFilesDir(null), "game");
        game.mkdirs();
        Files.write(new File(game, "sb2.exe").toPath(), new byte[] {'M', 'Z'});
        Launcher.choose(a, 4);
        Launcher.choose(a, 6);
        assertTrue(Launcher.screen(a).contains("No HD pack installed."));

        Launcher.choose(a, 1);                               // Scene explorer
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(SpongeActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("scene", viewer.getStringExtra(SpongeActivity.EXTRA_ASSET_VIEW));

        Launcher.choose(a, 3);                               // Install a pack
        Launcher.pick(a, zip(new File(a.getCacheDir(), "pack.zip"),
                "pack/sceneart/beach/sky.png", "pack/sceneart/beach/sand.png", "pack/sceneart/krab/door.png"));
        assertTrue(new File(game, "hd/sceneart/beach/sky.png").isFile());
        assertTrue(Launcher.screen(a).contains("HD background pack installed: 3 pictures."));

        Launcher.choose(a, 2);                               // HD backgrounds, and the pack summary
        // The preference is read with true as its default, so false here shows the row stored an
        // explicit off.
        assertFalse(a.getSharedPreferences("settings", 0).getBoolean("hd_bg", true));
        assertTrue(Launcher.text(a).contains("HD backgrounds: Off"));
        // There are two scenes because beach and krab are the two folders under sceneart, and 30
        // bytes of pictures round down to 0 KB.
        assertTrue(Launcher.screen(a).contains("HD pack installed: 2 scenes, 0 KB."));

        Launcher.choose(a, 3);                               // A zip with no pictures
        // Neither name qualifies: one does not end in .png and the other has no sceneart folder.
        // So no pictures are found, and the three installed ones stay.
        Launcher.pick(a, zip(new File(a.getCacheDir(), "other.zip"), "readme.png.txt", "art/sky.png"));
        assertEquals("HD pack failed", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        assertEquals(3, HdPack.count(game));

        Launcher.choose(a, 3);                               // A zip whose names aren't UTF-8
        File latin = new File(a.getCacheDir(), "latin.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(latin), StandardCharsets.ISO_8859_1)) {
            out.putNextEntry(new ZipEntry("pack/sceneart/caf\u00e9/sky.png"));
            out.write(PNG);
        }
        Launcher.pick(a, latin);
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
                .startsWith("Couldn't install the pack"));

        int[] last = {-1};                                   // A document that can't be opened
        // Installing from a URI whose file does not exist returns an error, and the progress
        // callback still reaches 1000 at the end.
        assertNotNull(HdPack.install(a, Uri.fromFile(new File(a.getCacheDir(), "gone.zip")), game, -1,
                p -> last[0] = p).error);
        assertEquals(1000, last[0]);

        Launcher.choose(a, 4);                               // Remove
        assertFalse(new File(game, "hd").exists());
        assertTrue(Launcher.screen(a).contains("HD pack removed."));
    }
}
