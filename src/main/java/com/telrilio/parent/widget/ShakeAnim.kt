package com.telrilio.parent.widget

import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.view.View

/**
 * A shake that repeats until cancelled: the view swings by ±15° around `rotation` degrees in the
 * first half of each 1.2 s cycle and rests for the second half.
 */
fun View.getShakeAnim(rotation: Float): ObjectAnimator {
    // Fractions are of the 1.2 s duration: each swing takes 120 ms, and holding from 0.5 to 1
    // gives the 600 ms rest.
    val holder = PropertyValuesHolder.ofKeyframe(
        View.ROTATION,
        Keyframe.ofFloat(0f, rotation),
        Keyframe.ofFloat(0.1f, rotation - 15f),
        Keyframe.ofFloat(0.2f, rotation + 15f),
        Keyframe.ofFloat(0.3f, rotation - 15f),
        Keyframe.ofFloat(0.4f, rotation + 15f),
        Keyframe.ofFloat(0.5f, rotation),
        Keyframe.ofFloat(1f, rotation)
    )
    return ObjectAnimator.ofPropertyValuesHolder(this, holder).apply {
        duration = 1200
        repeatCount = ValueAnimator.INFINITE
    }
}
