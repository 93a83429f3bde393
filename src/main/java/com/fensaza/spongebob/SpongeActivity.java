package com.fensaza.spongebob;

import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.view.MotionEvent;

import java.io.File;

import org.libsdl.app.SDLActivity;

/**
 * The game's SDLActivity: passes the launcher settings to the game through
 * environment variables and hosts the companion panel.
 */
public class SpongeActivity extends SDLActivity {

    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these in order, so SDL2 comes before the game library that links
        // against it.
        return new String[] { "SDL2", "spongebob" };
    }

    static final String EXTRA_ASSET_VIEW = "asset_view";
    static final String EXTRA_CRASH_TEST = "crash_test";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings are handed to the game as environment variables before SDL starts it.
        try {
            // widescreen mode
            String[] modes = { "fill", "panels", "stretch", "off" };
            // floorMod maps any stored int into the array, so -1 gives "off" and 5 gives "panels".
            // Reordering modes changes what saved preferences mean.
            Os.setenv("SB_WIDESCREEN", modes[Math.floorMod(getSharedPreferences("settings", MODE_PRIVATE).getInt("widescreen", 0), modes.length)], true);
            // replacement cursor
            String[] cursors = { "spatula", "net", "bubble", "classic" };
            Os.setenv("SB_CURSOR", cursors[Math.floorMod(getSharedPreferences("settings", MODE_PRIVATE).getInt("cursor", 0), cursors.length)], true);
            File base = getExternalFilesDir(null);
            // pad cursor, on by default
            Os.setenv("SB_PAD_CURSOR", getSharedPreferences("settings", MODE_PRIVATE).getBoolean("pad_cursor", true) ? "1" : "0", true);
            // Without external storage, OMT_DATA stays unset.
            if (base != null) Os.setenv("OMT_DATA", new File(base, "game").getPath(), true);
            // crash test, only when the intent asks for it
            if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_CRASH_TEST, false))
                Os.setenv("OMT_CRASHTEST", "1", true);
            else
                Os.unsetenv("OMT_CRASHTEST");
            // HD background, on by default
            Os.setenv("SB_HD", getSharedPreferences("settings", MODE_PRIVATE).getBoolean("hd_bg", true) ? "on" : "off", true);
            // boot straight into the asset viewer
            String av = getIntent() != null ? getIntent().getStringExtra(EXTRA_ASSET_VIEW) : null;
            // Unset otherwise, because the environment is process-wide and outlives a recreated
            // activity.
            if (av != null && !av.isEmpty())
                Os.setenv("SB_ASSET_VIEW", av, true);
            else
                Os.unsetenv("SB_ASSET_VIEW");
        } catch (ErrnoException e) { /* best-effort: a missing env var is the default */ }

        // An ErrnoException above skips every setting after the failing one, leaving the game its
        // defaults for them.
        super.onCreate(savedInstanceState);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    CompanionPanel mPanel;

    @Override
    protected void onResume() {
        super.onResume();
        // Created on the first resume and reused after that.
        if (mPanel == null) mPanel = new CompanionPanel(this);
        mPanel.resume();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Touches the panel takes never reach SDL.
        if (mPanel != null && mPanel.routeTouch(e)) return true;
        return super.dispatchTouchEvent(e);
    }

    @Override
    protected void onPause() {
        // The panel is paused before SDL's own pause.
        if (mPanel != null) mPanel.pause();
        super.onPause();
    }
}
