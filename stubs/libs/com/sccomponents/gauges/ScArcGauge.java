// Stand-in for sc-gauges' ScArcGauge (com.sccomponents.gauges 2.x, not served here): draws a
// 270-degree arc with the value from 0 to highValue (a percentage) over it and a pointer at the
// value's end. The base arc is the "ScGauge_Base" feature, the value arc "ScGauge_Progress"; the
// first colour of each colour array is used, and the arrays are read at every draw. Written in
// Java so subclasses may pass nullable contexts and override onDraw with either nullability.
package com.sccomponents.gauges;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ScArcGauge extends View {
    private static final float ANGLE_START = 135f;
    private static final float ANGLE_SWEEP = 270f;

    private final ScFeature base = new ScFeature("ScGauge_Base");
    private final ScFeature progress = new ScFeature("ScGauge_Progress");
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private int[] strokeColors = {Color.LTGRAY};
    private int[] progressColors = {Color.DKGRAY};
    private int[] pointersColors = {Color.DKGRAY};
    private float highValue = 0f;

    public ScArcGauge(Context context) {
        super(context);
    }

    public ScArcGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScArcGauge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The feature with that tag, or null. */
    public ScFeature findFeature(String tag) {
        if (base.getTag().equals(tag)) return base;
        if (progress.getTag().equals(tag)) return progress;
        return null;
    }

    public int[] getStrokeColors() {
        return strokeColors;
    }

    public void setStrokeColors(int[] colors) {
        strokeColors = colors;
        invalidate();
    }

    public int[] getProgressColors() {
        return progressColors;
    }

    public void setProgressColors(int[] colors) {
        progressColors = colors;
        invalidate();
    }

    public int[] getPointersColors() {
        return pointersColors;
    }

    public void setPointersColors(int[] colors) {
        pointersColors = colors;
        invalidate();
    }

    public float getHighValue() {
        return highValue;
    }

    /** The value in percent; values outside 0..100 are drawn as the nearest end. */
    public void setHighValue(float value) {
        highValue = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) return;
        float stroke = size / 12f;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f + stroke;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f + stroke;
        arcBounds.set(left, top, left + size - 2 * stroke, top + size - 2 * stroke);

        Paint basePaint = base.getPainter();
        basePaint.setStrokeWidth(stroke);
        basePaint.setColor(firstColor(strokeColors, Color.LTGRAY));
        canvas.drawArc(arcBounds, ANGLE_START, ANGLE_SWEEP, false, basePaint);

        float sweep = ANGLE_SWEEP * Math.max(0f, Math.min(100f, highValue)) / 100f;
        Paint progressPaint = progress.getPainter();
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(firstColor(progressColors, Color.DKGRAY));
        if (sweep > 0f) {
            canvas.drawArc(arcBounds, ANGLE_START, sweep, false, progressPaint);
        }

        double angle = Math.toRadians(ANGLE_START + sweep);
        float radius = arcBounds.width() / 2f;
        pointerPaint.setColor(firstColor(pointersColors, Color.DKGRAY));
        canvas.drawCircle(
                (float) (arcBounds.centerX() + radius * Math.cos(angle)),
                (float) (arcBounds.centerY() + radius * Math.sin(angle)),
                stroke * 0.8f,
                pointerPaint);
    }

    private static int firstColor(int[] colors, int fallback) {
        return colors != null && colors.length > 0 ? colors[0] : fallback;
    }
}
