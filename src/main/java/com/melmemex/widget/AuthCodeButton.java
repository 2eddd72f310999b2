/*
 * A text-view button that forwards clicks to its own listener interface and, once start() is
 * called, runs a 60-second countdown. The countdown disables the button and shows the remaining
 * seconds, then re-enables it with a resend label at the end. isRunning() reads a flag on the
 * current timer that the tick and finish callbacks maintain and stop() clears.
 */
package com.melmemex.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class AuthCodeButton extends AppCompatTextView {
    private MyCountDownTimer countDownTimer;
    private OnClickListener onClickListener;

    public AuthCodeButton(Context context) {
        super(context);
        init();
    }

    public AuthCodeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public AuthCodeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inside this class the nested OnClickListener name shadows the View one, hence the
        // qualified type. While the countdown has the view disabled it delivers no clicks, so the
        // auth callback cannot fire.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onclickAuthCode();
                }
            }
        });
    }

    /**
     * 开始倒计时
     */
    public void start() {
        // The extra 10 ms lets small dispatch delays pass while the first tick still shows 60010 /
        // 1000 = 60 seconds.
        countDownTimer = new MyCountDownTimer(60 * 1000 + 10, 1000);
        countDownTimer.start();

    }

    /**
     * 取消倒计时
     */
    public void stop() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            // cancel() does not run onFinish, so the flag is cleared here by hand.
            countDownTimer.isRunning = false;
        }
    }

    /**
     * 是否正在运行倒计时
     */
    public boolean isRunning() {
        return countDownTimer != null && countDownTimer.isRunning;
    }

    public void setOnAuthClickListener(OnClickListener listener) {
        this.onClickListener = listener;
    }

    private class MyCountDownTimer extends CountDownTimer {
        boolean isRunning;


        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            isRunning = true;
            setEnabled(false);
            millisUntilFinished = millisUntilFinished / 1000;
            setText(millisUntilFinished + "秒后重新发送");
        }

        @Override
        public void onFinish() {
            setEnabled(true);
            setText("重新发送");
            isRunning = false;
        }
    }

    public interface OnClickListener {
        void onclickAuthCode();
    }
}
