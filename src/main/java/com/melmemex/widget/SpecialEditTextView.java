package com.melmemex.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.melmemex.utils.ViewUtilsKt;

/**
 * 使用自定义字体(R.string.font_hyzhengyuan_85w)的EditText
 */
public class SpecialEditTextView extends AppCompatEditText {

    public SpecialEditTextView(Context context) {
        super(context);
        init();
    }

    public SpecialEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpecialEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // A null name selects the font named by R.string.font_hyzhengyuan_85w.
        ViewUtilsKt.setTypeface(this, true, null);
    }
}
