/*
 * Shows a guide animation that points at a view on screen. Each type picks a Lottie animation, a
 * repeat count, a size and a tone from the app's assets. showAnim centres the animation over an
 * anchor view, shows it and plays the tone; the animation then lives either in the activity's
 * decor view or in a container passed in by the caller. When the Lottie run ends, the animation
 * either dismisses or slides to a second anchor, plays once more and then dismisses. dismiss stops
 * the animation, the slide and the tone, hides the layout and tells the dismiss listener whether a
 * tap on the animation caused it.
 */
package com.telrilio.parent.module

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.graphics.Point
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.telrilio.parent.R
import com.telrilio.parent.player.Media
import com.telrilio.parent.player.SimplePlayer
import com.telrilio.parent.player.WarnTone
import com.melmemex.utils.switchVisible

class IntroAnim(private val activity: Activity, private val introAnimType: Int, private val animContainerLayout: View? = null, private val needMask: Boolean = true) {

    /**
     * Shared buffer for getLocationOnScreen results. showAnim and getTranslation overwrite it, so
     * read array[0] and array[1] right after the call that filled them.
     */
    private val array = IntArray(2)
    /**
     * Without a container, the layout is inflated with no parent, so it stays detached until
     * showAnim adds it to the decor view.
     */
    private val animLayout = animContainerLayout ?: LayoutInflater.from(activity).inflate(R.layout.layout_intro_anim, null)
    val lottieAnimationView = animLayout.findViewById<LottieAnimationView>(R.id.lottieAnimationView)
    private val layout_mask_view = animLayout.findViewById<View>(R.id.layout_mask_view)
    private var onDismissListener : OnDismissListener? = null
    /**
     * The listener gets true only from dismiss(true), which the tap handler on the animation
     * passes; every other path passes false.
     */
    fun setOnDismissListener(onDismissListener: OnDismissListener?) { this.onDismissListener = onDismissListener }

    /**
     * Pixel size set once in init from a dimension chosen per type. It is 0 for unknown types.
     */
    private val animationViewWidth: Int
    private val animationViewHeight: Int

    private var simplePlayer: SimplePlayer? = null

    /**
     * Kept so that dismiss can stop a slide that is still running.
     */
    private var moveSet: AnimatorSet? = null

    /**
     * Asset name that playWarnTone passes to Media.fromAssert.
     */
    private val warnTone: String

