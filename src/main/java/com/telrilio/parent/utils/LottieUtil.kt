/*
 * Plays and resets Lottie animations: playLottie swaps in a single listener that runs onComplete
 * when the animation ends, and stopPlay cancels, rewinds to frame 0, sets clickability and
 * visibility, and drops listeners.
 */
package com.telrilio.parent.utils

import android.animation.Animator

import com.airbnb.lottie.LottieAnimationView
import com.melmemex.utils.ViewUtils

fun LottieAnimationView.playLottie(onComplete: () -> Unit = {}) {
    // Clearing first keeps callbacks from earlier plays from firing again on this run.
    removeAllAnimatorListeners()
    addAnimatorListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator?) {
        }

        override fun onAnimationEnd(animation: Animator?) {
            onComplete()
        }

        override fun onAnimationCancel(animation: Animator?) {
        }

        override fun onAnimationRepeat(animation: Animator?) {
        }
    })
    playAnimation()
}

fun LottieAnimationView.stopPlay(isClickable: Boolean = true, isVisible: Boolean = true) {
    if (isAnimating) {
        cancelAnimation()
    }
    this@stopPlay.isClickable = isClickable
    this@stopPlay.frame = 0
    ViewUtils.switchVisible(this@stopPlay, isVisible)
    removeAllAnimatorListeners()
}
