/*
 * Applies one cutout mode through the API 28 path first and then through the reflective vendor
 * path.
 */
package com.melmemex.cutout;

import android.app.Activity;

public class CutOutCompat {

    /**
     * 设置刘海规则
     *
     */
    public static void setCutOut(Activity activity, @CutOutType int type){
        AndroidMCutOutCompact.setCutOut(activity, type);
        MiUiCutOutCompat.setCutOut(activity, type);

    }
}