    fun interface OnDismissListener {
        fun onDismiss(isAnchor:Boolean)
    }
    /**
     * With a mask, a tap on the mask dismisses with isAnchor false. Without a mask, both the mask
     * and the animation view lose their click listeners and their clickable flag.
     */
    init {
        layout_mask_view.switchVisible(needMask)
        if (needMask){
            layout_mask_view.setOnClickListener {
                dismiss()
            }
        }else{
            clearOnClickListener()
        }
        // Each branch must assign all three vals: width, height and warnTone. The else branch
        // keeps the constructor complete for any other type value.
        when (introAnimType) {
            TYPE_SPEAKER -> {
                lottieAnimationView.setAnimation("lottie/intro/data_speaker.json")
                lottieAnimationView.imageAssetsFolder = "lottie/intro/images"
                lottieAnimationView.repeatCount = LottieDrawable.INFINITE
                animationViewWidth = getDimension(R.dimen.speaker_anim_size).toInt()
                animationViewHeight = animationViewWidth
                warnTone = WarnTone.LISTEN_AGAIN_NOT_CLEARLY
            }
            TYPE_SPEAKER_CHOICE_AUDIO -> {
                lottieAnimationView.setAnimation("lottie/intro/data_option_audio_speaker.json")
                lottieAnimationView.imageAssetsFolder = "lottie/intro/images"
                lottieAnimationView.repeatCount = LottieDrawable.INFINITE
                animationViewWidth = getDimension(R.dimen.speaker_choice_audio_anim_size).toInt()
                animationViewHeight = animationViewWidth
                warnTone = WarnTone.LISTEN_AGAIN_NOT_CLEARLY_OPTION
            }
            TYPE_FINGER -> {
                lottieAnimationView.setAnimation("lottie/intro/data_finger.json")
                lottieAnimationView.imageAssetsFolder = "lottie/intro/images"
                // A repeat count of 1 plays the finger animation twice before the end listener set
                // in showAnim runs.
                lottieAnimationView.repeatCount = 1
                animationViewWidth = getDimension(R.dimen.speaker_choice_audio_anim_size).toInt()
                animationViewHeight = animationViewWidth
                warnTone = WarnTone.INTRO_CHOICE_PICTURE
            }
            TYPE_SPEAKER_JUDGE -> {
                lottieAnimationView.setAnimation("lottie/intro/data_speaker_judge.json")
                lottieAnimationView.imageAssetsFolder = "lottie/intro/images"
                lottieAnimationView.repeatCount = LottieDrawable.INFINITE
                animationViewWidth = getDimension(R.dimen.speaker_anim_size).toInt()
                animationViewHeight = animationViewWidth
                warnTone = WarnTone.LISTEN_AGAIN_NOT_CLEARLY
            }
            TYPE_FINGER_TODAY_TASK_LISTEN -> {
                lottieAnimationView.setAnimation("lottie/intro/data_todaytask_listen.json")
                lottieAnimationView.imageAssetsFolder = "lottie/intro/images"
                lottieAnimationView.repeatCount = LottieDrawable.INFINITE
                animationViewWidth = getDimension(R.dimen.speaker_choice_audio_anim_size).toInt()
                animationViewHeight = animationViewWidth
                warnTone = WarnTone.TODAY_TASK_LISTEN
            }
            TYPE_FINGER_TODAY_TASK_WATCH -> {
                lottieAnimationView.setAnimation("lottie/intro/data_todaytask_watch.json")
                lottieAnimationView.imageAssetsFolder = "lottie/intro/images"
                lottieAnimationView.repeatCount = LottieDrawable.INFINITE
                animationViewWidth = getDimension(R.dimen.speaker_choice_audio_anim_size).toInt()
                animationViewHeight = animationViewWidth
                warnTone = WarnTone.TODAY_TASK_WATCH
            }
            TYPE_FINGER_TODAY_TASK_COIN -> {
                lottieAnimationView.setAnimation("lottie/intro/data_todaytask_coin.json")
                lottieAnimationView.imageAssetsFolder = "lottie/intro/images"
                lottieAnimationView.repeatCount = LottieDrawable.INFINITE
                animationViewWidth = getDimension(R.dimen.speaker_choice_audio_anim_size).toInt()
                animationViewHeight = animationViewWidth
                warnTone = WarnTone.TODAY_TASK_COIN
            }
            TYPE_FINGER_MIC -> {
                lottieAnimationView.setAnimation("lottie/intro/data_finger.json")
                lottieAnimationView.imageAssetsFolder = "lottie/intro/images"
                // A repeat count of 3 gives four plays before the end callback runs.
                lottieAnimationView.repeatCount = 3
                animationViewWidth = getDimension(R.dimen.speaker_choice_audio_anim_size).toInt()
                animationViewHeight = animationViewWidth
                warnTone = WarnTone.RECORD_WITH_PRESS_MIC
            }
            TYPE_FINGER_CONTINUE -> {
                lottieAnimationView.setAnimation("lottie/intro/data_finger.json")
                lottieAnimationView.imageAssetsFolder = "lottie/intro/images"
                lottieAnimationView.repeatCount = LottieDrawable.INFINITE
                animationViewWidth = getDimension(R.dimen.speaker_choice_audio_anim_size).toInt()
                animationViewHeight = animationViewWidth
                warnTone = WarnTone.ANSWER_CONTINUE
            }
            // This type shares the finger animation and the single repeat of TYPE_FINGER_ANSWER;
            // only this branch uses IntroAnimType.
            TYPE_FINGER_ANSWER, IntroAnimType.CHOICE_JUDGE_OPTION -> {
                lottieAnimationView.setAnimation("lottie/intro/data_finger.json")
                lottieAnimationView.imageAssetsFolder = "lottie/intro/images"
                lottieAnimationView.repeatCount = 1
                animationViewWidth = getDimension(R.dimen.speaker_choice_audio_anim_size).toInt()
                animationViewHeight = animationViewWidth
                warnTone = WarnTone.INTRO_CHOICE_AUDIO
            }
            else -> {
                animationViewWidth = 0
                animationViewHeight = 0
                warnTone = WarnTone.LISTEN_AGAIN_NOT_CLEARLY
            }
        }
        // This runs after the when, so every branch, the else branch included, writes its size
        // into the view's layout params.
        val layoutParams = lottieAnimationView.layoutParams
        layoutParams.width = animationViewWidth
        layoutParams.height = animationViewHeight
        lottieAnimationView.layoutParams = layoutParams
    }

