/*
 * Draws a touch test canvas. onTouchEvent stores the latest finger position and a trail of up to
 * 60 points. onDraw paints a grid background, the title and info lines pushed in through setInfo,
 * the trail as line segments, and a dot at the last position. Touch handling and setInfo both call
 * invalidate, so every event or info update schedules a redraw.
 */
package com.fensaza.spongebob;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Fullscreen touch canvas: a dot follows the finger, a trail shows the last moves, the header shows live counters. */
public class TouchTestView extends View {

    private static final class Pt {
        float x;
        float y;
        long t;

        Pt(float x, float y, long t) {
            this.x = x;
            this.y = y;
            this.t = t;
        }
    }

    /**
     * Oldest point first; cleared on each ACTION_DOWN and capped at 60 entries by dropping index
     * 0.
     */
    private final List<Pt> trail = new ArrayList<>();

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String[] lines = new String[0];

    private String title = "";

    /**
     * True from ACTION_DOWN until UP or CANCEL; it turns the finger dot solid yellow while
     * pressed.
     */
    private boolean down;

    private float fx;

    private float fy;

    public TouchTestView(Context context) {
        super(context);
    }

    /** Called from the activity to update the diagnostics. */
    public void setInfo(String title, String[] lines) {
        this.title = title;
        this.lines = lines;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        fx = e.getX();
        fy = e.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            down = true;
            trail.clear();
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            down = false;
        }
        // Up and cancel positions are added too, so the trail ends where the finger lifted.
        // Returning true claims the gesture, so the view keeps receiving its moves.
        trail.add(new Pt(fx, fy, e.getEventTime()));
        if (trail.size() > 60) {
            trail.remove(0);
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas c) {
        int w = getWidth();
        int h = getHeight();
        // Grows with the shorter side but never shrinks below 1. For example, 1440x2560 gives
        // 1440/1080 = 1.33, while 720x1280 gives 0.67, which is clamped to 1.
        float scale = Math.max(1f, Math.min(w, h) / 1080f);

        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFF0A3A55);
        c.drawRect(0, 0, w, h, p);
        p.setColor(0x22FFFFFF);
        for (int x = 0; x < w; x += 80) {
            c.drawRect(x, 0, x + 2, h, p);
        }
        for (int y = 0; y < h; y += 80) {
            c.drawRect(0, y, w, y + 2, p);
        }

        // Header + diagnostics.
        p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        p.setTextSize(48 * scale);
        p.setColor(0xFFFFD43B);
        c.drawText(title, 40 * scale, 80 * scale, p);
        p.setTypeface(Typeface.SANS_SERIF);
        p.setTextSize(30 * scale);
        p.setColor(0xFFFFFFFF);
        float y = 140 * scale;
        for (String line : lines) {
            c.drawText(line, 40 * scale, y, p);
            y += 42 * scale;
        }

        // Trail.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(6 * scale);
        for (int i = 1; i < trail.size(); i++) {
            p.setColor(0x66FFFFFF);
            c.drawLine(trail.get(i - 1).x, trail.get(i - 1).y, trail.get(i).x, trail.get(i).y, p);
        }
        // Finger dot.
        if (!trail.isEmpty()) {
            // Drawn only once a touch has arrived; fx and fy start at 0.
            p.setStyle(Paint.Style.FILL);
            p.setColor(down ? 0xCCFFD43B : 0x66FFFFFF);
            c.drawCircle(fx, fy, 46 * scale, p);
        }
    }
}
