package com.telrilio.parent.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.min

/**
 * Draws rings that grow from the centre to the view's edge and fade out while shown, to draw the
 * eye to the item behind it (cf. SpreadView, which spreads without end).
 */
class RippleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#FFD518")
        strokeWidth = resources.displayMetrics.density * 2
    }

    // 0..1, how far the first ring has spread; the second ring runs half a cycle behind it.
    private var fraction = 0f

    /**
     * One cycle every 1.5 s, looping until cancelled; linear so the rings grow at a constant
     * speed.
     */
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1500
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            fraction = it.animatedValue as Float
            invalidate()
        }
    }

    private var showing = false

    fun showRipple(show: Boolean) {
        showing = show
        if (show) {
            // A repeated show call leaves a running animation alone rather than restarting it
            // mid-cycle.
            if (!animator.isStarted) animator.start()
        } else {
            animator.cancel()
            fraction = 0f
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!showing) return
        // Inset by the stroke width so the widest ring stays inside the view.
        val maxRadius = min(width, height) / 2f - paint.strokeWidth
        if (maxRadius <= 0) return
        drawRing(canvas, fraction, maxRadius)
        // E.g. at fraction 0.7 the second ring is at 0.2: small and bright while the first is wide
        // and faint.
        drawRing(canvas, (fraction + 0.5f) % 1f, maxRadius)
    }

    private fun drawRing(canvas: Canvas, progress: Float, maxRadius: Float) {
        // Alpha falls from 255 to 0 as the ring grows, so it vanishes as it reaches the edge.
        paint.alpha = (255 * (1 - progress)).toInt()
        canvas.drawCircle(width / 2f, height / 2f, maxRadius * progress, paint)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the endless animator from invalidating a view that is off screen.
        animator.cancel()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A recycled holder may be re-attached while still marked as showing.
        if (showing && !animator.isStarted) animator.start()
    }
}
