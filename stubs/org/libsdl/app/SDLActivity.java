// Stand-in for SDL's Java host class. SDL is an engine and is not rebuilt here: this only loads
// the libraries that getLibraries() names, in order, and shows a plain view where the game's
// surface would be, so the port's own activity code runs.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class SDLActivity extends Activity {

    private static final String TAG = "SDL";

    /** The libraries to load, in order. */
    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String lib : getLibraries()) {
            try {
                System.loadLibrary(lib);
                Log.i(TAG, "loaded " + lib);
            } catch (UnsatisfiedLinkError e) {
                // A failed load is only logged here; SDL's own class shows an error dialog and
                // finishes.
                Log.w(TAG, "passed over " + lib + ": " + e.getMessage());
            }
        }
        View surface = new View(this);
        surface.setBackgroundColor(0xFF000000);
        setContentView(surface);
    }
}
