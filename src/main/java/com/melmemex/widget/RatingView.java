package com.melmemex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 星级评分显示（5颗星，支持半颗）
 */
public class RatingView extends View {

    private static final int STAR_COUNT = 5;

    private final Paint starPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path starPath = new Path();
    private final int starSize;
    private final int starSpace;
    private final int fillColor = Color.parseColor("#FFD518");
    private final int emptyColor = Color.parseColor("#E5E5E5");

    private float star;

    public RatingView(Context context) {
        this(context, null);
    }

    public RatingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        starSize = (int) (16 * density + 0.5f);
        starSpace = (int) (4 * density + 0.5f);
        starPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * 设置星级，0~5，如 3.5 显示三颗半星
     */
    public void setStar(float star) {
        this.star = Math.max(0, Math.min(STAR_COUNT, star));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = STAR_COUNT * starSize + (STAR_COUNT - 1) * starSpace + getPaddingLeft() + getPaddingRight();
        int height = starSize + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Stars shrink to the height the layout gives.
        float size = Math.min(starSize, availableHeight);
        float top = getPaddingTop() + (availableHeight - size) / 2f;
        for (int i = 0; i < STAR_COUNT; i++) {
            float left = getPaddingLeft() + i * (size + starSpace);
            buildStarPath(left, top, size);
            starPaint.setColor(emptyColor);
            canvas.drawPath(starPath, starPaint);
            // The filled part of this star: 1 for a whole star, 0.5 for half, 0 for none.
            float fill = Math.max(0f, Math.min(1f, star - i));
            if (fill > 0f) {
                canvas.save();
                canvas.clipRect(left, top, left + size * fill, top + size);
                starPaint.setColor(fillColor);
                canvas.drawPath(starPath, starPaint);
                canvas.restore();
            }
        }
    }

    // Five-pointed star inside the square (left, top, size).
    private void buildStarPath(float left, float top, float size) {
        starPath.reset();
        float cx = left + size / 2f;
        float cy = top + size / 2f;
        float outer = size / 2f;
        float inner = outer * 0.4f;
        for (int i = 0; i < 10; i++) {
            double angle = Math.toRadians(-90 + i * 36);
            float radius = i % 2 == 0 ? outer : inner;
            float x = cx + (float) (radius * Math.cos(angle));
            float y = cy + (float) (radius * Math.sin(angle));
            if (i == 0) {
                starPath.moveTo(x, y);
            } else {
                starPath.lineTo(x, y);
            }
        }
        starPath.close();
    }
}
