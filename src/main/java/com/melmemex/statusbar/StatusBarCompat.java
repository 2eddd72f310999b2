/*
 * Adjusts the window's status bar on newer Android versions: the icon colour from API 23 and the
 * background colour from API 21. On older versions both calls do nothing.
 */
package com.melmemex.statusbar;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏设置
 */
public class StatusBarCompat {

    /**
     * 是否支持深色（黑色）状态栏文字和图标，Android 6.0起支持
     */
    public static boolean isSupportDarkMode() {
        // API 23 introduced the light status bar flag used below.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * 状态栏文字和图标：dark为true时深色（用于浅色背景），false时白色
     */
    public static void setStatusBarDarkMode(Activity activity, boolean dark) {
        if (!isSupportDarkMode()) {
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        // Reads the current flags so that only one bit changes.
        int flags = decorView.getSystemUiVisibility();
        // Only the light status bar flag changes, so a full-screen layout set before stays.
        if (dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * 状态栏背景色，如 Color.TRANSPARENT 配合全屏布局使内容显示在状态栏下方
     */
    public static void setStatusBarColor(Activity activity, int color) {
        // Below API 21 the call has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // The translucent flag is cleared and the bar-background flag set because
            // `setStatusBarColor` only takes effect in that state.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }
}
