/*
 * Decodes Base64 image text into a bitmap and saves it as a PNG under the public DCIM directory,
 * reporting the result through OnPhotoSaveListener. It also pulls the part after the comma out of
 * a WebView image string.
 */
@file:JvmName("PhotoUtilsKt")

package com.melmemex.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.text.TextUtils
import android.util.Base64

import com.blankj.utilcode.util.ImageUtils

import java.io.File
import java.util.UUID

/**
 * Null or empty input, malformed Base64 and bytes that do not decode to a bitmap all end in
 * onPhotoSaveFail.
 */
fun saveBase64Image(imageBase64: String?, onPhotoSaveListener: OnPhotoSaveListener? = null) {
    if (!TextUtils.isEmpty(imageBase64)) {

        // Malformed Base64 throws IllegalArgumentException, which is mapped to null so the same
        // failure path below handles it.
        val imageBytes: ByteArray? = try {
            Base64.decode(imageBase64, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            null
        }
        // decodeByteArray returns null when the bytes are not an image, which also lands in the
        // run branch.
        val base64Bitmap = imageBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }


        base64Bitmap?.let {
            // 保存图片到本地相册
            val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            if (!directory.exists()) {
                directory.mkdir()
            }
            val file = File(directory, "${UUID.randomUUID()}.png")
            // The final true lets ImageUtils recycle the bitmap after writing, and a false result
            // goes to onPhotoSaveFail.
            val isSaved = ImageUtils.save(it, file, Bitmap.CompressFormat.PNG, true)

            if (isSaved) {
                onPhotoSaveListener?.onPhotoSaveSuccess(file)
            } else {
                onPhotoSaveListener?.onPhotoSaveFail()
            }
        } ?: run {
            onPhotoSaveListener?.onPhotoSaveFail()
        }
    } else {
        onPhotoSaveListener?.onPhotoSaveFail()
    }
}

fun getBase64FromWebView(imageExtra: String?): String? {
    // For "prefix,payload" this returns "payload", while null input or a string with no comma
    // gives null.
    return imageExtra?.split(",")?.getOrNull(1)
}
