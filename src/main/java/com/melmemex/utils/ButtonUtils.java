package com.melmemex.utils;

import android.os.SystemClock;

/**
 * 防止按钮被快速重复点击
 */
public class ButtonUtils {

    // Two taps closer together than this count as one.
    private static final long DIFF = 1000;

    /**
     * One state for the whole process: a tap on another id resets it. So A, then B, then A within
     * DIFF is not blocked.
     */
    private static long lastClickTime = 0;

    private static int lastButtonId = -1;

    /**
     * 判断两次点击的间隔，任意按钮
     */
    public static boolean isFastDoubleClick() {
        // -1 also starts lastButtonId, so it serves as the id for any button.
        return isFastDoubleClick(-1);
    }

    /**
     * 判断同一个按钮两次点击的间隔；不同按钮的点击互不影响
     */
    public static boolean isFastDoubleClick(int buttonId) {
        long time = SystemClock.elapsedRealtime();
        // lastClickTime stays 0 until the first counted tap, so that tap is never dropped.
        if (lastClickTime > 0 && lastButtonId == buttonId && time - lastClickTime < DIFF) {
            return true;
        }
        // Only a counted tap moves the window, so holding taps back keeps them blocked until
        // DIFF has passed since the last accepted one.
        lastClickTime = time;
        lastButtonId = buttonId;
        return false;
    }
}
