/*
 * Draws the image, then strokes a circle inscribed in the view with a linear gradient from the
 * top-left to the bottom-right corner. setBorderColors stores the colours and drops the cached
 * shader, so the next onDraw builds a new gradient at the view's current size.
 */
package com.telrilio.parent.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * 圆形头像, 外圈是两种颜色渐变的描边
 */
class BorderImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    /**
     * 3 dp in pixels. It is both the stroke width and the amount taken off the diameter in onDraw.
     */
    private val borderWidth = 3 * resources.displayMetrics.density
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = borderWidth
    }
    private var startColor = 0
    private var endColor = 0

    fun setBorderColors(startColor: Int, endColor: Int) {
        this.startColor = startColor
        this.endColor = endColor
        borderPaint.shader = null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Two zero colours are taken to mean that no border was set.
        if (startColor == 0 && endColor == 0) return
        if (borderPaint.shader == null) {
            borderPaint.shader = LinearGradient(0f, 0f, width.toFloat(), height.toFloat(), startColor, endColor, Shader.TileMode.CLAMP)
        }
        // The stroke is centred on the path, so taking the full width off the diameter keeps the
        // stroke inside the view. For example, a 100x80 view at density 2 has borderWidth 6 and
        // radius (80-6)/2 = 37, so the outer edge is at 40.
        val radius = (minOf(width, height) - borderWidth) / 2f
        canvas.drawCircle(width / 2f, height / 2f, radius, borderPaint)
    }
}
