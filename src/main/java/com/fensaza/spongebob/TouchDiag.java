package com.fensaza.spongebob;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * In-app touch diagnostics. Counts and logs where input actually lands: on the bottom window,
 * on the top Activity, and what the top Activity forwarded to the bottom view.
 *
 * Everything is written to logcat AND to a file in the app's external files dir
 * (touch-log.txt).
 */
final class TouchDiag {

    /**
     * All log lines go to logcat under this tag, and each is prefixed with "touch: ".
     */
    static final String TAG = "SpongeBob";
    static final String LOG_FILE = "touch-log.txt";

    // Which window saw the event.
    static final int PANEL = 0;     // bottom window
    static final int ACTIVITY = 1;  // top Activity
    static final int FORWARDED = 2; // events the top Activity forwarded to the bottom view

    /**
     * This cap applies per window and per session: after 20 logged lines a window logs nothing
     * more until reset() runs.
     */
    static final int MAX_EVENTS = 20;
    /**
     * These arrays are indexed by PANEL, ACTIVITY and FORWARDED, so a window argument outside 0..2
     * throws.
     */
    private static final int[] sCount = new int[3];
    private static final int[] sLogged = new int[3];
    /**
     * The x of window w is stored at index 2w and its y at 2w+1, so FORWARDED uses indexes 4 and
     * 5.
     */
    private static final float[] sLast = new float[6]; // x,y per window
    private static String sLastDevice = "";
    private static Context sCtx;

    private TouchDiag() {
    }

    /**
     * The application context is kept when there is one, so this static field does not hold on to
     * an Activity.
     */
    static void init(Context context) {
        sCtx = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    /** Reset per-session counters. */
    static void reset() {
        // Only the counters are cleared here; the last positions and the last device keep their
        // values.
        for (int i = 0; i < 3; i++) {
            sCount[i] = 0;
            sLogged[i] = 0;
        }
    }

    static int count(int window) {
        return sCount[window];
    }

    static float lastX(int window) {
        return sLast[window * 2];
    }

    static float lastY(int window) {
        return sLast[window * 2 + 1];
    }

    static String lastDevice() {
        return sLastDevice;
    }

    /** Record one event: bump counters, remember where it landed, log the first few. */
    static void event(int window, MotionEvent event, String where) {
        // Only ACTION_DOWN is counted, so count() gives gestures rather than events, and extra
        // fingers are not counted.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            sCount[window]++;
        }
        // The position and device are updated on every event, even after the log cap has been
        // reached.
        sLast[window * 2] = event.getX();
        sLast[window * 2 + 1] = event.getY();
        sLastDevice = deviceLabel(event.getDeviceId());

        if (sLogged[window] >= MAX_EVENTS) {
            return;
        }
        // Always log downs/ups; only a sample of moves so the log stays readable.
        if (action == MotionEvent.ACTION_MOVE && sLogged[window] > 6
                && (event.getEventTime() % 8) != 0) {
            return;
        }
        sLogged[window]++;
        log(where + " #" + sLogged[window] + " " + MotionEvent.actionToString(action)
                + " x=" + Math.round(event.getX()) + " y=" + Math.round(event.getY())
                + " raw=" + Math.round(event.getRawX()) + "," + Math.round(event.getRawY())
                + " display=" + displayIdOf(event)
                + " device=" + deviceLabel(event.getDeviceId())
                + " src=0x" + Integer.toHexString(event.getSource())
                + " ptrs=" + event.getPointerCount());
    }

