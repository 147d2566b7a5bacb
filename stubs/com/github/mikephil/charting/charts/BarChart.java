// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart 3.1.0, served only by JitPack, not by the
// registry): charts are plain views that keep the data and settings they are given and draw plain bars.
// BarChart: keeps its BarData and axis settings; draws one plain bar per entry, vertical here and
// horizontal in HorizontalBarChart, with the x-axis labels and the values through the formatters.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * Keeps the data and the axis, legend and description objects it is given, and draws one bar per
 * entry of every data set in turn, scaled to the largest y value; unlike MPAndroidChart, it draws
 * no axis lines, grid, legend or description and ignores the touch, scaling and clipping settings.
 */
public class BarChart extends View {
    private BarData mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private Description mDescription = new Description();
    private boolean mDrawValueAboveBar = true;
    private boolean mClipValuesToContent = false;
    private boolean mScaleEnabled = true;
    private boolean mTouchEnabled = true;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(BarData data) {
        mData = data;
        invalidate();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setDescription(Description desc) {
        mDescription = desc;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    public void setClipValuesToContent(boolean enabled) {
        mClipValuesToContent = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    protected boolean isHorizontal() {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (50 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(Math.max(getSuggestedMinimumWidth(), resolveSize(size, widthMeasureSpec)),
                Math.max(getSuggestedMinimumHeight(), resolveSize(size, heightMeasureSpec)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getEntryCount() == 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        // The tallest bar fills the whole height with no top space, and negative values draw as
        // empty bars, unlike MPAndroidChart's axis, which makes room for both.
        float max = mData.getYMax() > 0 ? mData.getYMax() : 1f;
        int n = mData.getEntryCount();
        // Without a formatter no x labels are drawn here, where the library falls back to its
        // default one.
        float labelSpace = mXAxis.isDrawLabelsEnabled() && mXAxis.getValueFormatter() != null
                ? (isHorizontal() ? getWidth() / 4f : 14 * density) : 0f;
        float left = getPaddingLeft() + (isHorizontal() ? labelSpace : 0f);
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom() - (isHorizontal() ? 0f : labelSpace);
        float slot = (isHorizontal() ? bottom - top : right - left) / n;
        int i = 0;
        for (BarDataSet set : mData.getDataSets()) {
            mPaint.setTextSize(set.getValueTextSize() * density);
            for (BarEntry e : set.getValues()) {
                float length = (isHorizontal() ? right - left : bottom - top) * Math.max(0f, e.getY()) / max;
                String value = mData.getValueFormatter().getBarLabel(e);
                String label = labelSpace > 0 ? mXAxis.getValueFormatter().getAxisLabel(e.getX(), mXAxis) : null;
                mPaint.setColor(set.getColor());
                mPaint.setTextAlign(Paint.Align.CENTER);
                if (isHorizontal()) {
                    float y0 = top + slot * i + slot * 0.1f;
                    float y1 = top + slot * (i + 1) - slot * 0.1f;
                    canvas.drawRect(left, y0, left + length, y1, mPaint);
                    mPaint.setColor(Color.BLACK);
                    float textY = (y0 + y1) / 2 + mPaint.getTextSize() / 3;
                    mPaint.setTextAlign(mDrawValueAboveBar ? Paint.Align.LEFT : Paint.Align.RIGHT);
                    canvas.drawText(value, mDrawValueAboveBar ? left + length + 2 * density : Math.max(left + length - 2 * density, left + mPaint.measureText(value)), textY, mPaint);
                    if (label != null) {
                        mPaint.setTextAlign(Paint.Align.LEFT);
                        canvas.drawText(label, getPaddingLeft(), textY, mPaint);
                    }
                } else {
                    float x0 = left + slot * i + slot * 0.1f;
                    float x1 = left + slot * (i + 1) - slot * 0.1f;
                    canvas.drawRect(x0, bottom - length, x1, bottom, mPaint);
                    mPaint.setColor(Color.BLACK);
                    canvas.drawText(value, (x0 + x1) / 2, mDrawValueAboveBar ? bottom - length - 2 * density : bottom - length + mPaint.getTextSize(), mPaint);
                    if (label != null) {
                        canvas.drawText(label, (x0 + x1) / 2, getHeight() - getPaddingBottom() - 2 * density, mPaint);
                    }
                }
                i++;
            }
        }
    }
}
