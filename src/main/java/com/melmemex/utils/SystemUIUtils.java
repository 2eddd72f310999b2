package com.melmemex.utils;

import android.app.Activity;
import android.view.View;

public class SystemUIUtils {

    /**
     * 内容延伸到状态栏下方（全屏布局，状态栏仍显示）
     */
    public static void setLayoutFullScreen(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // Other flags, such as the light status bar flag, are kept.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
