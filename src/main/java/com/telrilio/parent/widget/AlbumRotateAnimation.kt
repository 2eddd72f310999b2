/*
 * Spins the given view about its pivot forever at constant speed, one full turn every 20 seconds,
 * and lets callers start, pause and cancel the spin.
 */
package com.telrilio.parent.widget

import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.LinearInterpolator

class AlbumRotateAnimation(val view: View) {

    private var rotateAnimation: ObjectAnimator = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f)

    init {
        rotateAnimation.repeatCount = ObjectAnimator.INFINITE
        rotateAnimation.repeatMode = ObjectAnimator.RESTART
        rotateAnimation.interpolator = LinearInterpolator()
        // 设置动画执行时间
        rotateAnimation.duration = 20000
    }

    /**
     * 开始播放动画
     */
    fun start() {
        // 恢复动画
        if (rotateAnimation.isPaused) {
            rotateAnimation.resume()
        } else if (!rotateAnimation.isRunning) {
            // If it is already running, nothing happens, so repeated start calls never snap the
            // view back to 0 degrees.
            rotateAnimation.start()
        }
    }

    /**
     * 暂停动画
     */
    fun pause() {
        rotateAnimation.pause()
    }

    /**
     * 释放资源
     */
    fun release() {
        // Cancel leaves the view at whatever angle it had reached.
        rotateAnimation.cancel()
    }
}
