/*
 * Drives the save tools through SetupActivity's own menus with the Launcher helpers. Saves are
 * written to game/saved under the external files folder, and a fresh activity is built so it lists
 * them. The export and import rows are chosen with picked files standing in for the system picker.
 * Exports are checked by the zip entry names read back, and imports by slot file bytes and the
 * preview dialog's title and buttons.
 */
package com.fensaza.spongebob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A4: saves go out as a .zip, all or one, and come back in with a preview first. */
@RunWith(RobolectricTestRunner.class)
public class SavesTest {

    /**
     * Names come back in the order they are stored, so the assertions also fix the export order.
     */
    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        return names;
    }

    @Test
    public void exportAllAndExportOne() throws Exception {
        // This activity is built with create() only so the external files folder exists for the
        // saves written below; the activity actually checked is the one set up afterwards.
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).create().get();
        File saved = new File(a.getExternalFilesDir(null), "game/saved");
        Launcher.save(saved, "quick.sb2", "Quick", 1, 1_000_000_000_000L);
        Launcher.save(saved, "slot2.sb2", "Two", 1, 1_000_000_000_000L);
        a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        Launcher.choose(a, 2);
        assertTrue(Launcher.text(a).contains("2 saves on board"));

        Launcher.choose(a, 0);                                   // Export all saves
        File all = new File(a.getCacheDir(), "all.zip");
        Launcher.pick(a, all);
        assertEquals(List.of("saved/quick.sb2", "saved/slot2.sb2"), entries(all));

        Launcher.choose(a, 1);                                   // Export one save
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is slot2.sb2, since the list puts quick.sb2 first, the same order as the
        // all-saves export.
        shadowOf(list).clickOnItem(1);
        File one = new File(a.getCacheDir(), "one.zip");
        Launcher.pick(a, one);
        assertEquals(List.of("saved/slot2.sb2"), entries(one));
    }

    @Test
    public void importReplacesOrFillsFreeSlots() throws Exception {
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).create().get();
        File saved = new File(a.getExternalFilesDir(null), "game/saved");
        File src = new File(a.getCacheDir(), "src");
        // Only the incoming save's bytes are kept from this separate folder. They go into the zip
        // under an upper-case name in another folder, with a readme beside it.
        byte[] incoming = Files.readAllBytes(Launcher.save(src, "slot0.sb2", "Incoming", 3, 1_000_000_000_000L).toPath());
        Launcher.save(saved, "slot0.sb2", "Mine", 1, 1_000_000_000_000L);
        File zip = new File(a.getCacheDir(), "in.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("backup/SLOT0.SB2"));
            out.write(incoming);
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.write(1);
        }
        a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        Launcher.choose(a, 2);

        Launcher.choose(a, 2);                                   // Import saves: into free slots
        Launcher.pick(a, zip);
        AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
        // One save, not two: readme.txt is not counted, and the upper-case SLOT0.SB2 under backup/
        // is still taken as a save.
        assertEquals("Import 1 save?", shadowOf(preview).getTitle().toString());
        Launcher.press(preview, DialogInterface.BUTTON_NEUTRAL);
        // Slot 0 already holds Mine, so filling free slots puts the incoming bytes into slot1.sb2
        // unchanged, making two saves.
        assertArrayEquals(incoming, Files.readAllBytes(new File(saved, "slot1.sb2").toPath()));
        assertTrue(Launcher.text(a).contains("2 saves on board"));

        Launcher.choose(a, 2);                                   // again, replacing slot 1 of 99
        Launcher.pick(a, zip);
        preview = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button replaces matching slots and shows their count, here one.
        assertEquals("Replace (1)", preview.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        Launcher.press(preview, DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(incoming, Files.readAllBytes(new File(saved, "slot0.sb2").toPath()));

        File empty = new File(a.getCacheDir(), "empty.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(empty))) {
            out.putNextEntry(new ZipEntry("notes.txt"));
        }
        Launcher.choose(a, 2);
        Launcher.pick(a, empty);
        // A zip with no save entry gets this dialog title instead of an import preview.
        assertEquals("No saves found", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());

        File latin = new File(a.getCacheDir(), "latin.zip");     // names that aren't UTF-8
        // The zip is written in ISO-8859-1 without the UTF-8 name flag, and the accented folder
        // name must end in the failure dialog.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(latin), StandardCharsets.ISO_8859_1)) {
            out.putNextEntry(new ZipEntry("sauvegard\u00e9/slot0.sb2"));
            out.write(incoming);
        }
        Launcher.choose(a, 2);
        Launcher.pick(a, latin);
        assertEquals("Import failed", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
    }
}
