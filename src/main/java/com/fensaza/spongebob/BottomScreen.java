package com.fensaza.spongebob;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Finds the built-in bottom screen among the display list.
 *
 * Of everything Android reports, only one display is the handheld's own
 * second panel. Wireless, casting, overlay, virtual and plugged-in screens
 * are left out.
 *
 * The display's own type is read first and names are only a fallback.
 *
 * The display the panel was last found to be is remembered and looked for
 * again. It is remembered rather than trusted, each identification being
 * checked against the display list before it is used.
 */
final class BottomScreen {

    /**
     * Logcat tag, shared by every line that log() writes.
     */
    private static final String TAG = "SpongeBob";

    /** Last value written to the log, to stop the same line repeating. */
    private static String sLastLog;

    /** Log file, kept where it can be read back and shared. */
    static final String LOG_FILE = "display-log.txt";

    static final int TYPE_UNKNOWN = 0;
    static final int TYPE_INTERNAL = 1;   // the handheld's own panels
    static final int TYPE_EXTERNAL = 2;   // HDMI and USB monitors
    static final int TYPE_WIFI = 3;       // cast and mirror over the air
    static final int TYPE_OVERLAY = 4;
    static final int TYPE_VIRTUAL = 5;    // recording and capture services

    private static final String PREFS = "spongebob_displays";
    private static final String KEY_BUILTIN = "builtin_secondary";

    private BottomScreen() {}

    /**
     * The same lookup with no reason, so nothing is logged.
     */
    static Display find(Context context, DisplayManager displays) {
        return find(context, displays, null);
    }

    /**
     * The bottom screen, or null when there is no safe way to use one.
     * When a reason is given, the displays seen and the choice are logged.
     */
    static Display find(Context context, DisplayManager displays, String reason) {
        if (displays == null) return null;
        Display[] found;
        try {
            found = displays.getDisplays();
        } catch (RuntimeException serviceDown) {
            // Null here means no bottom screen this time, and the caller simply asks again later.
            return null;  // the whole service falling over, not an odd screen
        }
        if (found == null) return null;

        // Without a context nothing is remembered or written, so only type, size or elimination
        // can pick the panel.
        SharedPreferences prefs = context != null
                ? context.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS) : null;
        String remembered = prefs != null ? prefs.getString(KEY_BUILTIN, null) : null;

        Display fromType = null;      // identified by what it is
        Display recognised = null;    // known from a past identification
        Display guessed = null;       // neither, reached only by elimination
        int guesswork = 0;
        StringBuilder report = new StringBuilder();

        // The first display in each group wins, but the loop always runs to the end so the report
        // lists every display.
        for (Display d : found) {
            if (d == null) continue;
            int type = typeOf(d);
            String key = keyOf(d);
            boolean usable = usable(d, type);
            if (report.length() > 0) report.append("; ");
            report.append(describe(d, type)).append(usable ? "" : " [skip]");
            if (!usable) continue;

            // A display's type or panel size outranks memory, so a screen that says what it is
            // wins over a remembered key.
            if (type == TYPE_INTERNAL || thorBottomSize(d)) {
                if (fromType == null) fromType = d;
            } else if (remembered != null && remembered.equals(key)) {
                if (recognised == null) recognised = d;
            } else {
                // Every usable unidentified display is counted, so a second one stops the guess
                // below.
                guesswork++;
                if (guessed == null) guessed = d;
            }
        }

