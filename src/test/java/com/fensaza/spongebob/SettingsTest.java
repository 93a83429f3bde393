/*
 * Walks the six rows of SetupActivity's settings screen. It presses each row once and checks the
 * label the row then shows and the value it stores in the settings or spongebob preferences. A
 * fresh activity is then built to see the labels read back. The box-art row is driven through the
 * file picker and its remove dialog, and the stored picture file is checked.
 */
package com.fensaza.spongebob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** A5: each settings row turns and keeps its setting; box art is picked, kept scaled, removed. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void eachRowChangesAndKeepsItsSetting() {
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        SharedPreferences settings = a.getSharedPreferences("settings", 0);
        SharedPreferences port = a.getSharedPreferences("spongebob", 0);
        Launcher.choose(a, 3);
        String[] after = {"Widescreen: Side panels", "Bottom-screen panel: Off", "Bottom screen: Touchpad",
                          "Panel window: Takes focus", "Right-stick cursor: Off", "Cursor: Net"};
        // Each row is pressed once from its default, so every entry in after is that row's label
        // after a single step.
        for (int row = 0; row < after.length; row++) {
            Launcher.choose(a, row);
            assertTrue(after[row], Launcher.text(a).contains(after[row]));
        }
        assertEquals(1, settings.getInt("widescreen", 0));
        assertFalse(port.getBoolean("bottom_panel", true));
        assertEquals(1, port.getInt("bottom_mode", 0));
        assertTrue(port.getBoolean("panel_focusable", false));
        assertFalse(settings.getBoolean("pad_cursor", true));
        assertEquals(1, settings.getInt("cursor", 0));

        // A new activity has only the stored preferences to go on, so matching labels prove each
        // change was kept.
        a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        Launcher.choose(a, 3);
        for (String label : after) assertTrue(label, Launcher.text(a).contains(label));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void boxArtIsKeptScaledAndCanBeRemoved() throws Exception {
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        File picture = new File(a.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 3000x2000 picture is stored at 750x500, a quarter on each side with the 3:2 shape
            // kept. Native graphics mode gives the bitmaps real pixels to encode and decode.
            Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Launcher.choose(a, 3);
        Launcher.choose(a, 6);
        Launcher.pick(a, picture);
        File art = new File(a.getFilesDir(), SetupActivity.ART_FILE);
        Bitmap kept = BitmapFactory.decodeFile(art.getPath());
        assertEquals(750, kept.getWidth());
        assertEquals(500, kept.getHeight());
        assertTrue(Launcher.text(a).contains("Box art: Your picture"));

        Launcher.choose(a, 6);
        // Item 1 of the box-art dialog removes the picture: the kept file is deleted and the
        // prompt label comes back.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertFalse(art.exists());
        assertTrue(Launcher.text(a).contains("Box art: Pick an image"));
    }
}
