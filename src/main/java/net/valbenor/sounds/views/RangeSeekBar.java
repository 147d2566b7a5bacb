package net.valbenor.sounds.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import java.math.BigDecimal;

import net.valbenor.sounds.R;

/**
 * Widget that lets users select a minimum and maximum value on a given numerical range, together with a progress
 * position that stays between them.
 */
@SuppressWarnings("unchecked")
public class RangeSeekBar extends AppCompatImageView {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    //    Bitmap drawables
    private Bitmap
            startBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_seekbar_start),
            endBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_seekbar_end),
            progressBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot_seekbar_progress);

    /**
     * Set only by initRange and null until the first size change runs it.
     */
    private Float absoluteMinValue, absoluteMaxValue;

    //    Range min/max values corresponding as double
    private double rangeMin, rangeMax;

    //    Normalized [0,1] min/max/progress value
    private double normalizedMin, normalizedMax, normalizedProgress;

    private Thumb pressedThumb = null;

    private OnRangeSeekBarChangeListener listener;


    /**
     * value type.
     */
    private enum NumberType {
        /**
         * Only FLOAT is ever assigned, in initRange. normalizedToValue casts the result to Float,
         * so any other type would fail there.
         */
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

        public Number toNumber(double value) {
            switch (this) {
                case LONG:
                    return (long) value;
                case DOUBLE:
                    return value;
                case INTEGER:
                    return (int) value;
                case FLOAT:
                    return (float) value;
                case SHORT:
                    return (short) value;
                case BYTE:
                    return (byte) value;
                case BIG_DECIMAL:
                    return new BigDecimal(value);
            }
            // Unreachable because every constant has a case; Java still needs a return or throw
            // after the switch.
            throw new InstantiationError("can't convert " + this + " to a Number object");
        }
    }

    private NumberType numberType;
    private boolean notifyWhileDragging = false;

    /**
     * Used when this widget is created from a layout file.
     */
    public RangeSeekBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Disallows the parent from intercepting touch events, called during the beginning of a drag event
     */
    private void disallowParentIntercept() {
        if (this.getParent() != null) {
            this.getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Draws the thumb image on specified x-coordinate.
     *
     * @param screenCoord The x-coordinate in screen space where to draw the image.
     * @param pressed     Is the thumb currently in "pressed" state?
     * @param thumb       The thumb to draw.
     * @param canvas      The canvas to draw upon.
     */
    private void drawThumb(float screenCoord, boolean pressed, Thumb thumb, Canvas canvas) {
        if (thumb == Thumb.MIN) {
            // Min and max images are centred on the x-coordinate and on the view's vertical
            // middle.
            canvas.drawBitmap(startBitmap, screenCoord - halfThumbWidth, (float) getHeight() * 0.5f - halfThumbHeight, paint);
        } else if (thumb == Thumb.MAX) {
            canvas.drawBitmap(endBitmap, screenCoord - halfThumbWidth, (float) getHeight() * 0.5f - halfThumbHeight, paint);
        } else if (thumb == Thumb.PROGRESS) {
            // The progress image is square, halfProgressSize on each side of its centre.
            canvas.drawBitmap(progressBitmap, screenCoord - halfProgressSize, (float) getHeight() * 0.5f - halfProgressSize, paint);
        }
    }

    /**
     * Decides which (if any) thumb is touched by the given x-coordinate.
     *
     * @param touchX The x-coordinate of a touch event in screen space.
     * @return The pressed thumb or null if none has been touched.
     */
    private Thumb thumbAt(float touchX) {
        return findThumbAt(touchX, 0);
    }

    // Widens the hit area on each retry, up to three extra attempts.
    private Thumb findThumbAt(float touchX, int iteration) {
        boolean touchedThumbMin = isNearThumb(touchX, normalizedMin, iteration);
        boolean touchedThumbMax = isNearThumb(touchX, normalizedMax, iteration);
        boolean touchedThumbProgress = isNearProgress(touchX, normalizedProgress, iteration);

        Thumb thumb = null;

        // Min is checked before max and both before progress, so at equal distance a range thumb
        // wins.
        if (touchedThumbMin && touchedThumbMax) {
            // if both thumbs are touched, pick by the half of the view that was touched
            if (touchX / (float) getWidth() > 0.5f) {
                thumb = Thumb.MIN;
            } else {
                thumb = Thumb.MAX;
            }
        } else if (touchedThumbMin) {
            thumb = Thumb.MIN;
        } else if (touchedThumbMax) {
            thumb = Thumb.MAX;
        } else if (touchedThumbProgress) {
            thumb = Thumb.PROGRESS;
        }
        // Iterations 0 to 3 give hit half-widths of 1, 1.5, 2 and 2.5 times the thumb half-width.
        if (thumb == null && iteration <= 2) {
            return findThumbAt(touchX, iteration + 1);
        } else {
            return thumb;
        }
    }

    private void resetRange() {
        // A 0..100 range on the first size change. Later ones size the thumbs again and keep the
        // range and the selection.
        if (absoluteMaxValue == null) {
            initRange(0f, 100f);
            return;
        }
        double min = normalizedMin, max = normalizedMax, progress = normalizedProgress;
        initRange(absoluteMinValue, absoluteMaxValue);
        normalizedMin = min;
        normalizedMax = max;
        normalizedProgress = progress;
    }

    /**
     * Tests if the given screen coordinate lies inside the thumb image of normalized value.
     *
     * @param touchX           The x-coordinate in screen space to test.
     * @param normalizedThumbValue The normalized value of the thumb to test for a hit.
     * @return true if the x-coordinate is in the thumb image, false otherwise.
     */
    private boolean isNearThumb(float touchX, double normalizedThumbValue, int iteration) {
        // Example: iteration 2 gives a multiplier of 1, so a hit counts within 2 * halfThumbWidth
        // of the thumb centre.
        float radiusMultiplier = (float) iteration / 2.0f;
        float radius = halfThumbWidth * radiusMultiplier;
        return Math.abs(touchX - normalizedToX(normalizedThumbValue)) <= (halfThumbWidth + radius);
    }

    private boolean isNearProgress(float touchX, double normalizedProgressValue, int iteration) {
        float radiusMultiplier = (float) iteration / 2.0f;
        float radius = halfProgressSize * radiusMultiplier;
        return Math.abs(touchX - normalizedToX(normalizedProgressValue)) <= (halfProgressSize + radius);
    }

    private float halfThumbWidth, halfThumbHeight, halfProgressSize, thumbWidth, thumbHeight, trackHeight, progressTrackHeight;

    /**
     * Converts a normalized value to a Float value.
     *
     * @param normalized normalized value
     * @return Float value
     */
    private Float normalizedToValue(double normalized) {
        // initRange must have run first; before that numberType is null.
        return (Float) numberType.toNumber(rangeMin + normalized * (rangeMax - rangeMin));
    }

    /**
     * Converts the given normalized value to screen coordinates
     *
     * @param normalized The normalized value.
     * @return The converted value in screen space.
     */
    private float normalizedToX(double normalized) {
        // Padding on both sides keeps the ends inside the view. Example: width 300 and padding 15
        // put 0 at 15, 0.5 at 150 and 1 at 285.
        return (float) (padding + normalized * (getWidth() - 2 * padding));
    }

    private void onPointerUp(MotionEvent event) {
        // Pulls the index of the lifting pointer out of the action bits.
        final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = event.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            touchX = event.getX(newPointerIndex);
            activePointerId = event.getPointerId(newPointerIndex);
        }
    }

    /**
     * Converts a screen space x-coordinate to a normalized value.
     *
     * @param screenCoord The x-coordinate in screen space to convert.
     * @return The normalized value.
     */
    private double xToNormalized(float screenCoord) {
        if (getWidth() <= 2 * padding) {
            // prevent division by zero, simply return 0.
            return 0d;
        } else {
            double result = (screenCoord - padding) / (getWidth() - 2 * padding);
            // Touches left of the track give 0, right of it give 1.
            return Math.min(1d, Math.max(0d, result));
        }
    }

    /**
     * X position where the active pointer went down, used for the touch slop check while dragging.
     */
    private float touchX;

    private void trackTouch(MotionEvent event) {
        // Assumes the active pointer is present in this event.
        int pointerIndex = event.findPointerIndex(activePointerId);
        float x = event.getX(pointerIndex);

        if (Thumb.MIN.equals(pressedThumb)) {
            setNormalizedMinValue(xToNormalized(x));
        } else if (Thumb.MAX.equals(pressedThumb)) {
            setNormalizedMaxValue(xToNormalized(x));
        } else if (Thumb.PROGRESS.equals(pressedThumb)) {
            setNormalizedProgressValue(xToNormalized(x));
        }
    }

    /**
     * Converts the given Float value to a normalized double.
     *
     * @param value The Float value to normalize.
     * @return The normalized double.
     */
    private double valueToNormalized(Float value) {
        // With min equal to max every value maps to 0.
        if (0 == rangeMax - rangeMin) {
            // prevent division by zero, simply return 0.
            return 0d;
        }
        return (value.doubleValue() - rangeMin) / (rangeMax - rangeMin);
    }

    private float padding;

    /**
     * Sets the absolute range, sizes the thumbs from the view height and resets the selection.
     *
     * @param min The absolute minimum value.
     * @param max The absolute maximum value.
     */
    public void initRange(float min, float max) {
        // Sizes come from getHeight, so this must run after layout. createScaledBitmap needs sizes
        // of at least 1, so each size is at least 1 pixel.
        touchSlop = ViewConfiguration.get(this.getContext()).getScaledTouchSlop();
        absoluteMinValue = min;
        absoluteMaxValue = max;
        rangeMin = absoluteMinValue.doubleValue();
        rangeMax = absoluteMaxValue.doubleValue();
        // The thumb is 80% of the view height with a width of about 0.29 of that. Example: height
        // 120 gives a 96-high, 28-wide thumb and a 36 × 36 progress dot.
        thumbWidth = (((float) getHeight() * 0.8f) * 0.29166666f);
        thumbHeight = ((float) getHeight() * 0.8f);

        halfThumbWidth = thumbWidth * 0.5f;
        halfThumbHeight = thumbHeight * 0.5f;
        halfProgressSize = ((float) getHeight() * 0.3f) * 0.5f;

        // Each call scales the images from their resources, not from the last scaled copies.
        startBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.dot_seekbar_start), Math.max(1, (int) (thumbWidth)), Math.max(1, (int) (thumbHeight)), false);
        endBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.dot_seekbar_end), Math.max(1, (int) (thumbWidth)), Math.max(1, (int) (thumbHeight)), false);
        progressBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.dot_seekbar_progress), Math.max(1, (int) (halfProgressSize * 2.0f)), Math.max(1, (int) (halfProgressSize * 2.0f)), false);

        trackHeight = halfThumbHeight * 0.15f;
        progressTrackHeight = halfThumbHeight * 0.25f;

        // Padding equals the progress dot's radius, so the dot stays inside the view at both ends.
        // halfThumbWidth, 0.117 × height, is smaller than this 0.15 × height, so the range thumbs
        // fit too.
        padding = halfProgressSize;

        // The selection resets to the full range with progress at the start; notifyWhileDragging
        // stays as the caller set it.
        numberType = NumberType.FLOAT;
        normalizedMin = 0d;
        normalizedMax = 1d;
        normalizedProgress = 0d;
        pressedThumb = null;
    }

    /**
     * Returns the absolute maximum value of the range.
     *
     * @return The absolute maximum value of the range.
     */
    public Float getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    /**
     * Returns the absolute minimum value of the range.
     *
     * @return The absolute minimum value of the range.
     */
    public Float getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    /**
     * Returns the currently selected max value.
     *
     * @return The currently selected max value.
     */
    public Float getSelectedMaxValue() {
        return normalizedToValue(normalizedMax);
    }

    /**
     * Returns the currently selected min value.
     *
     * @return The currently selected min value.
     */
    public Float getSelectedMinValue() {
        return normalizedToValue(normalizedMin);
    }

    public Float getSelectedProgressValue() {
        return normalizedToValue(normalizedProgress);
    }

    /**
     * Marks that the user started dragging a thumb.
     */
    void startDragging() {
        this.dragging = true;
    }

    void stopDragging() {
        this.dragging = false;
    }

    /**
     * Set while the user is dragging a thumb.
     */
    private boolean dragging;

    public void setProgressInternal(double normalizedProgressValue, boolean isDragging) {
        // Progress is kept within the selected range.
        if (normalizedMin > normalizedProgressValue) {
            normalizedProgress = normalizedMin;
        } else if (normalizedMax < normalizedProgressValue) {
            normalizedProgress = normalizedMax;
        } else {
            normalizedProgress = normalizedProgressValue;
        }
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // draw the track and the selected range
        RectF rectf = new RectF(padding, (float) getHeight() * 0.5f - trackHeight * 0.5f, getWidth() - padding, (float) getHeight() * 0.5f + trackHeight * 0.5f);
        RectF progressRectF = new RectF(padding, (float) getHeight() * 0.5f - progressTrackHeight * 0.5f, getWidth() - padding, (float) getHeight() * 0.5f + progressTrackHeight * 0.5f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.colorPrimaryDark));
        paint.setAntiAlias(true);
        canvas.drawRect(rectf, paint);
        progressRectF.left = normalizedToX(normalizedMin);
        progressRectF.right = normalizedToX(normalizedMax);
        paint.setColor(getResources().getColor(R.color.colorPrimaryDark));
        canvas.drawRect(progressRectF, paint);

