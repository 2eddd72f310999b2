/*
 * Animates rings that spread outward from the view's center, drawn as stroked circles in the
 * styled color. onSizeChanged seeds ring offsets spaced one stroke plus one gap apart up to the
 * center-to-corner distance. Each onDraw both paints the rings and advances them, adding a new
 * ring at the center and dropping the oldest once its offset reaches that distance. Every draw
 * schedules the next one after the styled delay, so the animation runs for as long as the view
 * keeps being drawn.
 */
package com.melmemex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jiongbull.jlog.JLog;
import com.melmemex.library.R;

import java.util.ArrayList;
import java.util.List;

public class SpreadView extends View {

    private int strokeWidth;
    private Paint paint = new Paint();
    private float centerX;
    private float centerY;

    private double maxRadius;
    /**
     * Offset of each ring beyond radius, oldest and largest first.
     */
    private List<Integer> spreadRadiusList = new ArrayList<>();
    private int space;
    private int incrementWidth;
    private int delayMilliseconds;
    private int radius;

    public SpreadView(Context context) {
        this(context, null);
    }

    public SpreadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpreadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SpreadView, defStyleAttr, 0);
        int color = typedArray.getColor(R.styleable.SpreadView_spread_color, Color.BLACK);
        radius = (int) typedArray.getDimension(R.styleable.SpreadView_spread_radius, 100);
        strokeWidth = (int) typedArray.getDimension(R.styleable.SpreadView_spread_stroke_width, 50);
        space = (int) typedArray.getDimension(R.styleable.SpreadView_spread_space, 40);
        incrementWidth = (int) typedArray.getDimension(R.styleable.SpreadView_spread_increment, 1);
        delayMilliseconds = typedArray.getInt(R.styleable.SpreadView_spread_delay, 10);
        typedArray.recycle();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Integer division truncates odd sizes: a width of 201 gives a center of 100.
        centerX = w/2;
        centerY = h/2;
        // Distance from center to a corner: a 200x200 view gives about 141.4.
        maxRadius = Math.sqrt(centerX * centerX + centerY*centerY);
        JLog.e("onSizeChanged","centerX:"+centerX+",centerY:"+centerY+",maxRadius:"+maxRadius);
        spreadRadiusList.clear();
        double r = 0;
        while (r < maxRadius){
            spreadRadiusList.add((int) r);
            // With the default stroke of 50 and space of 40 the step is 90, so a 200x200 view
            // starts with offsets 0 and 90.
            r += space + strokeWidth;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < spreadRadiusList.size(); i++) {
            int spreadRadius = spreadRadiusList.get(i);
            canvas.drawCircle(centerX,centerY,spreadRadius+radius,paint);
            // Drawing also advances each ring by incrementWidth, so extra redraws speed the
            // animation up.
            spreadRadiusList.set(i,spreadRadius+incrementWidth);
        }

        // A new ring starts once the newest has moved one step out; afterwards the list is never
        // empty, so get(0) below always finds an element.
        if(spreadRadiusList.isEmpty() || spreadRadiusList.get(spreadRadiusList.size()-1) > (strokeWidth+space)){
            spreadRadiusList.add(0);
        }
        // At most one ring is removed per frame.
        if(spreadRadiusList.get(0)>=maxRadius){
            spreadRadiusList.remove(0);
        }

        if(isInEditMode()){
            canvas.drawCircle(centerX,centerY,radius,paint);
        }

        postInvalidateDelayed(delayMilliseconds);
    }
}
