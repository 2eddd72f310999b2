/*
 * Starts the X5 web engine through QbSdk, applying the settings map before the environment is
 * initialised.
 */
package com.melmemex.webview;

import android.content.Context;

import com.tencent.smtt.sdk.QbSdk;

import java.util.HashMap;

public class TecentBrower {
    public static void init(Context context) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        QbSdk.initTbsSettings(map);
        // Passed the application context rather than the context the caller supplied.
        QbSdk.initX5Environment(context.getApplicationContext(), null);
    }
}
