package com.telrilio.parent.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.SeekBar

/**
 * A seek bar that writes a text (e.g. "01:02/03:40") centred on its thumb.
 */
class TextThumbSeekbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.seekBarStyle
) : SeekBar(context, attrs, defStyleAttr) {

    private var thumbText: String? = null

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9f, resources.displayMetrics)
    }

    /**
     * Sets the progress and the thumb's text together. An unchanged progress does not call the
     * change listener again, so this is safe to call from onProgressChanged.
     */
    fun setProgress(progress: Int, text: String) {
        thumbText = text
        // The text is set first so a redraw from the progress change already shows it; invalidate
        // covers an unchanged progress.
        setProgress(progress)
        invalidate()
    }

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val text = thumbText
        val thumb = thumb
        if (text.isNullOrEmpty() || thumb == null) return
        // The thumb's bounds are relative to the padded track, as SeekBar draws it.
        val bounds = thumb.bounds
        // The same offset AbsSeekBar translates by before drawing the thumb: paddingLeft -
        // thumbOffset across, paddingTop down.
        val centerX = paddingLeft - thumbOffset + bounds.exactCenterX()
        val centerY = paddingTop + bounds.exactCenterY()
        val fontMetrics = textPaint.fontMetrics
        // Ascent is negative, so this moves the baseline down by half the text height, centring
        // the glyphs on centerY.
        canvas.drawText(text, centerX, centerY - (fontMetrics.ascent + fontMetrics.descent) / 2, textPaint)
    }
}
