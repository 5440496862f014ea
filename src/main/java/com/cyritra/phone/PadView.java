package com.cyritra.phone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Full-screen multi-touch pad. Only the finger coordinates are reported:
 *
 *   finger count == last count:
 *     1 finger  -> relative orbit drag    -> axes 0 (dx), 1 (dy)
 *     2 fingers -> two-finger pan + pinch -> axes 2 (dx), 3 (dy), 4 (ln span)
 *
 * Deltas are split per finger-count episode; the first frame after the count
 * changes is suppressed. Everything is emitted in screen fractions
 * (dx/width, dy/width) so drag feel does not change with the phone's aspect
 * ratio, and pinch as ln(span ratio) so the two directions of a pinch are
 * symmetric.
 */
public final class PadView extends View {

    public interface Sink { void touch(int axis, float v); }

    private final Sink sink;
    private final Paint grid = new Paint();
    private final Paint text = new Paint();
    private final Paint dot = new Paint();
    private final float[] px = new float[2], py = new float[2];
    private int nDown;

    private int lastCount;
    private float lastX, lastY, lastSpan;

    public PadView(Context ctx, Sink sink) {
        super(ctx);
        this.sink = sink;
        grid.setColor(Color.rgb(48, 54, 64));
        grid.setStrokeWidth(2);
        text.setColor(Color.rgb(140, 150, 165));
        text.setTextAlign(Paint.Align.CENTER);
        dot.setColor(Color.rgb(240, 180, 60));
        dot.setAlpha(140);
    }

    @Override protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        c.drawColor(Color.rgb(28, 32, 38));
        for (float x = w / 6f; x < w; x += w / 6f) c.drawLine(x, 0, x, h, grid);
        for (float y = w / 6f; y < h; y += w / 6f) c.drawLine(0, y, w, y, grid);
        text.setTextSize(w / 22f);
        c.drawText("1 finger: orbit", w / 2f, h / 2f - w / 14f, text);
        c.drawText("2 fingers: pan     pinch: zoom", w / 2f, h / 2f, text);
        for (int i = 0; i < nDown && i < 2; i++)
            c.drawCircle(px[i], py[i], w / 12f, dot);
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        int n = ev.getPointerCount();
        // The width is at least 1, so deltas never divide by zero before layout.
        float w = Math.max(1, getWidth());
        // Only the first two pointers are used. A third finger counts toward nDown but changes no
        // deltas.
        int use = Math.min(n, 2);
        float cx = 0, cy = 0, span = 0;
        for (int i = 0; i < use; i++) {
            cx += ev.getX(i); cy += ev.getY(i);
            px[i] = ev.getX(i); py[i] = ev.getY(i);
        }
        // Every touch event has at least one pointer, so use is never 0.
        cx /= use; cy /= use;
        if (use == 2) span = (float) Math.hypot(
                ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1));

        int act = ev.getActionMasked();
        if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
            // After a full release lastCount is 0. The next ACTION_DOWN only records a position
            // and emits nothing.
            nDown = 0; lastCount = 0; invalidate(); return true;
        }
        // A finger going up: the still-down set is everything but that pointer.
        nDown = act == MotionEvent.ACTION_POINTER_UP ? n - 1 : n;

        // Deltas are sent only while the finger count matches the previous event, so a count
        // change never shows up as a jump.
        if (act == MotionEvent.ACTION_MOVE && use == lastCount) {
            // Both axes are divided by width. On a 1080 px wide screen, a 108 px drag either way
            // gives 0.1.
            float dx = (cx - lastX) / w, dy = (cy - lastY) / w;
            if (use == 1) {
                sink.touch(0, dx);
                sink.touch(1, dy);
            } else {
                sink.touch(2, dx);
                sink.touch(3, dy);
                // Spans of 10 px or less are skipped to avoid log(0) and huge ratios when fingers
                // nearly touch. Going from 200 to 220 px gives ln(1.1) = 0.095, and the reverse
                // gives -0.095.
                if (lastSpan > 10 && span > 10)
                    sink.touch(4, (float) Math.log(span / lastSpan));
            }
        }
        // -1 never matches a finger count, so the next move starts a new episode.
        lastCount = act == MotionEvent.ACTION_POINTER_UP ? -1 : use;
        lastX = cx; lastY = cy; lastSpan = span;
        invalidate();
        return true;
    }
}
