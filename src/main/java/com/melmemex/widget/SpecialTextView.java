package com.melmemex.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.melmemex.utils.ViewUtilsKt;

/**
 * 使用自定义字体(R.string.font_hyzhengyuan_85w)的TextView
 */
public class SpecialTextView extends AppCompatTextView {

    public SpecialTextView(Context context) {
        super(context);
        init();
    }

    public SpecialTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpecialTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // A null name selects the font named by R.string.font_hyzhengyuan_85w.
        ViewUtilsKt.setTypeface(this, true, null);
    }
}
