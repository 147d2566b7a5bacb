// Stand-in for BubbleSeekBar (com.xw.repo:bubbleseekbar 3.20, served only by JCenter, which is gone): a plain
// seek bar (no bubble) keeping a float min / max / progress, drawing a track, the progress and a thumb (and the
// section texts when asked). Dragging it reports onProgressChanged, and on release getProgressOnActionUp and
// getProgressOnFinally (fromUser true); setProgress reports onProgressChanged and getProgressOnFinally (fromUser
// false), as the real one. XML attributes (a subset of the real ones): bsb_min, bsb_max, bsb_progress,
// bsb_section_count, bsb_is_float_type, bsb_show_section_text (res/values/stubs.xml).
package com.xw.repo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;


import net.valbenor.sounds.R;

import java.math.BigDecimal;

public class BubbleSeekBar extends View {
    private float mMin;
    private float mMax;
    private float mProgress;
    private int mSectionCount;
    private boolean isFloatType;
    private boolean isShowSectionText;
    private int mTrackColor;
    private int mSecondTrackColor;
    private int mThumbColor;
    private SparseArray<String> mSectionTextArray = new SparseArray<>();
    private OnProgressChangedListener mProgressListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public BubbleSeekBar(Context context) {
        this(context, null);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleSeekBar, defStyleAttr, 0);
        mMin = a.getFloat(R.styleable.BubbleSeekBar_bsb_min, 0f);
        mMax = a.getFloat(R.styleable.BubbleSeekBar_bsb_max, 100f);
        mProgress = a.getFloat(R.styleable.BubbleSeekBar_bsb_progress, mMin);
        mSectionCount = a.getInteger(R.styleable.BubbleSeekBar_bsb_section_count, 10);
        isFloatType = a.getBoolean(R.styleable.BubbleSeekBar_bsb_is_float_type, false);
        isShowSectionText = a.getBoolean(R.styleable.BubbleSeekBar_bsb_show_section_text, false);
        // The colours here are fixed grays that change only through the setters; the real view
        // reads them from bsb_track_color, bsb_second_track_color and bsb_thumb_color.
        mTrackColor = Color.LTGRAY;
        mSecondTrackColor = Color.DKGRAY;
        mThumbColor = mSecondTrackColor;
        a.recycle();
        if (mMin > mMax) {
            float tmp = mMax;
            mMax = mMin;
            mMin = tmp;
        }
        if (mSectionCount <= 0) {
            mSectionCount = 10;
        }
        mProgress = Math.max(mMin, Math.min(mMax, mProgress));
        float sectionValue = (mMax - mMin) / mSectionCount;
        for (int i = 0; i <= mSectionCount; i++) {
            float value = mMin + sectionValue * i;
            mSectionTextArray.put(i, isFloatType ? float2String(value) : (int) value + "");
        }
    }

    private static String float2String(float value) {
        return String.valueOf(BigDecimal.valueOf(value).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue());
    }

    public int getProgress() {
        return Math.round(mProgress);
    }

    public float getProgressFloat() {
        return BigDecimal.valueOf(mProgress).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    public void setProgress(float progress) {
        mProgress = progress;
        if (mProgressListener != null) {
            mProgressListener.onProgressChanged(this, getProgress(), getProgressFloat(), false);
            mProgressListener.getProgressOnFinally(this, getProgress(), getProgressFloat(), false);
        }
        postInvalidate();
    }

    public void setOnProgressChangedListener(OnProgressChangedListener onProgressChangedListener) {
        mProgressListener = onProgressChangedListener;
    }

    public void setCustomSectionTextArray(CustomSectionTextArray customSectionTextArray) {
        mSectionTextArray = customSectionTextArray.onCustomize(mSectionCount, mSectionTextArray);
        postInvalidate();
    }

    // The real one moves its bubble window after the container scrolled; this one has no bubble.
    public void correctOffsetWhenContainerOnScrolling() {
    }

    public void setTrackColor(int trackColor) {
        mTrackColor = trackColor;
        invalidate();
    }

    public void setSecondTrackColor(int secondTrackColor) {
        mSecondTrackColor = secondTrackColor;
        invalidate();
    }

    public void setThumbColor(int thumbColor) {
        mThumbColor = thumbColor;
        invalidate();
    }

    private float thumbRadius() {
        return 8 * density;
    }

    private float left() {
        return getPaddingLeft() + thumbRadius();
    }

    private float right() {
        return getWidth() - getPaddingRight() - thumbRadius();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float height = thumbRadius() * 2 + (isShowSectionText ? 16 * density : 0);
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getPaddingTop() + thumbRadius();
        float x1 = left();
        float x2 = right();
        float thumbX = mMax > mMin ? x1 + (x2 - x1) * (mProgress - mMin) / (mMax - mMin) : x1;
        mPaint.setStrokeWidth(2 * density);
        mPaint.setColor(mTrackColor);
        canvas.drawLine(thumbX, y, x2, y, mPaint);
        mPaint.setStrokeWidth(4 * density);
        mPaint.setColor(mSecondTrackColor);
        canvas.drawLine(x1, y, thumbX, y, mPaint);
        mPaint.setColor(mThumbColor);
        canvas.drawCircle(thumbX, y, thumbRadius(), mPaint);
        if (isShowSectionText) {
            mPaint.setTextSize(12 * density);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setColor(mTrackColor);
            for (int i = 0; i <= mSectionCount; i++) {
                String text = mSectionTextArray.get(i);
                if (text != null) {
                    canvas.drawText(text, x1 + (x2 - x1) * i / mSectionCount, y + thumbRadius() + 14 * density, mPaint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x1 = left();
        float x2 = right();
        float fraction = x2 > x1 ? Math.max(0f, Math.min(1f, (event.getX() - x1) / (x2 - x1))) : 0f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
                mProgress = mMin + (mMax - mMin) * fraction;
                invalidate();
                if (mProgressListener != null) {
                    mProgressListener.onProgressChanged(this, getProgress(), getProgressFloat(), true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                mProgress = mMin + (mMax - mMin) * fraction;
                invalidate();
                if (mProgressListener != null) {
                    mProgressListener.getProgressOnActionUp(this, getProgress(), getProgressFloat());
                    mProgressListener.getProgressOnFinally(this, getProgress(), getProgressFloat(), true);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    public interface CustomSectionTextArray {
        SparseArray<String> onCustomize(int sectionCount, SparseArray<String> array);
    }
}