        Display bottom = fromType != null ? fromType : recognised;
        // In by elimination only when nothing is remembered and exactly one
        // unidentified display is left.
        if (bottom == null && remembered == null && guesswork == 1) {
            bottom = guessed;
        }
        // Written only when the key changes, so repeated lookups of the same panel cost no writes.
        // Keys look like name|1080x1240.
        if (bottom != null && prefs != null
                && !keyOf(bottom).equals(remembered)) {
            prefs.edit().putString(KEY_BUILTIN, keyOf(bottom)).apply();
        }
        // The report holds every display seen, with " [skip]" after each that usable() refused.
        if (reason != null) {
            log(context, "displays (" + reason + "): " + report
                    + " -> "
                    + (bottom != null ? "bottom screen = display "
                            + bottom.getDisplayId() : "no bottom screen")
                    + (remembered != null ? " (remembered " + remembered + ")"
                            : ""));
        }
        return bottom;
    }

    /** Whether this display might be the bottom screen at all. */
    private static boolean usable(Display d, int type) {
        // The default display is where the game runs and is never the bottom screen.
        if (d.getDisplayId() == Display.DEFAULT_DISPLAY) return false;
        if (!d.isValid()) return false;

        // Private displays belong to someone else's window.
        if ((d.getFlags() & Display.FLAG_PRIVATE) != 0) return false;

        // Wireless, casting and overlays are never the panel.
        if (type == TYPE_WIFI || type == TYPE_OVERLAY || type == TYPE_VIRTUAL) {
            return false;
        }

        // A missing name becomes empty, so no word below can match it.
        String name = d.getName() != null
                ? d.getName().toLowerCase(Locale.ROOT) : "";
        // These words are checked even for internal displays, so a display of internal type with
        // one of them in its name is still refused.
        for (String w : new String[] {"wifi", "wi-fi", "wireless", "miracast",
                "cast", "chromecast", "mirror", "overlay", "virtual",
                "screen record", "projection", "remote"}) {
            if (name.contains(w)) return false;
        }

        // Order matters: the refusals above come first, then the accepts, then the external
        // refusal, so a panel-sized external display is still accepted.
        if (type == TYPE_INTERNAL) return true;

        // The shape of the panel, for devices that do not say what they are.
        if (thorBottomSize(d)) return true;

        if (type == TYPE_EXTERNAL) return false;

        // An unknown display with screen-like words in its name is not the
        // panel.
        for (String w2 : new String[] {"hdmi", "displayport", "usb",
                "external", "monitor", "tv"}) {
            if (name.contains(w2)) return false;
        }
        // An unknown display with an unremarkable name stays usable, which lets find() take it by
        // elimination.
        return true;
    }

    /** Whether the display has the Thor's bottom panel size, 1080x1240. */
    private static boolean thorBottomSize(Display d) {
        Point size = new Point();
        try {
            d.getRealSize(size);
        } catch (RuntimeException oldFirmware) {
            return false;
        }
        // Sorted so the result does not depend on rotation; 1240x1080 also matches.
        int h = Math.max(size.x, size.y);
        int w = Math.min(size.x, size.y);
        return w == 1080 && h == 1240;
    }

    /**
     * What the display is, one of the TYPE_ constants. TYPE_UNKNOWN when the
     * device does not say.
     */
    static int typeOf(Display d) {
        try {
            // The value is returned unchanged, so the TYPE_ numbers here must stay equal to the
            // ones getType gives.
            Object value = Display.class.getMethod("getType").invoke(d);
            if (value instanceof Integer) return (Integer) value;
        } catch (Throwable ignored) {
            // Hidden method not reachable; fall back to the description.
        }
        // A Display names its type in its own description. Read it from there
        // when nothing better answers.
        String description;
        try {
            description = String.valueOf(d);
        } catch (RuntimeException failed) {
            return TYPE_UNKNOWN;
        }
        // For example a description holding ", type INTERNAL" gives TYPE_INTERNAL. Any unlisted
        // word gives TYPE_UNKNOWN.
        int at = description.indexOf(", type ");
        if (at < 0) return TYPE_UNKNOWN;
        String name = description.substring(at + ", type ".length());
        if (name.startsWith("INTERNAL") || name.startsWith("BUILT_IN")) return TYPE_INTERNAL;
        if (name.startsWith("EXTERNAL") || name.startsWith("HDMI")) return TYPE_EXTERNAL;
        if (name.startsWith("WIFI")) return TYPE_WIFI;
        if (name.startsWith("OVERLAY")) return TYPE_OVERLAY;
        if (name.startsWith("VIRTUAL")) return TYPE_VIRTUAL;
        return TYPE_UNKNOWN;
    }

    /** What is written down, so the same screen can be found again later. */
    static String keyOf(Display d) {
        Point size = new Point();
        try {
            // If the size cannot be read it stays 0x0, giving a key such as name|0x0 that will not
            // match one taken with a size.
            d.getRealSize(size);
        } catch (RuntimeException ignored) {
        }
        // Short side first, so the key is the same in either orientation.
        return d.getName() + "|" + Math.min(size.x, size.y) + "x"
                + Math.max(size.x, size.y);
    }

    private static String describe(Display d, int type) {
        Point size = new Point();
        try {
            d.getRealSize(size);
        } catch (RuntimeException ignored) {
        }
        // Indexed by the TYPE_ values 0 to 5. Anything else prints as "type" and its number.
        String[] types = {"unknown", "internal", "external", "wifi", "overlay", "virtual"};
        int flags = d.getFlags();
        return d.getDisplayId() + " \"" + d.getName() + "\" " + size.x + "x" + size.y
                + " " + (type >= 0 && type < types.length ? types[type] : "type" + type)
                + ((flags & Display.FLAG_PRESENTATION) != 0 ? " presentation" : "")
                + ((flags & Display.FLAG_PRIVATE) != 0 ? " private" : "")
                + ((flags & Display.FLAG_SECURE) != 0 ? " secure" : "")
                + (d.isValid() ? "" : " invalid");
    }

    /**
     * Record a line in logcat and in a file under the app's external files
     * directory, where it can be read back.
     */
    static void log(Context context, String line) {
        // Writing the same line over and over helps nobody.
        if (line.equals(sLastLog)) return;
        // Only the previous line is compared, so A, B, A still logs all three.
        sLastLog = line;
        Log.i(TAG, line);
        File dir = context != null ? context.getExternalFilesDir(null) : null;
        // With no context or no external storage the line goes to logcat only.
        if (dir == null) return;
        File file = new File(dir, LOG_FILE);
        // Start the file over once it reaches 32 KB.
        boolean append = file.length() < 32 * 1024;
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                .format(new Date());
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file, append);
            out.write((stamp + " " + line + "\n").getBytes("UTF-8"));
        } catch (IOException ignored) {
            // A failed write only loses this log line.
        } finally {
            if (out != null) try { out.close(); } catch (IOException ignored) {}
        }
    }
}
