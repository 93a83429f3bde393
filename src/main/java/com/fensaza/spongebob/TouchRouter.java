package com.fensaza.spongebob;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Decides which events come from the bottom touchscreen and maps them into the bottom panel's
 * coordinates.
 *
 * Any touch tagged with the panel display id is definitive; once seen, its device is
 * remembered (persisted across restarts). Other devices are judged by their display
 * association, the remembered identity, or their touch range's aspect ratio, and the verdict
 * is cached per device.
 */
final class TouchRouter {

    /**
     * The learned descriptor is stored under this key so that it survives restarts.
     */
    private static final String KEY_DESC = "bottom_touch_desc";

    private final Context mCtx;

    private final SharedPreferences mPrefs;

    /**
     * The cache maps a device id to its verdict. It is cleared by reset() and whenever a different
     * device is learned.
     */
    private final Map<Integer, Boolean> mVerdict = new HashMap<>();

    /** Descriptor of the learned bottom touchscreen device, or null until one is seen. */
    private String mLearned;

    TouchRouter(Context ctx) {
        mCtx = ctx;
        // The app uses the same prefs name for panel_focusable.
        mPrefs = ctx.getSharedPreferences("spongebob", Context.MODE_MULTI_PROCESS);
        mLearned = mPrefs.getString(KEY_DESC, null);
    }

    /** Forget per-session verdicts (the learned device survives restarts). */
    void reset() {
        mVerdict.clear();
    }

    /** Treat this event's device as the bottom touchscreen, from now on and for next time. */
    void learn(MotionEvent event) {
        InputDevice d = InputDevice.getDevice(event.getDeviceId());
        if (d == null || d.getDescriptor() == null) {
            return;
        }
        // The prefs are written and the cache cleared only when the device changes; repeated
        // touches from the same device only refresh its cached verdict.
        if (!d.getDescriptor().equals(mLearned)) {
            mLearned = d.getDescriptor();
            mPrefs.edit().putString(KEY_DESC, mLearned).apply();
            mVerdict.clear();
            TouchDiag.log("learned bottom touchscreen: "
                    + TouchDiag.deviceLabel(event.getDeviceId()) + " " + mLearned);
        }
        mVerdict.put(event.getDeviceId(), true);
    }

    /**
     * True when this event came from the bottom touchscreen (so it should be rendered on the
     * bottom-screen panel view rather than on the game).
     */
    boolean isBottom(MotionEvent event, int panelDisplay, int panelW, int panelH) {
        // A tag for the default display cannot tell the screens apart, so only a panel display
        // that is not the default counts as proof.
        if (TouchDiag.displayIdOf(event) == panelDisplay && panelDisplay != Display.DEFAULT_DISPLAY) {
            learn(event);
            return true;
        }
        // Cache the verdict per device.
        Boolean v = mVerdict.get(event.getDeviceId());
        if (v == null) {
            // The decision runs once per device id. A non-touchscreen device is cached as false
            // too.
            v = decide(event.getDeviceId(), panelDisplay, panelW, panelH);
            mVerdict.put(event.getDeviceId(), v);
        }
        return v;
    }

    private Boolean decide(int deviceId, int panelDisplay, int panelW, int panelH) {
        InputDevice d = InputDevice.getDevice(deviceId);
        // A device that has disappeared, or that is not a touchscreen, is never treated as bottom.
        if (d == null
                || (d.getSources() & InputDevice.SOURCE_TOUCHSCREEN)
                != InputDevice.SOURCE_TOUCHSCREEN) {
            return false;
        }
        String why = null;
        // 1) The device is associated with the panel display.
        if (TouchDiag.associatedDisplay(d) == panelDisplay
                && panelDisplay != Display.DEFAULT_DISPLAY) {
            why = "bound to the panel display";
        } else if (mLearned != null && mLearned.equals(d.getDescriptor())) {
            // 2) Learned identity from an earlier touch.
            why = "remembered as bottom";
        } else if (byRange(d, panelW, panelH)) {
            // 3) Only this touchscreen's range has the panel's aspect.
            why = "range matches the bottom screen's aspect";
        }
        // This is logged once per device for as long as the cache lasts.
        TouchDiag.log("device " + TouchDiag.deviceLabel(deviceId) + " -> "
                + (why != null ? "BOTTOM (" + why + ")" : "top/other"));
        return why != null;
    }

    /**
     * True when there are at least two touchscreens and the target is the only one whose
     * advertised range matches the panel's aspect (within 4%).
     */
    private boolean byRange(InputDevice target, int panelW, int panelH) {
        if (panelW <= 0 || panelH <= 0) {
            return false;
        }
        double want = (double) panelW / panelH;
        int touchscreens = 0;
        boolean targetMatches = false;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice cand = InputDevice.getDevice(id);
            if (cand == null
                    || (cand.getSources() & InputDevice.SOURCE_TOUCHSCREEN)
                    != InputDevice.SOURCE_TOUCHSCREEN) {
                continue;
            }
            InputDevice.MotionRange rx = cand.getMotionRange(MotionEvent.AXIS_X,
                    InputDevice.SOURCE_TOUCHSCREEN);
            InputDevice.MotionRange ry = cand.getMotionRange(MotionEvent.AXIS_Y,
                    InputDevice.SOURCE_TOUCHSCREEN);
            // A device with no usable ranges is not counted as a touchscreen.
            if (rx == null || ry == null || ry.getMax() <= 0) {
                continue;
            }
            touchscreens++;
            // The maximum is inclusive, so the span is max+1. For example, maxima of 1079 and 1239
            // give 1080/1240 ≈ 0.871, which matches a 1080x1240 panel; 4% of that is about ±0.035.
            double ratio = (rx.getMax() + 1.0f) / (ry.getMax() + 1.0f);
            boolean match = Math.abs(ratio - want) / want < 0.04;
            if (cand.getId() == target.getId()) {
                targetMatches = match;
            } else if (match) {
                // This returns as soon as any other device matches, even before the target has
                // been seen.
                return false; // two devices match - no identity to claim
            }
        }
        // With a single touchscreen the result is false, because there is nothing to tell it apart
        // from.
        return touchscreens >= 2 && targetMatches;
    }

    /**
     * Returns a copy of the event with bottom-panel-local coordinates.
     *
     * If the event already reports the panel display id and lies within the panel's size on
     * both axes, it is kept as is; otherwise its coordinates are scaled from the game window's
     * size to the panel's.
     */
    static MotionEvent mapped(MotionEvent event, Activity game, View panel, int panelDisplay) {
        // The copy comes from obtain(), so the caller must recycle it, and it must do so on the
        // early return too.
        MotionEvent e = MotionEvent.obtain(event);
        float x = event.getX();
        float y = event.getY();
        View top = game.getWindow().getDecorView();
        int w = panel.getWidth();
        int h = panel.getHeight();
        // Before layout the sizes are 0. In that case the copy is returned unchanged, which also
        // avoids dividing by zero.
        if (w <= 0 || h <= 0 || top.getWidth() <= 0 || top.getHeight() <= 0) {
            return e;
        }
        boolean onPanel = TouchDiag.displayIdOf(event) == panelDisplay
                && panelDisplay != Display.DEFAULT_DISPLAY;
        // The 1px slack lets touches on the last row or column stay unscaled.
        if (onPanel && x <= w + 1 && y <= h + 1) {
            // Already panel-local.
        } else {
            // For example, with a 1920x1080 top window and a 1080x1240 panel, (960,540) maps to
            // (540,620).
            x = x / top.getWidth() * w;
            y = y / top.getHeight() * h;
        }
        e.setLocation(x, y);
        return e;
    }
}
