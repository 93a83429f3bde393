/*
 * Runs a two-screen touch test. The activity fills the top screen with a TouchTestView, and
 * onResume shows a Presentation with a second TouchTestView on the display that BottomScreen.find
 * returns. Each window's dispatchTouchEvent reports its events to TouchDiag, and the bottom window
 * also teaches TouchRouter which device is the bottom touchscreen. Top-window events that the
 * router judges to come from that device are mapped and dispatched into the bottom view instead. A
 * 200 ms tick copies TouchDiag's counters into both views, and onPause cancels all posted work and
 * dismisses the presentation.
 */
package com.fensaza.spongebob;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

/**
 * Built-in touch test. Shows a touch canvas on the top screen and, as a presentation, on the
 * bottom display, and counts the touches that reach each window, so it is visible which screen
 * still receives input.
 *
 * The bottom window's flags follow the {@code panel_focusable} pref.
 */
public class TouchTestActivity extends Activity {

    private TouchTestView mTop;

    private TestPresentation mBottom;

    /**
     * Set only after the presentation shows successfully, and passed to TouchRouter and TouchDiag
     * as the panel display id.
     */
    private int mBottomId = -1;

    /**
     * Read in onResume before the presentation is created, so TestPresentation.onCreate picks its
     * window flags from the current pref value.
     */
    private boolean mFocusable;

    /** Separates bottom-screen input from top-screen input. */
    private TouchRouter mRouter;

    /**
     * Runs both the one-off session dump and the repeating mTick; onPause removes everything
     * posted here at once.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Gives TouchDiag the context it needs to write the log file; until this runs, its lines
        // reach logcat only.
        TouchDiag.init(this);
        mRouter = new TouchRouter(this);
        mTop = new TouchTestView(this);
        setContentView(mTop);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        Display bottom = BottomScreen.find(this, dm, "touch test");
        mFocusable = getSharedPreferences("spongebob", 0).getBoolean("panel_focusable", false);
        // onPause clears mBottom, so each resume builds a fresh presentation. If show fails,
        // mBottom is cleared so the rest of the activity behaves as if there were no bottom
        // screen.
        if (bottom != null && mBottom == null) {
            mBottom = new TestPresentation(this, bottom);
            try {
                mBottom.show();
                mBottomId = bottom.getDisplayId();
            } catch (WindowManager.InvalidDisplayException | IllegalStateException e) {
                mBottom = null;
            }
        }
        // Runs 800 ms later and reads the bottom view's size at that moment, since getWidth and
        // getHeight are 0 before layout. dumpSession also resets TouchDiag's counters, so the
        // on-screen counts start over here.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBottom != null && mBottom.view != null) {
                    TouchDiag.dumpSession(TouchTestActivity.this, mBottomId,
                            mBottom.view.getWidth(), mBottom.view.getHeight(),
                            getWindowManager().getDefaultDisplay().getDisplayId(), "touch test");
                } else {
                    TouchDiag.dumpSession(TouchTestActivity.this, -1, 0, 0,
                            getWindowManager().getDefaultDisplay().getDisplayId(),
                            "touch test, no bottom screen");
                }
            }
        }, 800L);
        mHandler.post(mTick);
    }

    @Override
    protected void onPause() {
        // Drops both the pending dump and mTick's next run, so nothing writes to the dismissed
        // presentation's view.
        mHandler.removeCallbacksAndMessages(null);
        if (mBottom != null) {
            try {
                mBottom.dismiss();
            } catch (RuntimeException e) {
                // window already gone
            }
            mBottom = null;
        }
        super.onPause();
    }

    /** Counts anything that reaches the top window at all. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event is counted here before routing, so the top-window count also includes downs
        // that are later forwarded.
        TouchDiag.event(TouchDiag.ACTIVITY, ev, "top-window");
        // Bottom-screen input that lands here is forwarded to the bottom view.
        if (mBottom != null && mBottom.view != null && mBottom.view.getWidth() > 0
                && mRouter.isBottom(ev, mBottomId, mBottom.view.getWidth(), mBottom.view.getHeight())) {
            // The width check skips routing until the bottom view has been laid out. mapped
            // returns a copy, which is dispatched and then recycled; ev itself belongs to the
            // framework. Example: top window 1080x1920, bottom view 1080x1240, and an event at
            // (540, 960) that is not tagged with the panel display maps to (540, 620). Returning
            // true keeps the top view from seeing it.
            MotionEvent forwarded = TouchRouter.mapped(ev, this, mBottom.view, mBottomId);
            TouchDiag.event(TouchDiag.FORWARDED, forwarded, "forwarded-to-bottom");
            mBottom.view.dispatchTouchEvent(forwarded);
            forwarded.recycle();
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** The bottom screen, shown as a presentation. */
    private final class TestPresentation extends Presentation {
        TouchTestView view;

        TestPresentation(Context context, Display display) {
            super(context, display);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // FLAG_SPLIT_TOUCH lets pointers be split across windows. When the pref is on, the
            // window can take focus and NOT_TOUCH_MODAL lets touches outside it pass to windows
            // behind; otherwise NOT_FOCUSABLE leaves focus and keys with the activity.
            int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
            if (mFocusable) {
                flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            } else {
                flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            }
            getWindow().addFlags(flags);
            view = new TouchTestView(getContext());
            setContentView(view);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // learn stores this event's device as the bottom touchscreen, so isBottom recognizes
            // the same device's events when they later arrive at the top window.
            TouchDiag.event(TouchDiag.PANEL, ev, "bottom-window");
            mRouter.learn(ev);
            return super.dispatchTouchEvent(ev);
        }

        /** When the bottom window is focusable, its keys are handed to the Activity. */
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // When focusable, the presentation receives keys, so they are passed to the activity,
            // where Back finishes it.
            if (mFocusable) {
                return TouchTestActivity.this.dispatchKeyEvent(event);
            }
            return super.dispatchKeyEvent(event);
        }
    }

    /** Refreshes the counters on both screens every 200 ms. */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            String[] info = new String[6];
            info[0] = "Touches that reached the bottom window:   "
                    + TouchDiag.count(TouchDiag.PANEL);
            info[1] = "Touches that reached the top (game) window: "
                    + TouchDiag.count(TouchDiag.ACTIVITY);
            // TouchDiag counts only ACTION_DOWN, so each line shows touches started, not events.
            info[2] = "  ... of those forwarded to the bottom:  "
                    + TouchDiag.count(TouchDiag.FORWARDED);
            info[3] = "Last device: " + TouchDiag.lastDevice();
            info[4] = mBottom == null
                    ? "No bottom screen found."
                    : "Bottom display id " + mBottomId
                    + (mFocusable ? ", window focusable" : ", window not focusable");
            info[5] = "Touch each screen. Back = leave. Share log has the details.";
            if (mTop != null) {
                mTop.setInfo("TOUCH TEST - top screen", info);
            }
            if (mBottom != null && mBottom.view != null) {
                mBottom.view.setInfo("TOUCH TEST - bottom screen", info);
            }
            // Reschedules itself until onPause removes it.
            mHandler.postDelayed(this, 200);
        }
    };
}