//        draw thumb controls

        drawThumb(normalizedToX(normalizedMin), Thumb.MIN.equals(pressedThumb), Thumb.MIN, canvas);
        drawThumb(normalizedToX(normalizedMax), Thumb.MAX.equals(pressedThumb), Thumb.MAX, canvas);
        // Progress is drawn last so it sits above the range thumbs.
        drawThumb(normalizedToX(normalizedProgress), Thumb.PROGRESS.equals(pressedThumb), Thumb.PROGRESS, canvas);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Defaults are 200 × 50 only when the parent leaves a dimension UNSPECIFIED; otherwise the
        // spec size is taken as given, even for AT_MOST.
        int width = 200;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int height = 50;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable p) {
        // Expects the Bundle built by onSaveInstanceState.
        Bundle map = (Bundle) p;
        super.onRestoreInstanceState(map.getParcelable("SUPER"));
        normalizedMin = map.getDouble("MIN");
        normalizedMax = map.getDouble("MAX");
        normalizedProgress = map.getDouble("PROGRESS");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", normalizedMin);
        bundle.putDouble("MAX", normalizedMax);
        bundle.putDouble("PROGRESS", normalizedProgress);
        return bundle;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every size change rebuilds thumb sizes from the new height.
        resetRange();
    }

    private int touchSlop;

    /**
     * Handles thumb selection and movement. Notifies listener callback on certain events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Returning false lets the parent handle touches while disabled.
            return false;
        }

        int pointerIndex;

        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Remember where the motion event started
                activePointerId = event.getPointerId(event.getPointerCount() - 1);
                pointerIndex = event.findPointerIndex(activePointerId);
                touchX = event.getX(pointerIndex);
                pressedThumb = thumbAt(touchX);

                // Only handle thumb presses.
                if (null == pressedThumb) {
                    // If the superclass returns false here, the rest of this gesture does not
                    // reach this view.
                    return super.onTouchEvent(event);
                }

                setPressed(true);
                invalidate();
                startDragging();
                // A thumb press jumps that thumb to the touch position straight away.
                trackTouch(event);
                disallowParentIntercept();
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    trackTouch(event);
                    stopDragging();
                    setPressed(false);
                } else {
                    // Touch up when we never crossed the touch slop threshold
                    // should be interpreted as a tap-seek to that location.
                    startDragging();
                    trackTouch(event);
                    stopDragging();
                }

                // The listener hears of every finished gesture, even when no value changed.
                pressedThumb = null;
                invalidate();
                if (listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue(), getSelectedProgressValue());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    if (dragging) {
                        trackTouch(event);
                    } else {
                        // Scroll to follow the motion event
                        pointerIndex = event.findPointerIndex(activePointerId);
                        final float x = event.getX(pointerIndex);
                        if (Math.abs(x - touchX) > touchSlop) {
                            setPressed(true);
                            invalidate();
                            startDragging();
                            trackTouch(event);
                            disallowParentIntercept();
                        }
                    }
                    // Only called during moves once setNotifyWhileDragging(true) has run after the
                    // latest initRange.
                    if (notifyWhileDragging && listener != null) {
                        listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue(), getSelectedProgressValue());
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    stopDragging();
                    setPressed(false);
                }
                invalidate();
                break;
            // The newest finger becomes the active pointer, so the drag follows it.
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = event.getPointerCount() - 1;
                touchX = event.getX(index);
                activePointerId = event.getPointerId(index);
                invalidate();
            }
            break;
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(event);
                invalidate();
                break;
        }
        // Consumes every other event so the whole gesture stays with this view.
        return true;
    }

    //    An invalid pointer id.
    private static final int INVALID_POINTER_ID = 255;

    private int activePointerId = INVALID_POINTER_ID;

    /**
     * Set the notification of changes while the users drag the thumbs.
     *
     * @param notifyWhileDragging {@code true} to enable it, {@code false} to disable it
     */
    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    /**
     * Registers given listener callback to notify about changed selected values.
     *
     * @param listener The listener to notify about changed selected values.
     */
    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<Float> listener) {
        this.listener = listener;
    }

    /**
     * Moves the progress thumb back to the selected min value.
     */
    public void resetProgress() {
        // Progress moves to the start of the selected range.
        setNormalizedProgressValue(normalizedMin);
    }

    /**
     * Sets the selected max value to the given Float value.
     *
     * @param value The Float value to set.
     */
    public void setSelectedMaxValue(Float value) {
        // A zero-width range puts max at the end of the track.
        if (0 == rangeMax - rangeMin) {
            // prevent division by zero
            setNormalizedMaxValue(1d);
        } else {
            setNormalizedMaxValue(valueToNormalized(value));
        }
    }

    /**
     * Sets the selected min value to the given Float value.
     *
     * @param value The Float value to set.
     */
    public void setSelectedMinValue(Float value) {
        if (0 == rangeMax - rangeMin) {
            // prevent division by zero, simply set 0.
            setNormalizedMinValue(0d);
        } else {
            setNormalizedMinValue(valueToNormalized(value));
        }
    }

    /**
     * Sets the selected progress value to the given Float value.
     *
     * @param value The Float value to set.
     */
    public void setSelectedProgressValue(Float value) {
        // No zero-range check is needed here because valueToNormalized returns 0 in that case.
        setNormalizedProgressValue(valueToNormalized(value));
    }

    /**
     * Sets normalized max value to value so that 0 <= normalized min value <= value <= 1. The View will get invalidated when
     * calling this method.
     *
     * @param value The new max value to set.
     */
    public void setNormalizedMaxValue(double value) {
        // Example: with min 0.3, a value of 0.2 gives max 0.3. Progress is pulled down so it never
        // exceeds max.
        normalizedMax = Math.max(0d, Math.min(1d, Math.max(value, normalizedMin)));
        if (normalizedMax < normalizedProgress) {
            normalizedProgress = normalizedMax;
        }
        invalidate();
    }

    /**
     * Sets normalized min value to value so that 0 <= value <= normalized max value <= 1. The View will get invalidated when
     * calling this method.
     *
     * @param value The new normalized min value to set.
     */
    public void setNormalizedMinValue(double value) {
        // Example: with max 0.6, a value of 0.8 gives min 0.6. Progress is pushed up so it never
        // falls below min.
        normalizedMin = Math.max(0d, Math.min(1d, Math.min(value, normalizedMax)));
        if (normalizedMin > normalizedProgress) {
            normalizedProgress = normalizedMin;
        }
        invalidate();
    }

    /**
     * Sets normalized progress value, kept between the normalized min and max values. The View will get invalidated when
     * calling this method.
     *
     * @param value The new normalized progress value to set.
     */
    public void setNormalizedProgressValue(double value) {
        setProgressInternal(value, false);
    }

    /**
     * The listener interface for receiving rangeSeekBar events. The class that is interested in processing a rangeSeekBar event
     * implements this interface, and the object created with that class is registered with a component using the component's
     * {@link RangeSeekBar#setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener)} method. When the rangeSeekBar
     * event occurs, that object's appropriate method is invoked.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, T minValue, T maxValue, T progressValue);
    }

    /**
     * Thumb constants (min, max and progress).
     */
    private enum Thumb {
        MIN, MAX, PROGRESS
    }
}
