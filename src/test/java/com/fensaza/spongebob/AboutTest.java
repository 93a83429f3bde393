/*
 * Checks the About page: the version line carries the build's commit, and each of the five licence
 * entries opens a dialog holding exactly its bundled asset text. Launcher.choose moves the
 * highlight and presses A, so rows are picked by index. Row 5 of the main page opens About, and
 * row 1 of About opens the licence list.
 */
package com.fensaza.spongebob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A9: the version with the build's commit, and the five open-source licences. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void versionAndLicences() throws Exception {
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        Launcher.choose(a, 5);
        String commit = a.getString(R.string.git_commit);
        // The commit resource is either a lowercase hex hash of seven or more characters or the
        // word "unknown", so the test holds for builds with or without the commit.
        assertTrue(commit.matches("[0-9a-f]{7,}|unknown"));
        assertTrue(Launcher.text(a), Launcher.text(a).contains("Version: 1.0 (" + commit + ")"));

        Launcher.choose(a, 1);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(5, list.getListView().getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            String file = (String) list.getListView().getAdapter().getItem(i);
            // Clicking an item opens a second dialog; getLatestDialog then returns that dialog
            // rather than the list.
            shadowOf(list).clickOnItem(i);
            AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(file, shadowOf(shown).getTitle().toString());
            // The licence dialog's view is a ScrollView whose first child is the TextView holding
            // the text.
            TextView text = (TextView) ((ScrollView) shadowOf(shown).getView()).getChildAt(0);
            try (InputStream in = a.getAssets().open("licenses/" + file)) {
                String expected = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // The asset must not be empty, because an empty asset would equal an empty view
                // and the comparison below would pass with nothing shown.
                assertFalse(expected.isEmpty());
                assertEquals(expected, text.getText().toString());
            }
        }
    }
}
