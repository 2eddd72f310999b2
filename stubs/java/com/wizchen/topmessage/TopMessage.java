// Stand-in for TopMessage (com.wizchen.topmessage): the banner view shown at the top of an activity: a title, a message and, for errors, retry and cancel actions.
package com.wizchen.topmessage;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TopMessage extends LinearLayout {

    /** How long a success banner stays up. */
    public enum DURATION {
        MEDIUM(3500);

        final long millis;

        DURATION(long millis) {
            this.millis = millis;
        }
    }

    /** The actions of an error banner; self is the banner. */
    public interface RetryOrCancelCallback {
        void onRetryClick(View self);

        void onCancelClick(View self);
    }

    private static final int SUCCESS_COLOR = Color.parseColor("#36B37E");
    private static final int ERROR_COLOR = Color.parseColor("#E5484D");

    TopMessage(Context context, String title, String message, boolean error) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(error ? ERROR_COLOR : SUCCESS_COLOR);
        int padding = dp(12);
        int statusBarHeight = 0;
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(id);
        }
        setPadding(padding, padding + statusBarHeight, padding, padding);
        // the banner takes the touches on it instead of the screen below
        setClickable(true);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setTextColor(Color.WHITE);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        texts.addView(titleView);
        texts.addView(messageView);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    /** Adds an action at the end of the banner. */
    void addAction(String text, OnClickListener onClickListener) {
        TextView action = new TextView(getContext());
        action.setText(text);
        action.setTextColor(Color.WHITE);
        action.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        action.setPadding(dp(10), dp(6), dp(10), dp(6));
        action.setOnClickListener(onClickListener);
        addView(action, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
