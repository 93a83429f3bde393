package com.fensaza.spongebob;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.time.Duration;

/** Test helper: drives the launcher the way a user does, with keys and picked documents. */
final class Launcher {

    private Launcher() {}

    static LauncherView view(Activity a) {
        return (LauncherView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void key(Activity a, int code) {
        View v = view(a);
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the highlight from the page's first row down to {@code row} and presses A. */
    static void choose(Activity a, int row) {
        for (int i = 0; i < row; i++) key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_BUTTON_A);
    }

    /** Hands the activity's last document request the file, as a picker would, and waits for it. */
    static void pick(Activity a, File f) throws InterruptedException {
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        settle();
    }

    /** Runs the main looper until the app's worker threads are done and their posts are in. */
    static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (workers() && System.currentTimeMillis() < end);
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
        v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
                Bitmap.Config.ARGB_8888)));
    }

    /** A touch, down and up, in the middle of sign {@code row} of a page of {@code rows}. */
    static void tapSign(LauncherView v, int rows, int row) {
        float s = Math.min(v.getWidth() / LauncherView.TOP_W, v.getHeight() / LauncherView.H);
        float x = (LauncherView.rowLeft(row) + LauncherView.rowWidth(row) / 2) * s + (v.getWidth() - LauncherView.TOP_W * s) / 2;
        float y = (LauncherView.rowTop(rows, row) + LauncherView.SIGN_H / 2) * s + (v.getHeight() - LauncherView.H * s) / 2;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the launcher page says (title, detail and rows). */
    static String text(Activity a) {
        return String.valueOf(view(a).getContentDescription());
    }
}
