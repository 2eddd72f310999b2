/*
 * Saves a bitmap as a PNG in the external cache's poster folder, named by the current time, and
 * emits the file or an IllegalStateException if saving fails.
 */
package com.telrilio.parent.module.share

import android.content.Context
import android.graphics.Bitmap

import com.blankj.utilcode.util.ImageUtils

import io.reactivex.Single

import java.io.File

fun generatePosterImage(context: Context, bitmap: Bitmap): Single<File> {

    // Nothing is written until the Single is subscribed.
    return Single.create { emitter ->

        val posterFilePath = "${context.externalCacheDir.absolutePath}/poster/${System.currentTimeMillis()}.png"
        val posterFile = File(posterFilePath)

        if (ImageUtils.save(bitmap, posterFile, Bitmap.CompressFormat.PNG, true)) {
            emitter.onSuccess(posterFile)
        } else {
            emitter.onError(IllegalStateException())
        }
    }
}
