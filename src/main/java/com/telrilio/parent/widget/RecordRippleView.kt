/*
 * Shows a round record button that starts and stops speech recording through SingEngineManager,
 * with a looping ripple animation while a recording runs. A click must pass the OnRecordChceker
 * gate and mCanClick before record or stopRecordView runs. record plays a start tone and only then
 * sets mRecording and starts the engine. Engine stop and cancel callbacks come back through
 * mListener and reset the view on the UI thread.
 */
package com.telrilio.parent.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import com.telrilio.english.module.lesson.question.sound.SingEngineLifecycles
import com.telrilio.english.module.lesson.question.sound.SingEngineManager
import com.telrilio.parent.R
import com.telrilio.parent.module.question.playWarning
import com.telrilio.parent.player.SimplePlayer
import com.telrilio.parent.player.WarnTone
import com.melmemex.utils.ButtonUtils
import com.melmemex.utils.ViewUtils
import kotlinx.android.synthetic.main.view_voice_player.view.*

class RecordRippleView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    // Built lazily by the first ripple call and reused afterwards, so stopRecordView and release
    // check isInitialized before touching it.
    lateinit var mRippleAnimatorSet: AnimatorSet
    private val mListener: SingEngineLifecycles
    // Set true only inside the start-tone callback in record and false in stopRecordView; the
    // ripple keeps looping while it is true.
    var mRecording = false
    // Gates both the click and the pressed-image swap; toggle sets it.
    var mCanClick = false
    // Text sent to the engine when recording starts; if it is empty, record sends "hi" instead.
    var mRecordContent = ""

    val TAG = RecordRippleView::class.java.simpleName

    init {
        LayoutInflater.from(context).inflate(R.layout.view_voice_player, this)
        iv_player.setOnClickListener {
            // A click that ButtonUtils reports as a fast double click is dropped; otherwise a
            // checker must be set, canRecord must return true and the button must be enabled.
            if (!ButtonUtils.isFastDoubleClick(id)) {
                if (mRecordChceker != null && mRecordChceker!!.canRecord() && mCanClick) {
                    if (!mRecording) {
                        mRecordChceker?.onClickRecorder()
                        record(mRecordContent)
                    } else {
                        stopRecordView()
                        SingEngineManager.get().stopRecord()
                    }
                }
            }
        }
        // Returning false leaves the touch unconsumed, so the click listener above still fires;
        // the image only changes while the button is enabled.
        iv_player.setOnTouchListener { v, event ->
            if (mCanClick) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> iv_player.setImageResource(R.drawable.ic_recorder_pressed)
                    MotionEvent.ACTION_MOVE -> iv_player.setImageResource(R.drawable.ic_recorder_pressed)
                    MotionEvent.ACTION_UP -> iv_player.setImageResource(R.drawable.ic_recorder_enable)
                }
            }
            false
        }
        // Both callbacks post their work through runOnUiThread because view changes belong on the
        // UI thread; the cast needs the view's context to be an Activity and throws otherwise.
        mListener = object : SingEngineLifecycles.OnSingEngineAdapter() {
            override fun onRecordStop() {
                Log.d(TAG, "onRecordStop")

                (context as Activity).runOnUiThread(Runnable {
                    stopRecordView()
                    // A normal stop also plays the stop tone, while onCancel below only resets the
                    // view.
                    playWarning(WarnTone.RECORD_STOP)
                })
            }

            override fun onCancel() {
                Log.d(TAG, "onCancel")
                (context as Activity).runOnUiThread(Runnable {
                    stopRecordView()
                })
            }
        }
        // onAttachedToWindow registers the listener as well, and onDetachedFromWindow removes it.
        SingEngineManager.get().addOnResultListener(mListener)
    }

    // The click handler does nothing while mRecordChceker is null, so this must be called before a
    // click can start recording.
    fun setupRecord(content: String, onRecordChceker: OnRecordChceker) {
        mRecordContent = content
        mRecordChceker = onRecordChceker
    }

    fun isRecording() = mRecording

    var mRecordChceker: OnRecordChceker? = null

    fun toggle(enable: Boolean) {
        mCanClick = enable
        if (enable)
            iv_player.setImageResource(R.drawable.ic_recorder_enable)
        else
            iv_player.setImageResource(R.drawable.ic_recorder_disable)
    }

    // canRecord is asked on every click; onClickRecorder is called just before a recording starts.
    interface OnRecordChceker{
        fun onClickRecorder()

        fun canRecord():Boolean
    }

    // The ripple and the player pause happen at once, but the engine only starts inside the
    // playWarning callback, so mRecording stays false until that callback runs. When already
    // recording, this stops the engine instead. evalTargetType is passed to startRecord unchanged.
    private fun record(originText: String, evalTargetType: Int? = 1) {
        ripple()
        SimplePlayer.getInstance(context).pause()
        if (!mRecording) {
            playWarning(WarnTone.RECORD_START) {
                mRecording = true
                if (originText.isEmpty()) {
                    SingEngineManager.get().startRecord("hi", evalTargetType)
                } else {
                    SingEngineManager.get().startRecord(originText, evalTargetType)
                }
            }
        } else {
            SingEngineManager.get().stopRecord()
        }
    }

    fun cancel() {
        SingEngineManager.get().cancel()
    }

    // Both scales grow from 0.2 to 1.0 over 500 ms with an overshoot, so the button briefly passes
    // full size. It becomes visible when the animation starts and clickable when it ends, and then
    // onAnimaEndListener runs.
    fun show(onAnimaEndListener: () -> Unit = {}) {
        iv_player.setImageResource(R.drawable.ic_recorder_enable)
        val animatorSet = AnimatorSet()
        val imageAnimationOne = ObjectAnimator.ofFloat(iv_player, "scaleX", 0.2f, 1.0f)
        val imageAnimationTwo = ObjectAnimator.ofFloat(iv_player, "scaleY", 0.2f, 1.0f)

        animatorSet.duration = 500
        animatorSet.interpolator = OvershootInterpolator()
        animatorSet.playTogether(imageAnimationOne, imageAnimationTwo)
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                iv_player.isClickable = true
                onAnimaEndListener()
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {
                iv_player.visibility = View.VISIBLE
            }
        })
        animatorSet.start()
    }

    fun ripple() {
        iv_player.setImageResource(R.drawable.ic_recorder_enable)
        // The four animators and their set are built once; later calls only restart the stored
        // set.
        if (!this::mRippleAnimatorSet.isInitialized) {
            val lsScaleX = PropertyValuesHolder.ofFloat("scaleX", 0.6f, 1f)
            val lsScaleY = PropertyValuesHolder.ofFloat("scaleY", 0.6f, 1f)
            val lsAlpha = PropertyValuesHolder.ofFloat("alpha", 0f, 1f)
            // Left pieces slide in from +30 px and right pieces from -30 px, each growing from 0.6
            // scale and fading in from transparent.
            val lsTranslationX = PropertyValuesHolder.ofFloat("translationX", 30f, 0f)
            val lsAnimator = ObjectAnimator.ofPropertyValuesHolder(ic_ripple_ls, lsScaleX, lsScaleY, lsAlpha, lsTranslationX)
            lsAnimator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator?) {
                    ViewUtils.switchVisible(ic_ripple_ls, true)
                    ViewUtils.switchVisible(ic_ripple_rs, true)
                }
            })

            val lbScaleX = PropertyValuesHolder.ofFloat("scaleX", 0.6f, 1f)
            val lbScaleY = PropertyValuesHolder.ofFloat("scaleY", 0.6f, 1f)
            val lbAlpha = PropertyValuesHolder.ofFloat("alpha", 0f, 1f)
            val lbTranslationX = PropertyValuesHolder.ofFloat("translationX", 30f, 0f)
            val lbAnimator = ObjectAnimator.ofPropertyValuesHolder(ic_ripple_lb, lbScaleX, lbScaleY, lbAlpha, lbTranslationX)
            lbAnimator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator?) {
                    ViewUtils.switchVisible(ic_ripple_lb, true)
                    ViewUtils.switchVisible(ic_ripple_rb, true)
                }
            })

            val rsScaleX = PropertyValuesHolder.ofFloat("scaleX", 0.6f, 1f)
            val rsScaleY = PropertyValuesHolder.ofFloat("scaleY", 0.6f, 1f)
            val rsAlpha = PropertyValuesHolder.ofFloat("alpha", 0f, 1f)
            val rsTranslationX = PropertyValuesHolder.ofFloat("translationX", -30f, 0f)
            val rsAnimator = ObjectAnimator.ofPropertyValuesHolder(ic_ripple_rs, rsScaleX, rsScaleY, rsAlpha, rsTranslationX)

            val rbScaleX = PropertyValuesHolder.ofFloat("scaleX", 0.6f, 1f)
            val rbScaleY = PropertyValuesHolder.ofFloat("scaleY", 0.6f, 1f)
            val rbAlpha = PropertyValuesHolder.ofFloat("alpha", 0f, 1f)
            val rbTranslationX = PropertyValuesHolder.ofFloat("translationX", -30f, 0f)
            val rbAnimator = ObjectAnimator.ofPropertyValuesHolder(ic_ripple_rb, rbScaleX, rbScaleY, rbAlpha, rbTranslationX)
            mRippleAnimatorSet = AnimatorSet()
            // ls and rs start together, and lb and rb both start after ls ends. The duration set
            // on the AnimatorSet applies to every child, so one pass takes about 500 + 500 = 1000
            // ms.
            mRippleAnimatorSet.play(lsAnimator).with(rsAnimator).before(lbAnimator).before(rbAnimator)
            mRippleAnimatorSet.duration = 500
            // Each pass hides all four pieces when it ends. The start listeners on ls and lb show
            // them again on the next pass.
            mRippleAnimatorSet.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    ViewUtils.switchVisible(ic_ripple_ls, false)
                    ViewUtils.switchVisible(ic_ripple_rs, false)
                    ViewUtils.switchVisible(ic_ripple_lb, false)
                    ViewUtils.switchVisible(ic_ripple_rb, false)
                    // keep rippling for as long as recording goes on
                    if (mRecording) ripple()
                }
            })
        }
        mRippleAnimatorSet.start()
    }

    fun stopRecordView() {
        Log.d(TAG, "stopRecordView")
        iv_player.setImageResource(R.drawable.ic_recorder_enable)
        // mRecording must turn false before cancel, because cancel also fires onAnimationEnd,
        // which would otherwise start the ripple again.
        mRecording = false
        if (this::mRippleAnimatorSet.isInitialized) mRippleAnimatorSet.cancel()
    }

    fun release() {
        // The cancel and the listener removal happen only if the set is running at that moment; an
        // idle set keeps its listeners.
        if (this::mRippleAnimatorSet.isInitialized) {
            if (mRippleAnimatorSet.isRunning()) {
                mRippleAnimatorSet.cancel()
                mRippleAnimatorSet.removeAllListeners()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Pairs with the removal in onDetachedFromWindow, so a view that is attached again still
        // receives engine callbacks.
        SingEngineManager.get().addOnResultListener(mListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        SingEngineManager.get().removeOnResultListener(mListener)
        release()
    }
}
