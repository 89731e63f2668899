/*
 * Each entry of radii is one circle. Every onDraw paints the circles still inside the limit, grows
 * each by STEP, drops those past the limit, adds a new circle when the newest is far enough out,
 * and schedules the next frame. start and stop only flip started and reset the list, so the frame
 * loop runs just while started is true.
 */
package com.fenvovik.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Alarm animation: while started, circles spread from the centre and fade out as they grow.
 */
public class DiffuseView extends View {

    private static final int FRAME_MS = 30;
    private static final float STEP = 2f;
    private static final float GAP = 40f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Float> radii = new ArrayList<>();
    private boolean started;

    public DiffuseView(Context context) {
        super(context);
    }

    public DiffuseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        // A call while already running is ignored, so it does not reset the circles.
        if (!started) {
            started = true;
            radii.clear();
            radii.add(0f);
            invalidate();
        }
    }

    public void stop() {
        started = false;
        radii.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!started) {
            return;
        }
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The limit is half the smaller side, but at least 1 to avoid dividing by zero before
        // layout. Example: a 200 by 100 view gives 50, and a circle at 25 is drawn with alpha 127.
        float max = Math.max(1f, Math.min(cx, cy));
        for (int i = radii.size() - 1; i >= 0; i--) {
            float r = radii.get(i);
            if (r > max) {
                radii.remove(i);
                continue;
            }
            paint.setColor(0xFFFA0202);
            paint.setAlpha((int) (255 * (1 - r / max)));
            canvas.drawCircle(cx, cy, r, paint);
            radii.set(i, r + STEP);
        }
        // A new circle starts once the newest one has moved GAP away from the centre.
        if (radii.isEmpty() || radii.get(radii.size() - 1) >= GAP) {
            radii.add(0f);
        }
        postInvalidateDelayed(FRAME_MS);
    }
}
