package com.fensaza.spongebob;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.WindowManager;

/**
 * Shows the companion view as a presentation on the bottom screen.
 *
 * The panel window is not focusable by default, so the game keeps the
 * hardware keys. With the panel_focusable preference set, the panel takes
 * focus and passes its key events on to the game activity.
 */
final class CompanionPanel implements DisplayManager.DisplayListener {

    /**
     * A separate preferences file from the one BottomScreen keeps its remembered display in.
     */
    static final String PREFS = "spongebob";
    static final String KEY_ON = "bottom_panel";
    static final String KEY_MODE = "bottom_mode";
    static final String KEY_FOCUSABLE = "panel_focusable";

    private final Activity mActivity;
    private final DisplayManager mDisplays;
    private final SharedPreferences mPrefs;
    /** Decides which touches on the game window belong to the panel. */
    private final TouchRouter mRouter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private PanelPresentation mPresentation;
    private boolean mResumed;

    /**
     * Runs every 100 ms while a panel is shown and stops itself once the panel is gone.
     */
    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            if (mPresentation == null) return;
            if (mPresentation.view != null) {
                mPresentation.view.setSnapshot(Companion.snapshot());
                mPresentation.view.tick();
            }
            mHandler.postDelayed(this, 100);
        }
    };

    CompanionPanel(Activity activity) {
        mActivity = activity;
        mDisplays = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        mPrefs = activity.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS);
        TouchDiag.init(activity);
        mRouter = new TouchRouter(activity);
    }

    /**
     * Give a touch on the game window to the panel when it belongs there.
     *
     * Returns whether it was taken. False leaves it with the game.
     */
    boolean routeTouch(MotionEvent e) {
        TouchDiag.event(TouchDiag.ACTIVITY, e, "game-window");
        PanelPresentation presentation = mPresentation;
        if (presentation == null || presentation.view == null
                || presentation.view.getWidth() <= 0) return false;
        Display display = presentation.getDisplay();
        if (!mRouter.isBottom(e, display.getDisplayId(),
                presentation.view.getWidth(), presentation.view.getHeight())) {
            return false;
        }
        // The mapped event is a new one owned here and recycled after use.
        MotionEvent mapped = TouchRouter.mapped(e, mActivity,
                presentation.view, display.getDisplayId());
        TouchDiag.event(TouchDiag.FORWARDED, mapped, "forwarded-to-panel");
        // Goes straight to the view, so forwarded touches are neither reported as panel-window
        // touches nor taught to the router.
        presentation.view.dispatchTouchEvent(mapped);
        mapped.recycle();
        return true;
    }

    boolean isEnabled() {
        return wanted(mPrefs, hasSecondDisplay());
    }

    /** The saved choice, or whether a panel exists to show it on. */
    static boolean wanted(SharedPreferences prefs, boolean panelExists) {
        // An unset switch follows the hardware. Once set, the saved choice wins either way.
        if (!prefs.contains(KEY_ON)) return panelExists;
        return prefs.getBoolean(KEY_ON, false);
    }

    /** Whether there is a panel that could be shown. */
    boolean hasSecondDisplay() {
        return findDisplay(mActivity, mDisplays) != null;
    }

    void setEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_ON, enabled).apply();
        update(null);
    }

    /** Called when the panel mode might have changed in the menu. */
    void portApply() {
        update("port menu");
        if (mPresentation != null && mPresentation.view != null) {
            mPresentation.view.setMode(mPrefs.getInt(KEY_MODE, 0));
        }
    }

    void resume() {
        mResumed = true;
        // Display callbacks come on the main thread, the same thread as every other panel change.
        if (mDisplays != null) mDisplays.registerDisplayListener(this, mHandler);
        update("resume");
    }

    void pause() {
        mResumed = false;
        if (mDisplays != null) mDisplays.unregisterDisplayListener(this);
        // Not resumed, so this hides the panel.
        update(null);
    }

    static Display findDisplay(Context context, DisplayManager displays) {
        return BottomScreen.find(context, displays);
    }

    /**
     * Bring the panel in line with the switch and with whether the activity
     * is resumed. With no reason given, nothing is logged.
     */
    private void update(String reason) {
        // When paused, the target is null, so any shown panel is hidden.
        Display target = mResumed ? BottomScreen.find(mActivity, mDisplays, reason) : null;
        if (target != null && !wanted(mPrefs, true)) target = null;

        // A move to another display hides first. hide() clears mPresentation, so the show below
        // runs in the same call.
        if (mPresentation != null
                && (target == null
                        || mPresentation.getDisplay().getDisplayId()
                                != target.getDisplayId())) {
            hide();
        }
        if (target != null && mPresentation == null) {
            show(target);
        }
    }

    private void show(Display display) {
        final PanelPresentation p = new PanelPresentation(mActivity, display);
        p.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // hide() clears mPresentation before dismissing, so only dismissals from elsewhere
                // get past this check. A stale panel cannot clear its replacement.
                if (mPresentation != p) return;
                mHandler.removeCallbacks(mPoll);
                Companion.setEnabled(false);
                mPresentation = null;
                // Posted so the new lookup runs after this dismissal has finished.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        update("panel closed");
                    }
                });
            }
        });
        try {
            p.show();
        } catch (WindowManager.InvalidDisplayException
                 | IllegalStateException windowPlumbing) {
            // A failed show leaves no panel and the native side off. The next display event or
            // resume tries again.
            return;
        }
        mPresentation = p;
        // A new panel starts the touch split afresh.
        mRouter.reset();
        // Log the session once the panel has had time to lay out.
        // Skipped if the panel was closed or replaced within the 800 ms.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPresentation != p || p.view == null) return;
                TouchDiag.dumpSession(mActivity, display.getDisplayId(),
                        p.view.getWidth(), p.view.getHeight(),
                        mActivity.getWindowManager().getDefaultDisplay()
                                .getDisplayId(),
                        "panel opened, window "
                                + (mPrefs.getBoolean(KEY_FOCUSABLE, false)
                                    ? "focusable" : "not focusable")
                                + ", mode " + mPrefs.getInt(KEY_MODE, 0));
            }
        }, 800);
        // The native side is on only while a panel is shown. hide() and the dismiss listener both
        // turn it off.
        Companion.setEnabled(true);
        mHandler.removeCallbacks(mPoll);
        mHandler.post(mPoll);
    }

    private void hide() {
        mHandler.removeCallbacks(mPoll);
        Companion.setEnabled(false);
        // Callers check that mPresentation is non-null first. It is cleared before dismiss so the
        // dismiss listener ignores this panel.
        final PanelPresentation p = mPresentation;
        mPresentation = null;
        try {
            p.dismiss();
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public void onDisplayAdded(int id) {
        update("display " + id + " added");
    }

    @Override
    public void onDisplayRemoved(int id) {
        update("display " + id + " removed");
    }

    @Override
    public void onDisplayChanged(int id) {
        // A change is re-checked without logging, so a display that turns invalid or private loses
        // the panel.
        update(null);
    }

    private void feedback(View v, int kind) {
        // Kind 2 gets the long-press haptic and a 24 ms buzz; anything else gets the key haptic
        // and a 10 ms buzz.
        int type = kind == 2
                ? HapticFeedbackConstants.LONG_PRESS : HapticFeedbackConstants.VIRTUAL_KEY;
        try {
            v.performHapticFeedback(type,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            v.playSoundEffect(SoundEffectConstants.CLICK);
            Vibrator vib = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vib != null && vib.hasVibrator()) {
                vib.vibrate(kind == 2 ? 24 : 10);
            }
        } catch (RuntimeException ignored) {
        }
    }

    final class PanelPresentation extends Presentation {

        CompanionView view;

        PanelPresentation(Context outer, Display display) {
            super(outer, display);
        }

        @Override
        protected void onCreate(Bundle saved) {
            super.onCreate(saved);
            int add = WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            // Read once at creation, so a change to panel_focusable applies only to the next
            // panel. Without focus, the game keeps the hardware keys.
            if (!mPrefs.getBoolean(KEY_FOCUSABLE, false)) {
                add |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            } else {
                // Touches outside a focusable panel window still go to the windows behind it.
                add |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            }
            getWindow().addFlags(add);

            view = new CompanionView(getContext());
            view.setSender(new CompanionView.Sender() {
                @Override
                public void send(String command) {
                    Companion.command(command);
                }
            });
            view.setPad(new CompanionView.Pad() {
                @Override
                public void move(float dx, float dy, int buttons) {
                    Companion.touchpad(dx, dy, buttons);
                }
            });
            view.setFeedback(new CompanionView.Feedback() {
                @Override
                public void tap(int kind) {
                    feedback(view, kind);
                }
            });
            view.setModeListener(new CompanionView.ModeListener() {
                @Override
                public void modeChanged(int mode) {
                    // Modes picked on the panel are saved, and portApply() and the next panel read
                    // them back.
                    mPrefs.edit().putInt(KEY_MODE, mode).apply();
                }
            });
            view.setMode(mPrefs.getInt(KEY_MODE, 0));
            setContentView(view);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent e) {
            // Every event that reaches the panel window is reported and
            // taught to the router.
            TouchDiag.event(TouchDiag.PANEL, e, "panel-window");
            mRouter.learn(e);
            return super.dispatchTouchEvent(e);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // A focusable panel passes its keys on to the game activity.
            if (mPrefs.getBoolean(KEY_FOCUSABLE, false)) {
                return mActivity.dispatchKeyEvent(event);
            }
            return super.dispatchKeyEvent(event);
        }
    }
}
