/*
 * Renders one picture answer option and switches it between normal, disabled, right and wrong
 * looks. Each state method toggles the mask, Lottie view and check mark, then sets a new stroke
 * colour on one shared GradientDrawable and assigns it to the corner image. A touch listener on
 * the root view shifts the inner layout down while pressed and back on release, without consuming
 * the event. Construction puts the option in the disabled look until a caller switches it.
 */
package com.telrilio.parent.module.study

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.airbnb.lottie.LottieAnimationView
import com.telrilio.parent.R
import com.telrilio.parent.utils.getOptionRightAnim
import com.telrilio.parent.utils.getOptionWrongAnim
import com.telrilio.parent.utils.loadRound
import com.melmemex.utils.switchVisible

/**
 * 图片选项
 */

class PictureOptionViewHolder(context: Context, parent: ViewGroup):
    OptionViewHolder(context, R.layout.item_choice_picture_option, parent) {

    private var iv_option = view.findViewById<ImageView>(R.id.iv_option)
    private var iv_corner = view.findViewById<ImageView>(R.id.iv_corner)
    private var lottieAnimationView = view.findViewById<LottieAnimationView>(R.id.lottieAnimationView)
    private var iv_check_mark = view.findViewById<ImageView>(R.id.iv_check_mark)
    private var maskView = view.findViewById<View>(R.id.maskView)

    /**
     * A single drawable is reused by every state. Only its stroke changes, and it is assigned to
     * iv_corner again after each change.
     */
    private val cornerDrawable = GradientDrawable()
    fun bindData(url: String?) {
        // The image is rounded with the same corner dimension that cornerDrawable uses for its
        // radius.
        iv_option.loadRound(url, null, R.dimen.corner_question_pic)
    }

    private var layout_option = view.findViewById<View>(R.id.layout_option)

    /**
     * This must stay above the init block. Init calls showDisable, which reads strokeWidth, and an
     * initializer declared after init would still be 0 at that point.
     */
    private val strokeWidth = context.resources.getDimension(R.dimen.choice_stroke_width).toInt()

    init {
        cornerDrawable.cornerRadius = context.resources.getDimension(R.dimen.corner_question_pic)

        // Every option starts masked until showNormal, showRight or showWrong is called.
        showDisable()

        view.setOnTouchListener(object: View.OnTouchListener{
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when(event.action){
                    MotionEvent.ACTION_DOWN->{
                        layout_option.translationY = context.resources.getDimension(R.dimen.option_translationY)
                    }
                    // CANCEL is handled as well as UP, so the option springs back when a parent
                    // such as a scrolling list takes over the gesture.
                    MotionEvent.ACTION_CANCEL,MotionEvent.ACTION_UP->{
                        layout_option.translationY = 0f
                    }
                }
                // Returning false leaves the event unconsumed, so the view's normal click handling
                // still receives it.
                return false
            }
        })
    }

    fun showNormal() {
        maskView.switchVisible(false)
        lottieAnimationView.switchVisible(false)
        lottieAnimationView.cancelAnimation()
        iv_check_mark.switchVisible(false)
        cornerDrawable.setStroke(strokeWidth, Color.WHITE)
        iv_corner.setImageDrawable(cornerDrawable)
    }

    /**
     * This is the same as showNormal except that the mask stays visible.
     */
    fun showDisable() {
        maskView.switchVisible(true)
        lottieAnimationView.switchVisible(false)
        lottieAnimationView.cancelAnimation()
        iv_check_mark.switchVisible(false)
        cornerDrawable.setStroke(strokeWidth, Color.WHITE)
        iv_corner.setImageDrawable(cornerDrawable)
    }

    fun showRight() {
        maskView.switchVisible(false)
        iv_check_mark.switchVisible(true)
        cornerDrawable.setStroke(strokeWidth, Color.parseColor("#19D717"))
        iv_corner.setImageDrawable(cornerDrawable)

        // The Lottie effect plays only after the option animation ends. Each call adds a listener
        // to the animator that getOptionRightAnim returns.
        getOptionRightAnim(view).apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)

                    lottieAnimationView.switchVisible(true)
                    lottieAnimationView.playAnimation()

                }
            })
        }.start()
    }

    /**
     * This clears any running Lottie effect and the check mark, then plays the wrong-answer
     * animation with no follow-up effect.
     */
    fun showWrong() {
        maskView.switchVisible(false)
        lottieAnimationView.switchVisible(false)
        lottieAnimationView.cancelAnimation()
        iv_check_mark.switchVisible(false)
        cornerDrawable.setStroke(strokeWidth, Color.parseColor("#FF463C"))
        iv_corner.setImageDrawable(cornerDrawable)

        getOptionWrongAnim(view).start()
    }

    /**
     * This applies the same offset as ACTION_DOWN, for callers that drive the pressed look
     * themselves.
     */
    fun showPressing(){
        layout_option.translationY = context.resources.getDimension(R.dimen.option_translationY)
    }

    fun showPressRelease(){
        layout_option.translationY = 0f
    }
}
