/*
 * Starts whatever activity the manifest marks as the launcher on a 1920x1080 landscape screen,
 * with a second display added for the bottom screen. It lets two seconds of main-looper time pass,
 * then writes each screen's drawn view to a PNG. The bottom screen is taken to be the latest
 * dialog shown, so the test fails with a message if the app shows none.
 */
package com.fensaza.spongebob;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

/**
 * The app's start (README): Robolectric runs the manifest's launcher activity on a 1920x1080
 * top screen with the handheld's 1080x1240 bottom screen added as display 1, and saves what
 * both screens show as target/top-screen.png and target/bottom-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class Start {

    @Test
    public void run() throws Exception {
        ShadowDisplayManager.addDisplay("w1080dp-h1240dp-mdpi");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Looking the activity up through the package manager ties the test to the manifest, not
        // to a class name.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(type, main).setup().get();
        // Idling runs delayed main-thread work, so the pictures show the state two seconds in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        save(a.getWindow().getDecorView(), "top-screen.png");
        Dialog bottom = ShadowDialog.getLatestDialog();
        assertNotNull("no bottom screen shown", bottom);
        save(bottom.getWindow().getDecorView(), "bottom-screen.png");
    }

    private static void save(View v, String name) throws IOException {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // The path is relative to the working directory; if there is no target folder there,
        // opening the stream throws.
        File out = new File("target", name);
        try (FileOutputStream f = new FileOutputStream(out)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("Saved " + out.getAbsolutePath() + " (" + b.getWidth() + "x" + b.getHeight() + ")");
    }
}
