package com.fensaza.spongebob;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Launcher-side port settings: the cursor, widescreen, pad cursor and diagnostics values in the {@code settings} preferences, and the second-screen route in the {@code spongebob} preferences.
 *
 * Saving flushes the values into the running game through {@link CompanionPanel#portApply} when one is up.
 */
final class PortPrefs {

    static final String SETTINGS = "settings";
    /** Debug-log toggle. */
    static final String KEY_DIAG = "diagnostics";

    private PortPrefs() {}

    /** {@code [bottom, cursor, widescreen, pad_cursor, diagnostics]} with defaults filled in. */
    static int[] load(Activity a) {
        SharedPreferences s = a.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        // Read with the same mode `save` writes with.
        SharedPreferences pref = a.getSharedPreferences("spongebob",
                Context.MODE_MULTI_PROCESS);
        // A live panel's state beats the stored flag.
        boolean wanted = a instanceof SpongeActivity && ((SpongeActivity) a).mPanel != null
                ? ((SpongeActivity) a).mPanel.isEnabled() : CompanionPanel.wanted(pref, false);
        int mode = pref.getInt("bottom_mode", 0);
        // 2 means the second screen is off; stored mode 1 gives 1, and any other stored mode gives
        // 0.
        int bottom = !wanted ? 2 : mode == 1 ? 1 : 0;
        // `floorMod` keeps every value in 0..3 even when the stored one is negative: -1 becomes 3.
        return new int[]{bottom, Math.floorMod(s.getInt("cursor", 0), 4),
                Math.floorMod(s.getInt("widescreen", 0), 4),
                s.getBoolean("pad_cursor", true) ? 1 : 0,
                s.getBoolean(KEY_DIAG, false) ? 1 : 0};
    }

    /**
     * Persists all five values, then flushes them into the live game when one is up. {@code bottom} 2 turns the second screen off; otherwise it is the second-screen mode.
     */
    static void save(final Activity a, int bottom, int cursor, int widescreen, int pad, int diag) {
        a.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit()
                .putInt("cursor", Math.floorMod(cursor, 4))
                .putInt("widescreen", Math.floorMod(widescreen, 4))
                .putBoolean("pad_cursor", pad != 0)
                .putBoolean(KEY_DIAG, diag != 0)
                .apply();
        // With `bottom` 2 the panel flag goes off and the mode is stored as 0.
        a.getSharedPreferences("spongebob", Context.MODE_MULTI_PROCESS)
                .edit().putBoolean("bottom_panel", bottom != 2)
                .putInt("bottom_mode", bottom == 1 ? 1 : 0).apply();
        // `save` may be called off the main thread; the panel is only touched on the UI thread.
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a `SpongeActivity` with a panel up has a running game to update; otherwise
                // the stored values take effect later.
                if (a instanceof SpongeActivity && ((SpongeActivity) a).mPanel != null) {
                    ((SpongeActivity) a).mPanel.portApply();
                }
            }
        });
    }
}
