package com.aliyun.iot.sw16nb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.elvitix.hlksw16nb.R;

/**
 * Radar-like scan animation: a dot in the middle and rings that grow out of it and fade. The
 * rings run from startAnim() on, for as long as the view is drawn.
 */
public class WaveView extends View {

    /** Time one ring takes to grow from the centre to the edge, in ms. */
    private static final long WAVE_DURATION = 2000;
    /** Rings on screen at once, evenly spaced in time. */
    private static final int WAVE_COUNT = 3;

    private Paint mPaint;
    private boolean isRunning = false;
    private long mStartTime;

    public WaveView(Context context) {
        super(context);
        init(context);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(ContextCompat.getColor(context, R.color.wave_view_color));
    }

    /**
     * Starts (or restarts) the rings from the centre.
     */
    public void startAnim() {
        isRunning = true;
        mStartTime = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxRadius = Math.min(cx, cy);
        float dotRadius = maxRadius / 6;

        if (isRunning) {
            long elapsed = SystemClock.uptimeMillis() - mStartTime;
            for (int i = 0; i < WAVE_COUNT; i++) {
                // Ring i starts i/WAVE_COUNT of a period after ring 0, so they never overlap.
                long ringTime = elapsed - i * WAVE_DURATION / WAVE_COUNT;
                if (ringTime < 0) {
                    continue;
                }
                float fraction = (ringTime % WAVE_DURATION) / (float) WAVE_DURATION;
                mPaint.setAlpha((int) (255 * (1 - fraction) * 0.6f));
                canvas.drawCircle(cx, cy, dotRadius + (maxRadius - dotRadius) * fraction, mPaint);
            }
            postInvalidateOnAnimation();
        }

        mPaint.setAlpha(255);
        canvas.drawCircle(cx, cy, dotRadius, mPaint);
    }
}