    /** Display id of the event, looked up by reflection; the default display when unavailable. */
    static int displayIdOf(MotionEvent event) {
        // Before Q every event is reported on the default display, and no lookup is tried.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return Display.DEFAULT_DISPLAY;
        }
        try {
            Method m = MotionEvent.class.getMethod("getDisplayId");
            // A null result would fail on unboxing; that RuntimeException is caught below and
            // gives the default display.
            return (Integer) m.invoke(event);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return Display.DEFAULT_DISPLAY;
        }
    }

    /** Which display an input device is bound to (-1 = unknown). */
    static int associatedDisplay(InputDevice d) {
        if (d == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return -1;
        }
        try {
            Method m = InputDevice.class.getMethod("getAssociatedDisplayId");
            return (Integer) m.invoke(d);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return -1;
        }
    }

    static String deviceLabel(int deviceId) {
        InputDevice d = InputDevice.getDevice(deviceId);
        return deviceId + (d != null ? "(" + d.getName() + ")" : "");
    }

    /**
     * One-shot session dump: every input device with its id, name and touch ranges, every
     * display, and what we believe the panel's geometry to be.
     */
    static void dumpSession(Context ctx, int panelDisplay, int panelW, int panelH,
                            int gameDisplay, String why) {
        // The counters are cleared here, so the live counts start again with each session dump.
        reset();
        log("---- touch session (" + why + "): panel display " + panelDisplay + " "
                + panelW + "x" + panelH + ", game display " + gameDisplay
                + ", API " + Build.VERSION.SDK_INT + ", " + Build.MANUFACTURER + " "
                + Build.MODEL + " ----");
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null) {
                continue;
            }
            int src = d.getSources();
            StringBuilder b = new StringBuilder();
            b.append("input device ").append(id).append(" \"").append(d.getName()).append('"');
            b.append(" sources=0x").append(Integer.toHexString(src));
            // Source constants include a class bit. Testing for all bits, not just a nonzero
            // result, stops a mouse, which shares the pointer class, from showing as TOUCHSCREEN.
            if ((src & InputDevice.SOURCE_TOUCHSCREEN)
                    == InputDevice.SOURCE_TOUCHSCREEN) {
                b.append(" TOUCHSCREEN");
            }
            if ((src & InputDevice.SOURCE_TOUCHPAD)
                    == InputDevice.SOURCE_TOUCHPAD) {
                b.append(" TOUCHPAD");
            }
            if ((src & InputDevice.SOURCE_GAMEPAD)
                    == InputDevice.SOURCE_GAMEPAD) {
                b.append(" GAMEPAD");
            }
            if ((src & InputDevice.SOURCE_JOYSTICK)
                    == InputDevice.SOURCE_JOYSTICK) {
                b.append(" JOYSTICK");
            }
            if ((src & InputDevice.SOURCE_MOUSE)
                    == InputDevice.SOURCE_MOUSE) {
                b.append(" MOUSE");
            }
            b.append(" desc=").append(d.getDescriptor());
            b.append(" vid:pid=").append(Integer.toHexString(d.getVendorId()))
                    .append(':').append(Integer.toHexString(d.getProductId()));
            b.append(d.isVirtual() ? " virtual" : "");
            InputDevice.MotionRange rx =
                    d.getMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_TOUCHSCREEN);
            InputDevice.MotionRange ry =
                    d.getMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_TOUCHSCREEN);
            if (rx != null && ry != null) {
                // The value printed is the maximum of each axis, not its span. The range is read
                // only for the touchscreen source.
                b.append(" range=").append(Math.round(rx.getMax()))
                        .append('x').append(Math.round(ry.getMax()));
            }
            b.append(" associatedDisplay=").append(associatedDisplay(d));
            log(b.toString());
        }
        DisplayManager dm = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
        if (dm != null) {
            for (Display d : dm.getDisplays()) {
                Point real = new Point();
                d.getRealSize(real);
                log("display " + d.getDisplayId() + " \"" + d.getName() + "\" "
                        + real.x + "x" + real.y
                        + " flags=0x" + Integer.toHexString(d.getFlags())
                        + (d.getDisplayId() == panelDisplay ? " <- panel" : "")
                        + (d.getDisplayId() == gameDisplay ? " <- game" : ""));
            }
        }
    }

    /**
     * Append one line to logcat and to the on-disk log. Cheap enough to call from the
     * dispatch paths; the file write is appended per line (tiny).
     */
    static void log(String line) {
        Log.i(TAG, "touch: " + line);
        Context ctx = sCtx;
        if (ctx == null) {
            return;
        }
        // This returns null when external storage is unavailable; in that case the line goes only
        // to logcat.
        File dir = ctx.getExternalFilesDir(null);
        if (dir == null) {
            return;
        }
        File file = new File(dir, LOG_FILE);
        // Start the file over once it reaches 64 KiB so it doesn't grow without bound.
        boolean append = file.length() < 64 * 1024;
        FileOutputStream out = null;
        try {
            // The file is opened and closed on each line, so nothing is buffered and every line is
            // on disk once this returns.
            out = new FileOutputStream(file, append);
            // Locale.ROOT keeps the digits in the timestamp ASCII whatever the device locale is.
            String stamp = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT)
                    .format(new Date());
            out.write((stamp + " " + line + "\n").getBytes("UTF-8"));
        } catch (IOException e) {
            // Best effort; logcat still has it.
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
