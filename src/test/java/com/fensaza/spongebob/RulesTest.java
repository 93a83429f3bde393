/*
 * Checks the plain rules behind the launcher's jobs by calling them directly, with no screens. It
 * covers how save file names map to slots and read as place names, how HD pack zip entries map to
 * install paths and when a whole pack is refused, and how stored port settings are pulled back
 * into range. Robolectric supplies a real Activity only for the preferences check.
 */
package com.fensaza.spongebob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules under the jobs: save names and places, HD pack paths and limits, stored settings. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void saveNamesAndPlaces() {
        // Numbered slots take plain decimal numbers up to 98. A leading zero (slot07) or 99 gives
        // Integer.MIN_VALUE, while quick.sb2 gets -1, a value kept apart from both.
        assertEquals(98, SaveFiles.slotOf("slot98.sb2"));
        assertEquals(-1, SaveFiles.slotOf("quick.sb2"));
        assertEquals(Integer.MIN_VALUE, SaveFiles.slotOf("slot07.sb2"));
        assertEquals(Integer.MIN_VALUE, SaveFiles.slotOf("slot99.sb2"));
        // The argument packs three bytes, low byte first: 2 + 3*256 + 4*65536 carries 2, 3 and 4,
        // and 1 + 2*256 leaves the top byte at 0.
        assertEquals("The Rusty Anchor - Cola Bar", SaveFiles.prettyName(2 + 3 * 256 + 4 * 65536));
        assertEquals("The Krusty Krab - Area 0", SaveFiles.prettyName(1 + 2 * 256));
        assertEquals("Chapter 2, Level 6, Scene 1", SaveFiles.prettyName(2 + 6 * 256 + 65536));
        byte[] cut = new byte[60];
        cut[32] = 'T'; cut[33] = 'O'; cut[34] = 'H'; cut[35] = 'S'; cut[36] = 100;
        // Only four tag bytes and one more byte at offset 32 are set in these 60 bytes, and parse
        // must give null for such a buffer instead of throwing.
        assertNull(SaveFiles.parse("slot0.sb2", cut, cut.length, 0, true));
    }

    @Test
    public void hdPackPathsAndDuplicates() throws Exception {
        assertEquals("sceneart/beach/sky.png", HdPack.packPath("Pack\\SceneArt\\Beach\\Sky.PNG"));
        assertEquals("manifest.tsv", HdPack.packPath("deep/down/MANIFEST.tsv"));
        assertNull(HdPack.packPath("sceneart/../../evil.png"));
        assertNull(HdPack.packPath("sceneart/beach/.png"));
        assertNull(HdPack.packPath("beach/sky.png"));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String n : new String[] {"a/sceneart/beach/sky.png", "b/SCENEART/beach/SKY.png"}) {
                out.putNextEntry(new ZipEntry(n));
                out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            }
        }
        File data = tmp.newFolder();
        HdPack.Result r = HdPack.install(new ByteArrayInputStream(zip.toByteArray()), data, -1, p -> { });
        // Both entries fold to one path once case and leading folders are dropped, so the install
        // stops and leaves nothing counted in the folder.
        assertEquals("Couldn't install the pack: duplicate picture: sceneart/beach/sky.png", r.error);
        assertEquals(0, HdPack.count(data));
    }

    @Test
    public void storedSettingsWrapIntoRange() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        a.getSharedPreferences(PortPrefs.SETTINGS, 0).edit().putInt("cursor", -1).putInt("widescreen", 6).apply();
        a.getSharedPreferences("spongebob", 0).edit().putBoolean("bottom_panel", true).putInt("bottom_mode", 7).apply();
        // Values stored out of range come back inside it; the save below wraps too, since 5 comes
        // back as 1 and -2 as 2.
        assertArrayEquals(new int[] {0, 3, 2, 1, 0}, PortPrefs.load(a));
        PortPrefs.save(a, 2, 5, -2, 1, 0);
        assertArrayEquals(new int[] {2, 1, 2, 1, 0}, PortPrefs.load(a));
    }
}
