package com.telrilio.parent.utils

import android.app.Activity
import android.os.Build

object ScreenAdapterUtil {

    /**
     * Whether the screen has a notch (display cutout). From Android 10 the display reports it
     * before any window is attached; on Android 9 the window insets tell once attached; earlier
     * versions only know it through the vendor's own flags.
     */
    @JvmStatic
    fun hasNotchScreen(activity: Activity): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return activity.windowManager.defaultDisplay.cutout != null
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // rootWindowInsets is null until the decor view is attached, so calling this too
            // early, e.g. in onCreate, answers false.
            return activity.window.decorView.rootWindowInsets?.displayCutout != null
        }
        // Each vendor check answers false, not an exception, when its class, method or feature is
        // absent.
        return hasNotchXiaomi() || hasNotchHuawei(activity) || hasNotchOppo(activity) || hasNotchVivo(activity)
    }

    private fun hasNotchXiaomi(): Boolean = try {
        val systemProperties = Class.forName("android.os.SystemProperties")
        // SystemProperties is hidden API, reached by reflection; a missing property reads as the
        // default 0.
        systemProperties.getMethod("getInt", String::class.java, Int::class.javaPrimitiveType)
            .invoke(null, "ro.miui.notch", 0) == 1
    } catch (e: Exception) {
        false
    }

    private fun hasNotchHuawei(activity: Activity): Boolean = try {
        val util = activity.classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil")
        // A static method, so the receiver passed to invoke is ignored.
        util.getMethod("hasNotchInScreen").invoke(util) as Boolean
    } catch (e: Exception) {
        false
    }

    private fun hasNotchOppo(activity: Activity): Boolean =
        activity.packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism")

    private fun hasNotchVivo(activity: Activity): Boolean = try {
        val feature = activity.classLoader.loadClass("android.util.FtFeature")
        // 0x20: the screen has a notch
        feature.getMethod("isFeatureSupport", Int::class.javaPrimitiveType).invoke(feature, 0x20) as Boolean
    } catch (e: Exception) {
        false
    }
}
