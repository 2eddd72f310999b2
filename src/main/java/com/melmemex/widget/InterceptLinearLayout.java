/*
 * Linear layout whose touch routing depends on one flag, true by default, so children get no
 * touches until the flag is cleared.
 */
package com.melmemex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

//按 shouldIntercept 拦截全部触摸事件，不再分发给子控件
public class InterceptLinearLayout extends LinearLayout {
    private boolean shouldIntercept = true;
    public InterceptLinearLayout(Context context) {
        super(context);
    }

    public InterceptLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setShouldIntercept(boolean shouldIntercept) {
        this.shouldIntercept = shouldIntercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting hands the gesture to this layout's own onTouchEvent. Turning the flag on
        // mid-gesture sends the children an ACTION_CANCEL.
        return shouldIntercept;
    }
}
