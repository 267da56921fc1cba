package com.aliyun.iot.sw16nb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elvitix.hlksw16nb.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel picker over a list of texts, such as "00" to "23". The selected text sits in the middle,
 * larger and darker, with its neighbours above and below; the list wraps around. Dragging moves
 * the wheel, and on release it settles on the nearest text and reports it.
 */
public class TimeSelectView extends View {

    /** Rows visible in the view's height. */
    private static final int VISIBLE_ROWS = 5;

    private List<String> mDataList = new ArrayList<>();
    private int mCurrentSelected = 0;
    /** Drag offset of the wheel from the selected row, in px, kept within half a row. */
    private float mMoveLen = 0;
    private float mLastDownY;

    private Paint mPaint;
    private int mSelectedColor;
    private int mNormalColor;

    private onSelectListener mSelectListener;

    public TimeSelectView(Context context) {
        super(context);
        init(context);
    }

    public TimeSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimeSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mSelectedColor = ContextCompat.getColor(context, R.color.time_select_selected);
        mNormalColor = ContextCompat.getColor(context, R.color.time_select_normal);
    }

    public void setOnSelectListener(onSelectListener listener) {
        mSelectListener = listener;
    }

    /**
     * Replaces the texts and selects the first one, without reporting it.
     */
    public void setData(List<String> datas) {
        mDataList = datas;
        mCurrentSelected = 0;
        mMoveLen = 0;
        invalidate();
    }

    /**
     * Selects the text at the given index, without reporting it. An index outside the list is
     * ignored.
     */
    public void setSelected(int selected) {
        if (selected < 0 || selected >= mDataList.size()) {
            return;
        }
        mCurrentSelected = selected;
        mMoveLen = 0;
        invalidate();
    }

    private int wrap(int index) {
        int size = mDataList.size();
        return ((index % size) + size) % size;
    }

    private float getRowHeight() {
        return getHeight() / (float) VISIBLE_ROWS;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDataList.isEmpty()) {
            return;
        }
        float rowHeight = getRowHeight();
        float maxTextSize = rowHeight * 0.6f;
        float minTextSize = rowHeight * 0.35f;
        float centerY = getHeight() / 2f;
        int half = VISIBLE_ROWS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            float y = centerY + i * rowHeight + mMoveLen;
            // 0 in the middle, 1 at the top or bottom edge.
            float distance = Math.min(1f, Math.abs(y - centerY) / (centerY == 0 ? 1 : centerY));
            mPaint.setTextSize(maxTextSize - (maxTextSize - minTextSize) * distance);
            mPaint.setColor(i == 0 ? mSelectedColor : mNormalColor);
            mPaint.setAlpha((int) (255 * (1 - 0.7f * distance)));
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            float baseline = y - (fm.ascent + fm.descent) / 2;
            canvas.drawText(mDataList.get(wrap(mCurrentSelected + i)), getWidth() / 2f, baseline, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDataList.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastDownY = event.getY();
                // Keeps a scrolling parent from taking the drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                float rowHeight = getRowHeight();
                mMoveLen += event.getY() - mLastDownY;
                mLastDownY = event.getY();
                // Dragging down brings the previous text to the middle, dragging up the next.
                while (rowHeight > 0 && mMoveLen > rowHeight / 2) {
                    mCurrentSelected = wrap(mCurrentSelected - 1);
                    mMoveLen -= rowHeight;
                }
                while (rowHeight > 0 && mMoveLen < -rowHeight / 2) {
                    mCurrentSelected = wrap(mCurrentSelected + 1);
                    mMoveLen += rowHeight;
                }
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mMoveLen = 0;
                invalidate();
                if (mSelectListener != null) {
                    mSelectListener.onSelect(mDataList.get(mCurrentSelected));
                }
                break;
        }
        return true;
    }

    public interface onSelectListener {
        void onSelect(String text);
    }
}
