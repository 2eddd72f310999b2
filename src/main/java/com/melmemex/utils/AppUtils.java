/*
 * Reads build and package facts about the running app: the debuggable flag, the version name and
 * the version code. Failed lookups give an empty name or a code of 0.
 */
package com.melmemex.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppUtils {

    /**
     * 是否是可调试的包（debug构建）
     */
    public static boolean isDebug(Context context) {
        // Tests the debuggable bit in the application flags.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * 版本名，如 1.1.2
     */
    public static String getVersionName(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        // The manifest may leave versionName out; an empty name keeps request headers valid.
        return packageInfo == null || packageInfo.versionName == null ? "" : packageInfo.versionName;
    }

    /**
     * 版本号
     */
    public static int getVersionCode(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        // Gives 0 when the package info could not be read.
        return packageInfo == null ? 0 : packageInfo.versionCode;
    }

    /**
     * Looks up this app's own package with no extra flags. Returns null when the lookup fails,
     * which both callers map to defaults.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
