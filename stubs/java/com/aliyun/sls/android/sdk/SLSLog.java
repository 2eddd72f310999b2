// Stand-in for the Aliyun log service SDK (com.aliyun.sls.android.sdk): the switch for the SDK's own console output.
package com.aliyun.sls.android.sdk;

import android.util.Log;

public final class SLSLog {

    private static final String TAG = "SLS";
    private static volatile boolean enabled = true;

    private SLSLog() {
    }

    public static void disableLog() {
        enabled = false;
    }

    static void logd(String msg) {
        if (enabled) {
            Log.d(TAG, msg);
        }
    }

    static void loge(String msg) {
        if (enabled) {
            Log.e(TAG, msg);
        }
    }
}
