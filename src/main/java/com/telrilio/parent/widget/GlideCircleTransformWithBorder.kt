/*
 * A Glide transformation that builds a square bitmap from the pool, sized by the source's shorter
 * side rather than by outWidth or outHeight. A BitmapShader paints the source into a circle, and a
 * border is then stroked over the circle's rim. The cache key, equals and hashCode all depend on
 * the ID, the border width in pixels and the colour, so Glide's caches keep results with different
 * borders apart.
 */
package com.telrilio.parent.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlin.math.min

/**
 * Crops the image to a centred circle and rings it with a border; borderWidth is in dp.
 */
class GlideCircleTransformWithBorder(context: Context, borderWidth: Int, private val borderColor: Int) :
    BitmapTransformation() {

    /**
     * Converts dp to pixels; e.g. 2 dp at density 3 gives 6 px.
     */
    private val borderWidthPx: Float = context.resources.displayMetrics.density * borderWidth

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val size = min(toTransform.width, toTransform.height)
        val result = pool.get(size, size, Bitmap.Config.ARGB_8888)
        // The area outside the circle is never painted, so the corners need alpha to come out
        // transparent.
        result.setHasAlpha(true)
        val canvas = Canvas(result)
        val radius = size / 2f

        val shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // Centres the crop: the longer side is shifted so its middle lands in the square.
        val matrix = Matrix()
        // For a 200x100 source, size is 100 and the shift is (-50, 0), which crops the middle of
        // the width.
        matrix.setTranslate(-(toTransform.width - size) / 2f, -(toTransform.height - size) / 2f)
        shader.setLocalMatrix(matrix)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = shader
        // The image circle is shrunk by half the border width, so the border stroked on the same
        // radius covers its edge. With size 100 and a 6 px border, the radius is 47 and the stroke
        // spans 44 to 50.
        canvas.drawCircle(radius, radius, radius - borderWidthPx / 2, paint)

        // A zero border draws no ring, and the image circle then fills the square.
        if (borderWidthPx > 0) {
            val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            borderPaint.style = Paint.Style.STROKE
            borderPaint.color = borderColor
            borderPaint.strokeWidth = borderWidthPx
            canvas.drawCircle(radius, radius, radius - borderWidthPx / 2, borderPaint)
        }
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID.toByteArray(Charsets.UTF_8))
        // Eight bytes hold the four-byte float followed by the four-byte int.
        messageDigest.update(ByteBuffer.allocate(8).putFloat(borderWidthPx).putInt(borderColor).array())
    }

    /**
     * These must be the same fields that go into the disk key, or Glide could take results with
     * different borders as equal.
     */
    override fun equals(other: Any?): Boolean =
        other is GlideCircleTransformWithBorder && other.borderWidthPx == borderWidthPx && other.borderColor == borderColor

    override fun hashCode(): Int = (ID.hashCode() * 31 + borderWidthPx.hashCode()) * 31 + borderColor

    companion object {
        /**
         * The fully qualified name keeps this key apart from the keys of other transformations.
         */
        private const val ID = "com.telrilio.parent.widget.GlideCircleTransformWithBorder"
    }
}
