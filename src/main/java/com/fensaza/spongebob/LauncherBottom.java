package com.fensaza.spongebob;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;

/**
 * The bottom screen's launcher side: shows a {@link LauncherView} on the secondary display found by {@link BottomScreen#find}, in a {@link Presentation}.
 *
 * Everything runs on the main thread: {@link DisplayManager} callbacks arrive there. The dismiss listener posts {@code update()} so a dismiss for a display that is still there re-shows instead of sticking.
 */
final class LauncherBottom implements DisplayManager.DisplayListener {

    /** Fills a {@link LauncherView} shown on the secondary display. */
    interface Fill {
        void fill(LauncherView view);
    }

    private final Activity activity;
    private final DisplayManager displays;
    private final LauncherView.Actions dials;
    private final Fill fill;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean resumed, wanted;
    private Screen screen;

    LauncherBottom(Activity activity, LauncherView.Actions dials, Fill fill) {
        this.activity = activity;
        this.dials = dials;
        this.fill = fill;
        displays = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
    }

    /**
     * Starts (or refreshes) the secondary screen. The display is shown while the launcher is resumed AND {@code wanted} is set.
     */
    void resume(boolean wanted) {
        resumed = true;
        this.wanted = wanted;
        if (displays != null) {
            displays.registerDisplayListener(this, handler);
        }
        update();
    }

    void pause() {
        resumed = false;
        if (displays != null) {
            displays.unregisterDisplayListener(this);
        }
        update();
    }

    /** Re-fills the view on the secondary screen, if one is up. */
    void refresh() {
        if (screen != null && screen.view != null) {
            fill.fill(screen.view);
        }
    }

    /** Shows, hides or re-targets the screen so reality matches the audience. */
    private void update() {
        // Null when paused, not wanted, or when no secondary display is found; any shown screen is
        // then hidden.
        Display target = resumed && wanted ? BottomScreen.find(activity, displays) : null;
        // A screen on another display than the target is hidden, so it can be shown again on the
        // right one.
        if (screen != null && (target == null || screen.getDisplay().getDisplayId() != target.getDisplayId())) {
            hide();
        }
        if (target != null && screen == null) {
            show(target);
        }
    }

    private void show(Display d) {
        final Screen s = new Screen(activity, d);
        s.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only clear the slot this screen still owns, and re-show for the reconnect case.
                if (screen != s) {
                    return;
                }
                screen = null;
                // Posted so the re-show happens after the dismiss callback has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        update();
                    }
                });
            }
        });
        try {
            s.show();
        } catch (WindowManager.InvalidDisplayException | IllegalStateException e) {
            // The display went away before the show; `screen` stays null and the next display
            // event tries again.
            return;
        }
        // Set only after a successful show, so a failed show never occupies the slot.
        screen = s;
    }

    private void hide() {
        Screen s = screen;
        // Cleared before dismissing so the dismiss listener ignores this screen.
        screen = null;
        try {
            s.dismiss();
        } catch (RuntimeException ignored) {
            // Already going away; nothing to clean up.
        }
    }

    @Override
    public void onDisplayAdded(int id) {
        update();
    }

    @Override
    public void onDisplayRemoved(int id) {
        update();
    }

    @Override
    public void onDisplayChanged(int id) {
        update();
    }

    private final class Screen extends Presentation {
        LauncherView view;

        Screen(Context outer, Display display) {
            super(outer, display);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps the screen on and leaves input focus with the main window.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            // The view exists only once `onCreate` has run; until then `refresh` does nothing.
            view = new LauncherView(getContext(), dials, true);
            fill.fill(view);
            setContentView(view);
        }
    }
}
