/*
 * Provides a vertical slider for the gain of one equalizer band in dB, with maxDb at the top and
 * minDb at the bottom. It draws a rounded track, a centre tick, a fill from the centre to the
 * thumb, and a round thumb. Touch-down and move set the value, snapped to half-dB steps, and
 * report it with a false flag. Lifting or cancelling reports the final value with a true flag. The
 * range defaults to -12 to 12, and every setter triggers a redraw.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.soundpeats;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.google.android.material.color.MaterialColors;

import kotlin.jvm.functions.Function2;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

import nodomain.freeyourgadget.vitabridge.R;

public final class SoundpeatsBandSlider extends View {
    public final Paint centerPaint;
    public float maxDb;
    public float minDb;
    public Function2 onValueChanged;
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG, so the track, fill and thumb are drawn with smoothed edges.
     */
    public final Paint trackPaint = new Paint(1);
    public final Paint fillPaint = new Paint(1);
    public final Paint thumbPaint = new Paint(1);
    public float value;
    /**
     * Sizes are converted from dp to pixels with the display density. For example, at density 2
     * the track is 12 px wide, the thumb radius is 14 px and the inset is 20 px.
     */
    public final float density = getResources().getDisplayMetrics().density;
    public final float trackWidth = 6.0f * getResources().getDisplayMetrics().density;
    public final float thumbRadius = 7.0f * getResources().getDisplayMetrics().density;
    /**
     * The 10 dp inset at each end exceeds the 7 dp thumb radius, so the thumb stays inside the
     * view at either extreme.
     */
    public final float inset = 10.0f * getResources().getDisplayMetrics().density;

    public SoundpeatsBandSlider(SoundpeatsEqEditorActivity soundpeatsEqEditorActivity) {
        super(soundpeatsEqEditorActivity, null);
        this.minDb = -12.0f;
        this.maxDb = 12.0f;
        int lineColor = soundpeatsEqEditorActivity.getColor(R.color.gauge_line_color);
        int trackColor = MaterialColors.getColor(getContext(), R.attr.gauge_track, lineColor);
        int accentColor = soundpeatsEqEditorActivity.getColor(R.color.accent);
        int primaryColor = MaterialColors.getColor(getContext(), R.attr.colorPrimary, accentColor);
        this.trackPaint.setColor(trackColor);
        this.trackPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(primaryColor);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.thumbPaint.setColor(primaryColor);
        this.thumbPaint.setStyle(Paint.Style.FILL);
        this.centerPaint = new Paint(1);
        this.centerPaint.setColor(trackColor);
        // The centre tick is a 1 dp stroke that spans twice the track width across the track.
        this.centerPaint.setStrokeWidth(1.0f * this.density);
        this.centerPaint.setStyle(Paint.Style.STROKE);
        setClickable(true);
        setFocusable(true);
    }

    public final float getMaxDb() {
        return this.maxDb;
    }

    public final float getMinDb() {
        return this.minDb;
    }

    public final Function2 getOnValueChanged() {
        return this.onValueChanged;
    }

    public final float getValue() {
        return this.value;
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        canvas.getClass();
        float width = getWidth() / 2.0f;
        float paddingTop = getPaddingTop() + this.inset;
        float height = (getHeight() - getPaddingBottom()) - this.inset;
        // The usable track runs between the two insets. The centre tick sits halfway, which is 0
        // dB for the default symmetric range.
        float trackHeight = height - paddingTop;
        float centerY = (trackHeight / 2.0f) + paddingTop;
        canvas.drawRoundRect(width - (this.trackWidth / 2.0f), paddingTop, (this.trackWidth / 2.0f) + width, height, this.trackWidth / 2.0f, this.trackWidth / 2.0f, this.trackPaint);
        canvas.drawLine(width - this.trackWidth, centerY, width + this.trackWidth, centerY, this.centerPaint);
        // maxDb maps to the top and minDb to the bottom. For example, with a range of -12 to 12
        // and a 240 px track, a value of 6 gives (12-6)/24*240 = 60 px below the top.
        float thumbOffset = ((this.maxDb - this.value) / (this.maxDb - this.minDb)) * trackHeight;
        float thumbY = paddingTop + thumbOffset;
        // min and max order the two ends, so the fill is drawn correctly whether the thumb is
        // above or below the centre.
        canvas.drawRoundRect(width - (this.trackWidth / 2.0f), Math.min(thumbY, centerY), (this.trackWidth / 2.0f) + width, Math.max(thumbY, centerY), this.trackWidth / 2.0f, this.trackWidth / 2.0f, this.fillPaint);
        canvas.drawCircle(width, thumbY, this.thumbRadius, this.thumbPaint);
    }

    @Override // android.view.View
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingRight = getPaddingRight() + getPaddingLeft() + MathKt.roundToInt(28.0f * this.density);
        // A positive height from the measure spec is used as given; otherwise the height defaults
        // to 180 dp. The width is always 28 dp plus horizontal padding.
        Integer valueOf = Integer.valueOf(View.MeasureSpec.getSize(heightMeasureSpec));
        if (!(valueOf.intValue() > 0)) {
            valueOf = null;
        }
        setMeasuredDimension(View.resolveSize(paddingRight, widthMeasureSpec), View.resolveSize(valueOf != null ? valueOf.intValue() : MathKt.roundToInt(180.0f * this.density), heightMeasureSpec));
    }

    @Override // android.view.View
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        motionEvent.getClass();
        float paddingTop = getPaddingTop() + this.inset;
        float height = (getHeight() - getPaddingBottom()) - this.inset;
        int actionMasked = motionEvent.getActionMasked();
        // Actions 0 and 2 are MotionEvent.ACTION_DOWN and ACTION_MOVE; actions 1 and 3 below are
        // ACTION_UP and ACTION_CANCEL.
        if (actionMasked == 0 || actionMasked == 2) {
            ViewParent parent = getParent();
            if (parent != null) {
                // This stops a scrolling parent from taking over the gesture, so a vertical drag
                // moves the slider instead of scrolling.
                parent.requestDisallowInterceptTouchEvent(true);
            }
            // The touch fraction is clamped to 0..1, so a drag past either end sticks at minDb or
            // maxDb. For example, with a range of -12 to 12, a touch 30% down gives 12-7.2 = 4.8,
            // then 9.6 after doubling, which rounds to 10 and becomes 5.0 dB.
            float coerceIn = RangesKt.coerceIn((motionEvent.getY() - paddingTop) / (height - paddingTop), 0.0f, 1.0f);
            // Snap to half-dB steps
            setValue(MathKt.roundToInt((this.maxDb - (coerceIn * (this.maxDb - this.minDb))) * 2.0f) / 2.0f);
            Function2 function2 = this.onValueChanged;
            if (function2 != null) {
                // The false flag marks an update during an ongoing drag.
                function2.invoke(Float.valueOf(this.value), Boolean.FALSE);
            }
            return true;
        }
        if (actionMasked == 1 || actionMasked == 3) {
            ViewParent parent2 = getParent();
            if (parent2 != null) {
                parent2.requestDisallowInterceptTouchEvent(false);
            }
            // The click is performed on the end of the gesture, so click listeners and
            // accessibility see one click per touch.
            super.performClick();
            Function2 function22 = this.onValueChanged;
            if (function22 != null) {
                // The true flag marks the final value of the gesture, whether it ended by lifting
                // or by being cancelled.
                function22.invoke(Float.valueOf(this.value), Boolean.TRUE);
            }
            return true;
        }
        // Other actions, such as extra pointers, fall back to the default View handling.
        return super.onTouchEvent(motionEvent);
    }

    @Override // android.view.View
    public final boolean performClick() {
        super.performClick();
        return true;
    }

    public final void setMaxDb(float maxDb) {
        this.maxDb = maxDb;
        invalidate();
    }

    public final void setMinDb(float minDb) {
        this.minDb = minDb;
        invalidate();
    }

    public final void setOnValueChanged(Function2 function2) {
        this.onValueChanged = function2;
    }

    public final void setValue(float value) {
        // The value is clamped to the current range, so a value of 20 with the default range is
        // stored as 12.
        this.value = RangesKt.coerceIn(value, this.minDb, this.maxDb);
        invalidate();
    }
}
