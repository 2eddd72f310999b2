// Stand-in for MagicProgressWidget (com.liulishuo.magicprogresswidget): a view drawing a progress ring for a fraction 0..1, set at once or animated.
package com.liulishuo.magicprogresswidget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Draws a gray track ring with a progress arc over it. Unlike MagicProgressWidget, which reads its
 * percent, stroke width and start, end and default colors from mpc_ layout attributes and shades
 * the arc from the start color to the end color, this stub ignores the AttributeSet. It paints the
 * arc in one color, taken from the theme's colorPrimary or a fixed color.
 */
public class MagicProgressCircle extends View {

    private static final long SMOOTH_DURATION_MS = 600;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private float percent;
    private ValueAnimator animator;

    public MagicProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        int progressColor = Color.parseColor("#FF9A3C");
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            progressColor = value.data;
        }
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(Color.parseColor("#E6E6E6"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(progressColor);
    }

    /** Shows the fraction (0..1, clamped) at once. */
    public void setPercent(float percent) {
        if (animator != null) {
            animator.cancel();
        }
        applyPercent(percent);
    }

    /** Moves the ring from the shown fraction to this one over a short animation. */
    public void setSmoothPercent(float percent) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(this.percent, Math.max(0f, Math.min(1f, percent)));
        animator.setDuration(SMOOTH_DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyPercent((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void applyPercent(float percent) {
        this.percent = Math.max(0f, Math.min(1f, percent));
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = trackPaint.getStrokeWidth() / 2f;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        arcRect.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawArc(arcRect, 0, 360, false, trackPaint);
        if (percent > 0f) {
            // from 12 o'clock, clockwise
            canvas.drawArc(arcRect, -90, 360 * percent, false, progressPaint);
        }
    }
}