    private var onClickListener: View.OnClickListener? = null


    /**
     * Returns pixels as a float; init truncates the value with toInt.
     */
    private fun getDimension(dimenId: Int) = activity.application.resources.getDimension(dimenId)

    /**
     * When set, this listener runs instead of the anchor's performClick after a tap on the
     * animation.
     */
    fun setOnClickListener(onClickListener: View.OnClickListener) {
        this.onClickListener = onClickListener
    }

    /**
     * Centres the animation on the anchor by translation. Example: anchor at (100,200), size
     * 80x40, gives centre (140,220). Animation at (0,0) with size 120 gives centre (60,60). The
     * translation is then (80,160).
     */
    fun showAnim(anchorView: View, anotherAnchorView: View? = null) {
        // Clearing old listeners and the translation first stops a repeated call from stacking end
        // callbacks. It also makes the measurement start from the view's untranslated position.
        lottieAnimationView.removeAllAnimatorListeners()
        lottieAnimationView.translationX = 0f
        lottieAnimationView.translationY = 0f
        animLayout.switchVisible(isInWindow())
        anchorView.getLocationOnScreen(array)
        val anchorViewCenterX = array[0] + anchorView.width / 2
        val anchorViewCenterY = array[1] + anchorView.height / 2

        lottieAnimationView.getLocationOnScreen(array)
        val notVisibleAnimCenterX = array[0] + animationViewWidth / 2
        val notVisibleAnimCenterY = array[1] + animationViewHeight / 2

        lottieAnimationView.translationX = (anchorViewCenterX - notVisibleAnimCenterX).toFloat()
        lottieAnimationView.translationY = (anchorViewCenterY - notVisibleAnimCenterY).toFloat()

        // If the decor view already holds a view with id root_layout_dialog_tip, this returns
        // before adding the layout, playing the tone or starting the animation.
        if(isInWindow()) {
            val decorView = activity.window.decorView as FrameLayout
            if (decorView.findViewById<View>(R.id.root_layout_dialog_tip) != null) {
                return
            }

            decorView.addView(animLayout)
        }else{
            animLayout.switchVisible(true)
        }

        playWarnTone()
        // The end listener chains the next step. With a second anchor it starts the slide;
        // otherwise it dismisses.
        lottieAnimationView.addAnimatorListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                if (anotherAnchorView != null) {
                    moveAnimationView(anchorView, anotherAnchorView)
                } else {
                    dismiss()
                }
            }
        })
        lottieAnimationView.playAnimation()
        // The tap dismisses first, with isAnchor true, and then forwards the click. onClick
        // returns Unit, so the elvis calls performClick on the anchor only when no custom listener
        // was set.
        if (needMask) {
            lottieAnimationView.setOnClickListener {
                dismiss(true)
                onClickListener?.onClick(it) ?: anchorView.performClick()
            }
        }else{
            clearOnClickListener()
        }
    }

    /**
     * Called from init and from showAnim when needMask is false.
     */
    private fun clearOnClickListener() {
        layout_mask_view.setOnClickListener(null)
        layout_mask_view.isClickable = false

        lottieAnimationView.setOnClickListener(null)
        lottieAnimationView.isClickable = false
    }

    /**
     * Slides the animation for 1000 ms by the offset between the two anchors' centres. It then
     * plays the Lottie animation again and dismisses when that run ends.
     */
    private fun moveAnimationView(anchorView: View, anotherAnchorView: View) {
        val point = getTranslation(anchorView, anotherAnchorView)
        with(lottieAnimationView) {
            val set = AnimatorSet()
            moveSet = set
            // Target values are absolute, so each adds the offset to the current translation.
            // Example: translationX 80 with an offset of 200 slides to 280.
            set.playTogether(
                    ObjectAnimator.ofFloat(this@with, "translationX", this@with.translationX + point.x),
                    ObjectAnimator.ofFloat(this@with, "translationY", this@with.translationY + point.y)
            )
            set.duration = 1000L
            set.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                // The replay's listener is added only after the slide ends, so the first run's
                // listener, which triggered the slide, cannot fire for this replay.
                override fun onAnimationEnd(animation: Animator?) {
                    addAnimatorListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator?) {
                            super.onAnimationEnd(animation)
                            dismiss()
                        }
                    })
                    playAnimation()
                }

                override fun onAnimationCancel(animation: Animator?) {

                }

                override fun onAnimationStart(animation: Animator?) {
                }
            })
            set.start()
        }
    }

    /**
     * The player is created lazily. dismiss sets it back to null, so the first show after a
     * dismiss builds a new one. The play callback is cleared on every call.
     */
    private fun playWarnTone() {
        if (simplePlayer == null) {
            simplePlayer = SimplePlayer(activity)
        }
        simplePlayer?.setDataSource(Media.fromAssert(warnTone))
        simplePlayer?.setPlayCallBack(null)
        simplePlayer?.prepareDataSource(true)
    }

    /**
     * Returns the offset from view's centre to distView's centre. Halves use integer division, so
     * a width of 101 counts as 50.
     */
    private fun getTranslation(view: View, distView: View): Point {
        view.getLocationOnScreen(array)
        val viewCenterX = array[0] + view.width / 2
        val viewCenterY = array[1] + view.height / 2

        distView.getLocationOnScreen(array)
        val distViewCenterX = array[0] + distView.width / 2
        val distViewCenterY = array[1] + distView.height / 2

        return Point(distViewCenterX - viewCenterX, distViewCenterY - viewCenterY)
    }

    /**
     * isAnchor defaults to false for mask taps and for the end of the animation.
     */
    fun dismiss(isAnchor:Boolean = false) {
        if (lottieAnimationView.isAnimating) {
            lottieAnimationView.cancelAnimation()
        }
        // Removing the listeners stops an animation that is still finishing from calling dismiss
        // or moveAnimationView again; a slide still running is cancelled without its end replay.
        lottieAnimationView.removeAllAnimatorListeners()
        moveSet?.removeAllListeners()
        moveSet?.cancel()
        // Pausing, resetting and dropping the player means the next playWarnTone starts with a
        // fresh instance.
        simplePlayer?.pause()
        simplePlayer?.reset()
        simplePlayer = null
        // In the window case, the layout is removed only when the decor view holds a view with id
        // root_layout_dialog_tip. With a container, the layout is hidden instead.
        if(isInWindow()) {
            val decorView = activity.window.decorView as FrameLayout
            if (decorView.findViewById<View>(R.id.root_layout_dialog_tip) != null) {
                decorView.removeView(animLayout)
            }
        }else{
            animLayout.switchVisible(false)
        }
        onDismissListener?.onDismiss(isAnchor)
    }

    /**
     * True when no container was passed in, which means the layout is added to and removed from
     * the activity's decor view.
     */
    private fun isInWindow() = animContainerLayout == null

    /**
     * Type codes for the constructor's introAnimType. Any value that is not matched falls to the
     * else branch in init.
     */
    companion object {
        const val TYPE_SPEAKER = 2
        const val TYPE_SPEAKER_JUDGE = 13
        const val TYPE_SPEAKER_CHOICE_AUDIO = 1

        const val TYPE_FINGER = 3
        const val TYPE_FINGER_ANSWER = 6
        const val TYPE_FINGER_MIC = 10
        const val TYPE_FINGER_CONTINUE = 11
        const val TYPE_FINGER_TODAY_TASK_LISTEN = 7
        const val TYPE_FINGER_TODAY_TASK_WATCH = 8
        const val TYPE_FINGER_TODAY_TASK_COIN = 9
    }
}
