/*
 * Shows or hides the soft keyboard for a given EditText through the InputMethodManager.
 */
package com.melmemex.utils;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyBoardUtils {

    /**
     * 打开软键盘
     */
    public static void openKeybord(Activity activity, EditText editText) {
        // Focus comes first so the keyboard targets this field.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // `SHOW_IMPLICIT` marks this as a request the user did not make directly.
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * 关闭软键盘
     */
    public static void closeKeybord(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hides the keyboard for the window that holds the field, using its window token.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
