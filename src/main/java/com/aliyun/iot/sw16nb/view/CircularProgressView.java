/*
 * Draws a full background ring and, over it, a round-capped progress arc whose sweep is mProgress
 * percent of a circle. onSizeChanged fits the ring into the padded area, and onDraw paints both
 * arcs from mProgress. The two setProgress methods change mProgress either at once or through a
 * ValueAnimator, and each redraws the view. Either setProgress cancels a running animator first,
 * so only one animation drives the value at a time.
 */
package com.aliyun.iot.sw16nb.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.elvitix.hlksw16nb.R;

/**
 * Ring that fills clockwise from the top with a progress of 0 to 100.
 */
public class CircularProgressView extends View {

    private Paint mBackPaint;
    private Paint mProgPaint;
    /**
     * Ring bounds, recomputed on each size change and reused by every draw so onDraw allocates
     * nothing.
     */
    private RectF mRectF = new RectF();
    /**
     * Percent filled; it stays within 0-100 because each setter passes its target through limit,
     * and animations run between limited values.
     */
    private int mProgress = 0;
    /**
     * Kept so a later call can cancel it; null until the first animated call.
     */
    private ValueAnimator mAnimator;

    public CircularProgressView(Context context) {
        super(context);
        init(context);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CircularProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Both paints share one stroke width, so the progress arc exactly covers the background
        // ring.
        float strokeWidth = getResources().getDimension(R.dimen.circular_progress_stroke);

        mBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackPaint.setStyle(Paint.Style.STROKE);
        mBackPaint.setStrokeWidth(strokeWidth);
        mBackPaint.setColor(ContextCompat.getColor(context, R.color.circular_progress_back));

        mProgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgPaint.setStyle(Paint.Style.STROKE);
        mProgPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgPaint.setStrokeWidth(strokeWidth);
        mProgPaint.setColor(ContextCompat.getColor(context, R.color.circular_progress_fill));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The ring is the largest circle that fits, with the stroke kept inside the view.
        float half = mProgPaint.getStrokeWidth() / 2;
        // For a 200x120 view without padding, size is 120, left is 40 and top is 0; with a 10 px
        // stroke the rect runs from 45,5 to 155,115.
        float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2;
        mRectF.set(left + half, top + half, left + size - half, top + size - half);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(mRectF, 0, 360, false, mBackPaint);
        // -90 degrees starts the arc at the top; progress 25 gives a 90-degree clockwise sweep.
        canvas.drawArc(mRectF, -90, 360f * mProgress / 100, false, mProgPaint);
    }

    /**
     * Jumps to the given progress, stopping any running animation. Values are kept within 0-100.
     */
    public void setProgress(int progress) {
        if (mAnimator != null) {
            // Cancelled first, otherwise its pending updates would overwrite the value set here.
            mAnimator.cancel();
        }
        mProgress = limit(progress);
        invalidate();
    }

    /**
     * Moves from the current progress to the given one over animTime milliseconds.
     */
    public void setProgress(int progress, long animTime) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Starts from the current value, so a cut-off animation continues from where it stopped.
        mAnimator = ValueAnimator.ofInt(mProgress, limit(progress));
        mAnimator.setDuration(animTime);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    private int limit(int progress) {
        // E.g. 120 becomes 100 and -5 becomes 0.
        return Math.max(0, Math.min(100, progress));
    }
}
