/*
 * Three display states for an option: right, wrong (each with an optional animation listener), and
 * normal.
 */
package com.telrilio.parent.module.study

import android.animation.Animator

interface OptionViewContract {
    fun showRight(animatorListener: Animator.AnimatorListener? = null)
    fun showWrong(animatorListener: Animator.AnimatorListener? = null)
    fun showNormal()
}
