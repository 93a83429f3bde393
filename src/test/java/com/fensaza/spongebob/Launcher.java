/*
 * Drives the launcher in tests the way a user would. Key presses and row choices go to the
 * LauncherView, picked files answer the activity's document requests, and taps are mapped from
 * design units to pixels. Most helpers idle the main looper so that posted work runs before the
 * caller checks results. settle also waits for worker threads. drawn and text read back what the
 * launcher shows, and save writes a save file in the layout SaveFiles reads.
 */
package com.fensaza.spongebob;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Test helper: drives the launcher the way a user does, with keys and picked documents. */
final class Launcher {

    private Launcher() {}

    static LauncherView view(Activity a) {
        // The launcher view is the first child of the activity's content frame.
        return (LauncherView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void key(Activity a, int code) {
        View v = view(a);
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // Idling runs whatever the key posted, such as a page change, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts the highlight on {@code row} and presses A. */
    static void choose(Activity a, int row) {
        view(a).focusRow(row);
        key(a, KeyEvent.KEYCODE_BUTTON_A);
    }

    /** Hands the activity's last document request the file, as a picker would, and waits for it. */
    static void pick(Activity a, File f) throws InterruptedException {
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        // The result must answer the same intent the activity started, so it uses the one just
        // taken from the shadow.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        settle();
    }

    /** Runs the main looper until the app's worker threads are done and their posts are in. */
    static void settle() throws InterruptedException {
        // Waits up to 30 seconds, sleeping 20 ms between passes, so that worker posts reach the
        // looper as they arrive.
        long end = System.currentTimeMillis() + 30000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (workers() && System.currentTimeMillis() < end);
        // One last idle runs what the final worker posted just before it ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean workers() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("Thread-") && t.isAlive()) return true;
        return false;
    }

    /** Lets the page's dive finish: the clock moves on and a frame is drawn. */
    static void settleDive(LauncherView v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Max with 1 keeps createBitmap from getting a zero size when the view has not been laid
        // out.
        v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
                Bitmap.Config.ARGB_8888)));
    }

    /** A touch, down and up, in the middle of sign {@code row} of a page of {@code rows}. */
    static void tapSign(LauncherView v, int rows, int row) {
        // Same fit-and-centre mapping as the bottom screen, using the top TOP_W by H design space.
        // The point lands at the middle of the sign's rectangle.
        float s = Math.min(v.getWidth() / LauncherView.TOP_W, v.getHeight() / LauncherView.H);
        float x = (LauncherView.rowLeft(row) + LauncherView.rowWidth(row) / 2) * s + (v.getWidth() - LauncherView.TOP_W * s) / 2;
        float y = (LauncherView.rowTop(rows, row) + LauncherView.SIGN_H / 2) * s + (v.getHeight() - LauncherView.H * s) / 2;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a dialog's button and lets its click run. */
    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a frame of the view draws, and "bitmap WxH" for each picture. */
    static List<String> drawn(View v) {
        List<String> out = new ArrayList<>();
        // A Canvas subclass records drawText calls and the Rect/RectF drawBitmap overload; text or
        // bitmaps drawn through other overloads are not listed.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                out.add(text);
            }

            @Override
            public void drawBitmap(Bitmap b, Rect src, RectF dst, Paint paint) {
                out.add("bitmap " + b.getWidth() + "x" + b.getHeight());
            }
        });
        return out;
    }

    /** Writes a save file: its name, the SHOT tag, a full thumbnail, the scene id. */
    static File save(File saved, String file, String name, int scene, long modified) throws IOException {
        saved.mkdirs();
        // The layout is a 40-byte head (the name from byte 0, the SHOT tag at 32, the thumbnail
        // byte count at 36), two bytes per thumbnail pixel left as zeros, then the scene id in the
        // last four bytes.
        ByteBuffer b = ByteBuffer.allocate(40 + SaveFiles.THUMB_W * SaveFiles.THUMB_H * 2 + 4)
                .order(ByteOrder.LITTLE_ENDIAN);
        b.put(name.getBytes(StandardCharsets.ISO_8859_1));
        b.putInt(32, SaveFiles.SHOT).putInt(36, SaveFiles.THUMB_W * SaveFiles.THUMB_H * 2);
        b.putInt(b.capacity() - 4, scene);
        File f = new File(saved, file);
        Files.write(f.toPath(), b.array());
        // The modified time is set explicitly, so tests can choose which save counts as newest.
        f.setLastModified(modified);
        return f;
    }

    /** Everything the launcher draws now, status lines included. */
    static String screen(Activity a) {
        return String.join(" ", drawn(view(a)));
    }

    /** What the launcher page says (title, detail and rows). */
    static String text(Activity a) {
        // The view's content description holds the page's title, detail and row labels.
        return String.valueOf(view(a).getContentDescription());
    }
}
