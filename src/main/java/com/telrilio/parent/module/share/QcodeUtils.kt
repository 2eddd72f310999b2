/*
 * Wraps QRCodeUtil.createImage in an RxJava Single that builds a square qcodeSize bitmap of
 * content, along with the launcher icon, on each subscription and emits it or an error.
 */
package com.telrilio.parent.module.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.telrilio.parent.R
import com.telrilio.parent.utils.QRCodeUtil
import io.reactivex.Single

fun generateQcode(context: Context, content: String, qcodeSize: Int): Single<Bitmap> {
    return Single.create { emitter ->
        val bitmap = try {
            QRCodeUtil.createImage(
                content,
                qcodeSize,
                qcodeSize,
                BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
            )
        } catch (e: Exception) {
            emitter.onError(e)
            return@create
        }
        // A null result is turned into an IllegalStateException error.
        bitmap?.run {
            emitter.onSuccess(this)
        } ?: emitter.onError(IllegalStateException())
    }
}
