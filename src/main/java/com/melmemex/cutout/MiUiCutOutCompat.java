/*
 * Uses reflection to set vendor-specific window flags for the ALWAYS mode; DEFAULT, NEVER and
 * unknown values leave the window unchanged.
 */
package com.melmemex.cutout;

import android.app.Activity;
import android.view.Window;

public class MiUiCutOutCompat {

    public static void setCutOut(Activity activity, @CutOutType int type) {

        switch (type) {
            case CutOutType.ALWAYS: {
                //通过反射设置MIUI的刘海区域扩展标志
                try {
                    // Window.addExtraFlags is looked up at run time with three flag bits ORed
                    // together; any exception, including the method being absent, is swallowed, so
                    // the call silently does nothing there.
                    Window.class.getMethod("addExtraFlags", int.class)
                            .invoke(activity.getWindow(), 0x00000200 | 0x00000400 | 0x00000100);
                } catch (Exception e) {
                }
                break;
            }
            case CutOutType.DEFAULT: {
                break;
            }
            case CutOutType.NEVER: {
                break;
            }
            default:
                break;
        }
    }

}
