/*
 * Sets how the activity's window is laid out around a display cutout, using the platform field
 * available from Android P (API 28). On older versions the call does nothing.
 */
package com.melmemex.cutout;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

public class AndroidMCutOutCompact {

    /**
     * 如果设备运行的Android版本属于Android P及以上,设置相应的CutOutType
     * @param activity Activity
     * @param type 刘海规则
     * */
    public static void setCutOut(Activity activity, @CutOutType int type){
        // The layoutInDisplayCutoutMode field exists only from API 28, so the whole block is
        // skipped on lower versions.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            switch (type){
                case CutOutType.ALWAYS: {
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams
                            .LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                    break;
                }
                case CutOutType.NEVER: {
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams
                            .LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
                    break;
                }
                // Any int other than ALWAYS or NEVER falls through to DEFAULT, so a stray value
                // still leaves the window in a defined mode.
                case CutOutType.DEFAULT:
                default: {
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams
                            .LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
                    break;
                }
            }
            // The mode is changed on lp, and writing lp back through setAttributes is what makes
            // the window apply it.
            activity.getWindow().setAttributes(lp);
        }
    }


}
