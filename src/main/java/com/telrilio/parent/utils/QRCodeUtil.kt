package com.telrilio.parent.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object QRCodeUtil {

    /**
     * Encodes content as a black-on-white QR code of width x height pixels, with the logo (if any)
     * drawn over its centre at a fifth of the width. The high error-correction level keeps the
     * code readable under the logo. Returns null for empty content or a non-positive size.
     */
    @JvmStatic
    @Throws(WriterException::class)
    fun createImage(content: String?, width: Int, height: Int, logo: Bitmap?): Bitmap? {
        if (content.isNullOrEmpty() || width <= 0 || height <= 0) {
            return null
        }
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "utf-8",
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
            EncodeHintType.MARGIN to 1
        )
        // The symbol is scaled to fill width x height with a one-module quiet zone; content too
        // long for level H throws WriterException.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints)
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                // Row-major order: index y * width + x matches the stride given to setPixels
                // below.
                pixels[y * width + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        if (logo != null && logo.width > 0 && logo.height > 0) {
            val logoWidth = width / 5
            // Keeps the logo's aspect ratio; e.g. a 500 px code with a 200x100 logo draws it 100
            // px wide and 50 px tall.
            val logoHeight = logoWidth * logo.height / logo.width
            val left = (width - logoWidth) / 2
            val top = (height - logoHeight) / 2
            Canvas(bitmap).drawBitmap(logo, null, Rect(left, top, left + logoWidth, top + logoHeight), null)
        }
        return bitmap
    }
}
