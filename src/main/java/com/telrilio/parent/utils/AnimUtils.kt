/*
 * Factory functions that build, but do not start, the feedback animations for answer options and
 * hearts. Each function returns an Animator for a given View, so the caller decides when to call
 * start. The entrance and slide-in versions also make the view visible as they start and take an
 * optional onEnd action.
 */
package com.telrilio.parent.utils

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator
import androidx.core.animation.addListener
import com.melmemex.utils.ViewUtils

/**
 * Anim Utils
 *
 */

fun getOptionRightAnim(view: View): Animator {
    // Pulses the view to 120% and back, both axes at once, over 600 ms after a 200 ms delay.
    val animatorX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.2f, 1f)
    val animatorY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.2f, 1f)
    return AnimatorSet().apply {
        playTogether(animatorX, animatorY)
        interpolator = AccelerateDecelerateInterpolator()
        duration = 600
        startDelay = 200
    }
}

fun getOptionWrongAnim(view: View): Animator {
    // Shakes the view sideways in pixels, with the swing shrinking from 25 to 15 to 6 and ending
    // back at 0; it uses the same 600 ms timing and 200 ms delay as the right-answer pulse.
    val animator: Animator = ObjectAnimator.ofFloat(view, "translationX",
            0f, 25f, -25f, 25f, -25f, 15f, -15f, 6f, -6f, 0f)
    return animator.apply {
        duration = 600
        startDelay = 200
    }
}

fun getHeartAnim(view: View): Animator {
    val animatorX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 1.2f, 1.0f)
    val animatorY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 1.2f, 1.0f)
    // Repeat is set on each child animator, so the beat of 1.0 to 1.2 to 1.0 every 1000 ms runs
    // until the caller cancels it.
    animatorX.repeatCount = ValueAnimator.INFINITE
    animatorY.repeatCount = ValueAnimator.INFINITE
    return AnimatorSet().apply {
        playTogether(animatorX, animatorY)
        duration = 1000
    }
}

fun getScaleEntranceAnim(view: View, onEnd: () -> Unit = {}): Animator {
    // Grows the view from nothing to full size while fading it in. OvershootInterpolator makes it
    // briefly pass 100% scale before settling.
    val animatorX = ObjectAnimator.ofFloat(view, "scaleX", 0f, 1f)
    val animatorY = ObjectAnimator.ofFloat(view, "scaleY", 0f, 1f)
    val alpha = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
    return AnimatorSet().apply {
        playTogether(animatorX, animatorY, alpha)
        interpolator = OvershootInterpolator()
        duration = 500
    }.apply {
        // On start the view is switched visible, so it can stay hidden until the animation begins.
        // On end the caller's onEnd runs.
        addListener(onEnd = {
            onEnd.invoke()
        }, onStart = {
            ViewUtils.switchVisible(view, true)
        })
    }
}

fun getOptionShowFromBelowAnim(distanceY: Float, view: View, onEnd: () ->
Unit = {}): Animator {
    // Slides the view from distanceY below its layout position up to 0. For example, 300f starts
    // it 300 px lower, and the overshoot lets it go a little past 0 before it settles.
    return ObjectAnimator.ofFloat(view, "translationY", distanceY, 0f).apply {
        interpolator = OvershootInterpolator()
        duration = 500

    }.apply {
        addListener(onEnd = {
            onEnd.invoke()
        }, onStart = {
            ViewUtils.setVisibility(view, View.VISIBLE)
        })
    }
}
