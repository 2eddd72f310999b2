/*
 * Extensions that turn nullable Booleans and Ints into 1/0 flags and back, treating null as false
 * or 0, and that add the saved token and user id to a URI.
 */
@file:JvmName("UtilsKt")

package com.telrilio.parent.utils

import android.net.Uri
import com.telrilio.parent.common.MyApp
import com.telrilio.parent.common.UserManager

fun Boolean?.toInt(): Int {
    return if (this ?: false) 1 else 0
}
/**
 * Only exactly 1 gives true; 2, -1 and null all give false.
 */
fun Int?.toBoolean():Boolean{
    return (this?:0) == 1
}

fun Uri.Builder.appendTokenAndUserId(): Uri.Builder {
    return appendQueryParameter("token", UserManager.getToken(MyApp.getInstance()))
            .appendQueryParameter("userid", UserManager.getUserId(MyApp.getInstance()))
}
