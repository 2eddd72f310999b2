/*
 * Opens system screens for this app: its settings details page, expecting a result, and its page
 * in an app market.
 */
package com.melmemex.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class IntentUtil {

    /**
     * 打开本应用的系统设置详情页（用于手动授予权限）
     */
    public static void openAppDetail(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a "package:" uri for this app, which the settings action uses to pick the app.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        // The request code lets the caller recheck permissions when the user comes back.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 打开应用市场中本应用的页面（评分）
     */
    public static void openMarket(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // Needed because the context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Devices without any app market have nothing to handle the intent.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
