// Stand-in for VerifyEditText (com.soldeto.verifyedittext): a code-entry view, one box per digit fed by a hidden EditText, built in code.
package com.soldeto.verifyedittext;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PhoneCode extends FrameLayout implements IPhoneCode {

    private static final int DEFAULT_CODE_LENGTH = 4;
    private static final int NORMAL_STROKE_COLOR = Color.parseColor("#DDDDDD");
    private static final int FOCUS_STROKE_COLOR = Color.parseColor("#FF9A3C");

    private final int codeLength;
    private final TextView[] codeViews;
    private final EditText editText;
    private OnVCodeInputListener listener;

    public PhoneCode(Context context, AttributeSet attrs) {
        super(context, attrs);
        codeLength = readCodeLength(attrs);

        LinearLayout boxes = new LinearLayout(context);
        boxes.setOrientation(LinearLayout.HORIZONTAL);
        boxes.setGravity(Gravity.CENTER);
        int size = dp(48);
        int margin = dp(8);
        codeViews = new TextView[codeLength];
        for (int i = 0; i < codeLength; i++) {
            TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.parseColor("#333333"));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.leftMargin = margin;
            lp.rightMargin = margin;
            boxes.addView(tv, lp);
            codeViews[i] = tv;
        }
        addView(boxes, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // The EditText takes the typing; it lies over the boxes and shows nothing itself.
        editText = new EditText(context);
        editText.setBackground(null);
        editText.setTextColor(Color.TRANSPARENT);
        editText.setCursorVisible(false);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(codeLength)});
        editText.setLongClickable(false);
        addView(editText, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size, Gravity.CENTER));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onCodeChanged(s.toString());
            }
        });
        showCode("");
    }

    private int readCodeLength(AttributeSet attrs) {
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("codeLength".equals(attrs.getAttributeName(i))) {
                    int length = attrs.getAttributeIntValue(i, DEFAULT_CODE_LENGTH);
                    if (length > 0) {
                        return length;
                    }
                }
            }
        }
        return DEFAULT_CODE_LENGTH;
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    private void onCodeChanged(String code) {
        showCode(code);
        if (listener == null) {
            return;
        }
        if (code.length() == codeLength) {
            listener.onCodeComplete(code);
        } else {
            listener.onCodeIncomplete(code);
        }
    }

    /** Puts one character in each box and marks the box that takes the next one. */
    private void showCode(String code) {
        for (int i = 0; i < codeLength; i++) {
            codeViews[i].setText(i < code.length() ? String.valueOf(code.charAt(i)) : "");
            GradientDrawable box = new GradientDrawable();
            box.setColor(Color.WHITE);
            box.setCornerRadius(dp(4));
            box.setStroke(dp(1), i == Math.min(code.length(), codeLength - 1) ? FOCUS_STROKE_COLOR : NORMAL_STROKE_COLOR);
            codeViews[i].setBackground(box);
        }
    }

    @Override
    public void setOnVCodeCompleteListener(OnVCodeInputListener listener) {
        this.listener = listener;
    }

    @Override
    public EditText getEditText() {
        return editText;
    }

    @Override
    public void showKeyboard() {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    @Override
    public void clearText() {
        editText.setText("");
    }
}
