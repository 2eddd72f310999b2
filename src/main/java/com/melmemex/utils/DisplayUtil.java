/*
 * Converts dp to pixels and reports the screen width, both from the resources' display metrics.
 */
package com.melmemex.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {

    /**
     * dp转px
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to nearest. For example, 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 屏幕信息
     */
    public static DisplayInfo getDisplayInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Only the width in pixels is kept.
        return new DisplayInfo(metrics.widthPixels);
    }

    /**
     * Immutable holder for the screen width captured at call time.
     */
    public static class DisplayInfo {
        private final int width;

        public DisplayInfo(int width) {
            this.width = width;
        }

        /**
         * 屏幕宽度(px)
         */
        public int getWidth() {
            return width;
        }
    }
}
