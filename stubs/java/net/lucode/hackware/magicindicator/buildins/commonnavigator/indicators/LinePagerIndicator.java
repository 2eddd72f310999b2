// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator): a rounded line under the current title that slides with the pager.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LinePagerIndicator extends View implements IPagerIndicator {

    /** The line spans the whole title. */
    private static final int MODE_MATCH_EDGE = 0;
    /** The line is lineWidth wide, centered under the title. */
    public static final int MODE_EXACTLY = 2;

    private int mode = MODE_MATCH_EDGE;
    private int lineHeight;
    private int lineWidth;
    private int roundRadius;
    private Interpolator startInterpolator = new LinearInterpolator();
    private Interpolator endInterpolator = new LinearInterpolator();
    private List<Integer> colors = new ArrayList<>();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF lineRect = new RectF();
    private List<Rect> titleBounds = new ArrayList<>();

    public LinePagerIndicator(Context context) {
        super(context);
        lineHeight = Math.round(3 * context.getResources().getDisplayMetrics().density);
        lineWidth = Math.round(10 * context.getResources().getDisplayMetrics().density);
        paint.setStyle(Paint.Style.FILL);
    }

    public int getMode() {
        return mode;
    }

    /**
     * Any int is stored here, while MagicIndicator's setMode throws IllegalArgumentException for a
     * value other than MODE_MATCH_EDGE, MODE_WRAP_CONTENT (1) or MODE_EXACTLY; this stub has no
     * MODE_WRAP_CONTENT.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    public int getRoundRadius() {
        return roundRadius;
    }

    public void setRoundRadius(int roundRadius) {
        this.roundRadius = roundRadius;
    }

    public Interpolator getStartInterpolator() {
        return startInterpolator;
    }

    public void setStartInterpolator(Interpolator startInterpolator) {
        this.startInterpolator = startInterpolator == null ? new LinearInterpolator() : startInterpolator;
    }

    public Interpolator getEndInterpolator() {
        return endInterpolator;
    }

    public void setEndInterpolator(Interpolator endInterpolator) {
        this.endInterpolator = endInterpolator == null ? new LinearInterpolator() : endInterpolator;
    }

    public void setColors(Integer... colors) {
        this.colors = Arrays.asList(colors);
    }

    @Override
    public void onPositionDataProvide(List<Rect> titleBounds) {
        this.titleBounds = titleBounds;
    }

    private float left(Rect title) {
        return mode == MODE_EXACTLY ? title.centerX() - lineWidth / 2f : title.left;
    }

    private float right(Rect title) {
        return mode == MODE_EXACTLY ? title.centerX() + lineWidth / 2f : title.right;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (titleBounds.isEmpty()) {
            return;
        }
        if (!colors.isEmpty()) {
            // One colour per page with no blending, whereas MagicIndicator mixes the current and
            // next colours by positionOffset as the pager scrolls.
            paint.setColor(colors.get(Math.abs(position) % colors.size()));
        }
        Rect current = titleBounds.get(Math.min(Math.max(position, 0), titleBounds.size() - 1));
        Rect next = titleBounds.get(Math.min(Math.max(position + 1, 0), titleBounds.size() - 1));
        // The left edge follows startInterpolator and the right edge endInterpolator, so the line
        // stretches and shrinks as it moves.
        float l = left(current) + (left(next) - left(current)) * startInterpolator.getInterpolation(positionOffset);
        float r = right(current) + (right(next) - right(current)) * endInterpolator.getInterpolation(positionOffset);
        // There is no xOffset or yOffset here, while MagicIndicator's line can be shifted by both.
        lineRect.set(l, getHeight() - lineHeight, r, getHeight());
        invalidate();
    }

    /**
     * MagicIndicator's onPageSelected does nothing, and its line moves only through
     * onPageScrolled.
     */
    @Override
    public void onPageSelected(int position) {
        // A jump without scrolling still moves the line to the selected title.
        onPageScrolled(position, 0f, 0);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(lineRect, roundRadius, roundRadius, paint);
    }
}
