/*
 * Draws a progress ring centred in the view. Radius, stroke width and three colours come from the
 * TasksCompletedView attributes, with defaults when they are absent. setProgress stores the value
 * and calls postInvalidate, which may be called from any thread, so onDraw runs with the new
 * value.
 */
package com.ralbeza.bmsforAndroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The state-of-charge ring: a filled circle, a ring background and an arc for the progress out
 * of 100, with the percent in the middle.
 */
public class CompletedView extends View {

    private static final int TOTAL_PROGRESS = 100;
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final float mRadius;
    /**
     * Meant to be 0 to 100 but not clamped; the percent label prints whatever value was given.
     */
    int mProgress;

    public CompletedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typeArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TasksCompletedView, 0, 0);
        // The defaults 80 and 10 are used as pixels, because getDimension returns the default
        // unchanged when the attribute is absent.
        mRadius = typeArray.getDimension(R.styleable.TasksCompletedView_radius, 80);
        float strokeWidth = typeArray.getDimension(R.styleable.TasksCompletedView_strokeWidth, 10);
        mCirclePaint.setColor(typeArray.getColor(R.styleable.TasksCompletedView_circleColor, Color.WHITE));
        mRingPaint.setColor(typeArray.getColor(R.styleable.TasksCompletedView_ringColor, Color.GREEN));
        mRingBgPaint.setColor(typeArray.getColor(R.styleable.TasksCompletedView_ringBgColor, Color.GRAY));
        // Must follow the last read, since the TypedArray is given back for reuse; all values are
        // already copied out.
        typeArray.recycle();

        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(strokeWidth);
        mRingBgPaint.setStyle(Paint.Style.STROKE);
        mRingBgPaint.setStrokeWidth(strokeWidth);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // Text size follows the radius: a radius of 80 gives 40, so the label scales with the
        // ring.
        mTextPaint.setTextSize(mRadius / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        canvas.drawCircle(x, y, mRadius, mCirclePaint);
        mOval.set(x - mRadius, y - mRadius, x + mRadius, y + mRadius);
        // The full grey track is drawn first so the coloured arc lies on top of it.
        canvas.drawArc(mOval, 0, 360, false, mRingBgPaint);
        // Starts at -90 degrees, the top of the circle, and sweeps clockwise; a progress of 45
        // sweeps 360 × 45 / 100 = 162 degrees.
        canvas.drawArc(mOval, -90, 360f * mProgress / TOTAL_PROGRESS, false, mRingPaint);
        // drawText's y is the baseline; moving it by half of ascent plus descent centres the
        // glyphs vertically on the circle.
        canvas.drawText(mProgress + "%", x, y - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
    }

    public void setProgress(int progress) {
        mProgress = progress;
        postInvalidate();
    }
}
