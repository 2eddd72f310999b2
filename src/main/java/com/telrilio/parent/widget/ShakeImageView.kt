/*
 * Runs the shake from a resting angle of 0. stopShake cancels the animation and sets the rotation
 * back to 0, because cancelling leaves the view at whatever mid-swing angle it had reached.
 */
package com.telrilio.parent.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * 礼物图标: 任务完成后摇动, 领取后停止
 */
class ShakeImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    private var shakeAnim: ObjectAnimator? = null

    fun startShake() {
        // While the animation is running, further calls keep it as it is instead of restarting it.
        if (shakeAnim?.isRunning == true) return
        shakeAnim = getShakeAnim(0f).apply { start() }
    }

    fun stopShake() {
        shakeAnim?.cancel()
        shakeAnim = null
        rotation = 0f
    }
}
