/*
 * Looks up the platform status bar height dimen by name and returns it in pixels, or -1 when the
 * lookup finds nothing.
 */
@file:JvmName("DisplayUtilKt")

package com.melmemex.utils

import android.content.Context

fun Context.getStatusBarHeight(): Int {
    var result = -1
    val resourceId = applicationContext.resources.getIdentifier("status_bar_height", "dimen", "android")
    if (resourceId > 0) {
        result = applicationContext.resources.getDimensionPixelSize(resourceId)
    }
    return result
}
