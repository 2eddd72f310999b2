/*
 * Runs one true/false question page: an image banner turns, then the question audio plays, and
 * when it ends the speaker and both option views become clickable and an idle finger hint is
 * scheduled. Pressing an option plays its press animation, then submits whether that choice
 * matches mPagePacket.trueOrFalse, switches the lamp to a right or wrong sequence and loops a
 * result animation on the pressed view. mNextTaskStep records the current stage, so
 * onLessonSuspendEvent can pause and later resume the right audio and animations, or leave the
 * page if NEXT_PAGE was reached while suspended. mCurPress names the highlighted option, so pause,
 * resume and reset touch only that view. A right answer chains two lamp animations and exits; a
 * wrong answer either allows another try or exits, depending on checkAnyAnswerTime.
 */
package com.telrilio.parent.module.question

import android.animation.Animator
import android.os.Handler
import android.util.Log
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.telrilio.parent.R
import com.telrilio.parent.common.Constant
import com.telrilio.parent.module.IntroAnim
import com.telrilio.parent.module.IntroAnimType
import com.telrilio.parent.module.game.BaseQuestionFragment
import com.telrilio.parent.player.Media
import com.telrilio.parent.player.PlayCallBackAdapter
import com.telrilio.parent.player.SimplePlayer
import com.telrilio.parent.player.WarnTone
import com.telrilio.parent.utils.playLocal
import com.telrilio.parent.utils.playLottie
import com.telrilio.parent.utils.stopPlay
import com.telrilio.parent.widget.VerticalBanner
import com.melmemex.utils.ButtonUtils

/**
 * Acts as its own click listener, so the speaker and both option views registered in initLogic
 * share one onClick.
 */
class JudgeQuestionFragment :
    BaseQuestionFragment(),
    View.OnClickListener {

    /**
     * Second player, created only in the JUDGE_RIGHT_LAMP1 stage for the WarnTone.RIGHT asset and
     * kept apart from the shared SimplePlayer instance; suspend and resume pause and play both,
     * and the null-safe calls skip it until a right answer has happened.
     */
    var mRightPlayer: SimplePlayer? = null
    /**
     * These three values are the states of mCurPress and the checkedState argument of
     * startOptionLottie; NONE (0) means no option view carries a result animation.
     */
    private val OPTION_FALSE_CHECKED = 1
    private val OPTION_TRUE_CHECKED = 2
    private var OPTION_NONE_CHECKED = 0
    /**
     * Set when an option is pressed and put back to NONE only by a no-argument startOptionLottie
     * call, which happens on the retry path after a wrong answer.
     */
    var mCurPress = OPTION_NONE_CHECKED

    override fun getLayoutId(): Int {
        return R.layout.fragment_question_judgment
    }

    override fun initLogic() {
        // playQuestion is started only from the banner's finished callback, so the question audio
        // never overlaps the image turning.
        requireView().findViewById<VerticalBanner>(R.id.banner).startTurning(
            getResPathById(mPagePacket.questionImageId)
        ) {
            playQuestion() // 轮播图片完之后再播题干
        }
        // Besides starting the normal lamp loop, this sets mNextTaskStep to PLAY_QUESTION, so a
        // suspend during the banner takes the PLAY_QUESTION branch.
        startLampLottie(TaskState.PLAY_QUESTION) // 开启闪动警告
        playWarning(WarnTone.JUDGE_LOOP) // 等待作答
        requireView().findViewById<LottieAnimationView>(R.id.anim_speaker)?.setOnClickListener(
            this
        ) // 重听
        requireView().findViewById<LottieAnimationView>(R.id.anim_option_true)?.setOnClickListener(
            this
        ) // 正确
        requireView().findViewById<LottieAnimationView>(R.id.anim_option_false)?.setOnClickListener(
            this
        ) // 错误
        // Everything stays unclickable until the question audio completes; playQuestion's
        // onComplete calls toggle(true).
        toggle(false)
    }

    override fun onClick(v: View?) {
        if (ButtonUtils.isFastDoubleClick()) {
            return
        }
        Log.d("WQF", "onClick")
        // Any accepted click cancels the pending finger hint and stops the speaker animation with
        // a reset while pausing the question audio, so pressing an option during a replay cuts the
        // replay off.
        cancelFingerIntroAnim()
        pauseQuestionPlay(true)
        when (v?.id) {
            R.id.anim_speaker -> {
                // The speaker click does not call toggle(false), so the options stay clickable
                // while the question replays.
                playQuestion()
            }
            R.id.anim_option_true -> {
                mCurPress = OPTION_TRUE_CHECKED
                // Buttons are disabled as soon as an option is pressed, so a second answer cannot
                // be submitted while the press animation or the result plays.
                toggle(false)
                // The block given to playLottie does the scoring; the lamp stage it sets also
                // becomes mNextTaskStep inside startLampLottie.
                requireView().findViewById<LottieAnimationView>(R.id.anim_option_true)
                    ?.playLottie {
                        answerTimeDec()
                        submitAnswer(mPagePacket.trueOrFalse)
                        // The true option is right exactly when trueOrFalse is true; for example
                        // trueOrFalse=true submits true, starts JUDGE_RIGHT_LAMP1 and loops
                        // option_true_right, while trueOrFalse=false submits false, starts
                        // JUDGE_WRONG_LAMP and loops option_true_wrong.
                        startLampLottie(if (mPagePacket.trueOrFalse) TaskState.JUDGE_RIGHT_LAMP1 else TaskState.JUDGE_WRONG_LAMP)
                        startOptionLottie(
                            mPagePacket.trueOrFalse,
                            OPTION_TRUE_CHECKED
                        )
                    }
            }
            R.id.anim_option_false -> {
                mCurPress = OPTION_FALSE_CHECKED
                toggle(false)
                requireView().findViewById<LottieAnimationView>(R.id.anim_option_false)
                    ?.playLottie {
                        answerTimeDec()
                        // The false option is correct exactly when the question's answer is false.
                        // For example, trueOrFalse=false submits true and plays JUDGE_RIGHT_LAMP1.
                        submitAnswer(mPagePacket.trueOrFalse.not())
                        startLampLottie(if (mPagePacket.trueOrFalse.not()) TaskState.JUDGE_RIGHT_LAMP1 else TaskState.JUDGE_WRONG_LAMP)
                        startOptionLottie(
                            mPagePacket.trueOrFalse.not(),
                            OPTION_FALSE_CHECKED
                        )
                    }
            }
        }
    }

    private fun playQuestion() {
        // A missing audio path is passed to playLocal as an empty string.
        val resPathById = getResPathById(mPagePacket.questionAudioId)
        playLocal(resPathById ?: "", object : PlayCallBackAdapter() {
            override fun onPlayStart(p: Int, m: Media) {
                // PLAY_QUESTION: question audio is playing, so suspend and resume pause and continue
                // both the audio and the speaker.
                mNextTaskStep = TaskState.PLAY_QUESTION
                requireView().findViewById<LottieAnimationView>(R.id.anim_speaker)?.playLottie()
                // Covers a suspend that arrived before playback actually started; pausing without
                // a reset lets resumeQuestionPlay continue from the same point.
                if (mProcessSuspend) {
                    pauseQuestionPlay()
                }
            }

            override fun onComplete() {
                // The reset stops the speaker animation, and toggle(true) then sets DEFAULT and
                // schedules the finger hint.
                pauseQuestionPlay(true)
                toggle(true)
                playIntroAnim {
                    // This drops the finger hint that toggle(true) just scheduled, so the speaker
                    // intro is shown alone.
                    cancelFingerIntroAnim() //忽略时间提示

                    introAnim =
                        IntroAnim(getContext(), IntroAnim.TYPE_SPEAKER_JUDGE, animLayout) //开启动画提示

                    introAnim?.setOnDismissListener(object :
                        IntroAnim.OnDismissListener {
                        override fun onDismiss(isAnchor: Boolean) {
                            Log.d("WQF", "isAnchor=$isAnchor")
                            // Dismissing anywhere but the anchor reschedules the finger hint;
                            // tapping the speaker anchor only resets the speaker and pauses the
                            // shared player, with no hint rescheduled here.
                            if (isAnchor.not()) {
                                showFingerIntroAnim()
                            } else {
                                pauseQuestionPlay(true)
                            }
                        }
                    })
                    // The intro is shown only when the speaker view exists in the current layout.
                    if (requireView().findViewById<LottieAnimationView>(R.id.anim_speaker) != null) {
                        introAnim?.showAnim(requireView().findViewById(R.id.anim_speaker))
                    }
                }
            }
        })
    }

    /**
     * Disabling neither cancels the finger hint nor changes mNextTaskStep; only enabling changes
     * state.
     */
    fun toggle(isClickable: Boolean) {
        requireView().findViewById<LottieAnimationView>(R.id.anim_speaker)?.isClickable =
            isClickable
        requireView().findViewById<LottieAnimationView>(R.id.anim_option_false)?.isClickable =
            isClickable
        requireView().findViewById<LottieAnimationView>(R.id.anim_option_true)?.isClickable =
            isClickable
        if (isClickable) {
            // Enabling the buttons means waiting for an answer, which is DEFAULT. The idle finger
            // hint is scheduled from here.
            mNextTaskStep = TaskState.DEFAULT
            showFingerIntroAnim()
        }
    }

    /**
     * mProcessSuspend true means the lesson is being suspended and false means it is resuming;
     * both branches first pause or play the shared player and mRightPlayer, then act on the
     * current stage.
     */
    override fun onLessonSuspendEvent() {
        if (mProcessSuspend) {
            SimplePlayer.getInstance(getContext()).pause()
            mRightPlayer?.pause()
            // A NEXT_PAGE stage matches no case here, so only the players are paused and the
            // finger hint cancelled.
            when (mNextTaskStep) {
                TaskState.DEFAULT -> {
                    pauseAllAnimationExcludeVoice()
                }
                TaskState.PLAY_QUESTION -> {
                    // Paused without a reset so that the resume branch's resumeQuestionPlay
                    // continues the speaker animation rather than restarting it.
                    pauseQuestionPlay()
                    pauseAllAnimationExcludeVoice()
                }
                TaskState.JUDGE_RIGHT_LAMP1,
                TaskState.JUDGE_RIGHT_LAMP2,
                TaskState.JUDGE_WRONG_LAMP -> {
                    pauseAllAnimationExcludeVoice()
                }
            }
            cancelFingerIntroAnim()
        } else {
            SimplePlayer.getInstance(getContext()).play()
            mRightPlayer?.play()
            when (mNextTaskStep) {
                TaskState.DEFAULT, // 等待下步
                TaskState.JUDGE_RIGHT_LAMP1,
                TaskState.JUDGE_RIGHT_LAMP2,
                TaskState.JUDGE_WRONG_LAMP -> {
                    resumeAllAnimationExcludeVoice()
                    // Only the waiting-for-answer stage brings back the finger hint; during lamp
                    // stages the answer is already given.
                    if (mNextTaskStep == TaskState.DEFAULT) {
                        showFingerIntroAnim()
                    }
                }
                // NEXT_PAGE was reached while suspended, so leaving the page is deferred until now.
                TaskState.NEXT_PAGE -> {
                    exitFragmentDelay()
                }
                TaskState.PLAY_QUESTION -> {
                    resumeQuestionPlay()
                    resumeAllAnimationExcludeVoice()
                }
                else -> {
                    // Stages not listed above only reschedule the finger hint.
                    showFingerIntroAnim()
                }
            }
        }
    }

    /**
     * Pauses the lamp and only the option view named by mCurPress; the speaker and audio are left
     * to the callers.
     */
    private fun pauseAllAnimationExcludeVoice() {
        requireView().findViewById<LottieAnimationView>(R.id.anim_lamp)?.pauseAnimation()
        if (mCurPress == OPTION_FALSE_CHECKED) {
            requireView().findViewById<LottieAnimationView>(R.id.anim_option_false)?.pauseAnimation()
        } else if (mCurPress == OPTION_TRUE_CHECKED) {
            requireView().findViewById<LottieAnimationView>(R.id.anim_option_true)?.pauseAnimation()
        }
    }

    private fun resumeAllAnimationExcludeVoice() {
        requireView().findViewById<LottieAnimationView>(R.id.anim_lamp)?.resumeAnimation()
        if (mCurPress == OPTION_FALSE_CHECKED) {
            requireView().findViewById<LottieAnimationView>(R.id.anim_option_false)
                ?.resumeAnimation()
        } else if (mCurPress == OPTION_TRUE_CHECKED) {
            requireView().findViewById<LottieAnimationView>(R.id.anim_option_true)
                ?.resumeAnimation()
        }
    }

    /**
     * With needReset the speaker animation is stopped and reset, so a later play starts over;
     * without it the animation is paused so resumeQuestionPlay can continue it. The shared player
     * is paused in both cases.
     */
    fun pauseQuestionPlay(needReset: Boolean = false) {
        if (needReset) {
            requireView().findViewById<LottieAnimationView>(R.id.anim_speaker)
                ?.stopPlay(true)
        } else {
            requireView().findViewById<LottieAnimationView>(R.id.anim_speaker)
                ?.pauseAnimation()
        }
        SimplePlayer.getInstance(getContext()).pause()
        Log.d(
            "WQF",
            "pauseQuestionPlay simplePlayer=${SimplePlayer.getInstance(getContext())}"
        )
    }

    /**
     * Counterpart of pauseQuestionPlay(false): continues the speaker animation and the shared
     * player.
     */
    private fun resumeQuestionPlay() {
        requireView().findViewById<LottieAnimationView>(R.id.anim_speaker)
            ?.resumeAnimation()
        SimplePlayer.getInstance(getContext()).play()
    }

    // 0/7：常规灯循环，13：答对跑马灯，14：答对灯，15：答错灯
    fun startLampLottie(nextTaskStep: Int = TaskState.DEFAULT) {
        // The stage is stored first, so a suspend during any audio started below already sees the
        // new stage.
        mNextTaskStep = nextTaskStep
        var imageFolderPath = ""
        var animPath = ""
        var loopCount = 1
        when (nextTaskStep) {
            TaskState.DEFAULT, TaskState.PLAY_QUESTION -> {
                // The normal lamp loops without end and has no case in onAnimationEnd; the other
                // stages keep repeatCount 1, which in Lottie plays the animation once more after
                // the first run.
                loopCount = LottieDrawable.INFINITE
                imageFolderPath = "lottie/judge/lamp_normal/images"
                animPath = "lottie/judge/lamp_normal/data.json"
            }
            TaskState.JUDGE_RIGHT_LAMP1 -> {
                playWarning(WarnTone.JUDGE_SUCCESS)
                // A new player is made on every right answer, replacing any earlier mRightPlayer
                // reference.
                mRightPlayer = SimplePlayer(activity)
                mRightPlayer?.setDataSource(Media.fromAssert(WarnTone.RIGHT))
                mRightPlayer?.prepareDataSource(true)
                imageFolderPath = "lottie/judge/lamp_marquee/images"
                animPath = "lottie/judge/lamp_marquee/data.json"
            }
            TaskState.JUDGE_RIGHT_LAMP2 -> {
                imageFolderPath = "lottie/judge/lamp_right/images"
                animPath = "lottie/judge/lamp_right/data.json"
            }
            TaskState.JUDGE_WRONG_LAMP -> {
                val checkAnyAnswerTime = checkAnyAnswerTime()
                // With answer time left, the wrong audio is followed by the try-again prompt and a
                // retry; otherwise the wrong audio leads straight to leaving the page.
                if (checkAnyAnswerTime) {
                    playWrongAudio {
                        playWarningAudio(WarnTone.TRYAGAIN, object : PlayCallBackAdapter() {

                            // A suspend that happened before the prompt began pauses both players
                            // as soon as it starts.
                            override fun onPlayStart(p: Int, m: Media) {
                                if (mProcessSuspend) {
                                    SimplePlayer.getInstance(getContext()).pause()
                                    mRightPlayer?.pause()
                                }
                            }

                            override fun onComplete() {
                                // If the lesson is suspended when the prompt ends, NEXT_PAGE is
                                // recorded so the resume branch exits the page instead of
                                // re-enabling answers.
                                if (mProcessSuspend) {
                                    mNextTaskStep = TaskState.NEXT_PAGE
                                } else {
                                    // Resets the pressed option to its idle animation and clears
                                    // mCurPress before re-enabling the buttons, which also sets
                                    // DEFAULT and schedules the hint.
                                    startOptionLottie()
                                    toggle(true)
                                }
                            }
                        })
                    }
                } else {
                    playWrongAudio(false) {
                        mNextTaskStep = TaskState.NEXT_PAGE
                        exitFragmentDelay()
                    }
                }
                imageFolderPath = "lottie/judge/lamp_wrong/images"
                animPath = "lottie/judge/lamp_wrong/data.json"
            }
        }
        requireView().findViewById<LottieAnimationView>(R.id.anim_lamp)?.setImageAssetsFolder(
            imageFolderPath
        )
        requireView().findViewById<LottieAnimationView>(R.id.anim_lamp)?.setAnimation(animPath)
        requireView().findViewById<LottieAnimationView>(R.id.anim_lamp)?.repeatCount = loopCount
        requireView().findViewById<LottieAnimationView>(R.id.anim_lamp)?.addAnimatorListener(object :
            Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                requireView().findViewById<LottieAnimationView>(R.id.anim_lamp)
                    ?.removeAllAnimatorListeners()
                // Uses the captured argument, not mNextTaskStep, so a later change to
                // mNextTaskStep does not alter which chain step runs.
                when (nextTaskStep) {
                    TaskState.JUDGE_RIGHT_LAMP1 -> { // 动画播放完毕后切换库中正确动画
                        // The right answer runs LAMP1 (marquee) then LAMP2; LAMP2's end sets
                        // NEXT_PAGE and leaves the page.
                        startLampLottie(TaskState.JUDGE_RIGHT_LAMP2)
                    }
                    TaskState.JUDGE_RIGHT_LAMP2 -> { // 动画播放完切换下一题
                        mNextTaskStep = TaskState.NEXT_PAGE
                        exitFragmentDelay()
                    }
                    TaskState.JUDGE_WRONG_LAMP -> {
                        // After the wrong lamp ends, the normal looping lamp returns, which also
                        // sets mNextTaskStep to DEFAULT.
                        startLampLottie()
                    }
                }
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {

            }

        })
        requireView().findViewById<LottieAnimationView>(R.id.anim_lamp)?.playAnimation()
    }

    /**
     * With no arguments it resets the option named by mCurPress to its idle animation at frame 0
     * and clears mCurPress; with a checked state it loops that option's right or wrong result. For
     * example (false, OPTION_TRUE_CHECKED) loops option_true_wrong.
     */
    private fun startOptionLottie(result: Boolean = false, checkedState: Int = OPTION_NONE_CHECKED) {
        var animView: LottieAnimationView? = null
        var imageFolderPath = ""
        var animPath = ""
        var loopCount = 0
        // animView stays null in this branch, so the four null-safe calls at the end do nothing.
        if (checkedState == OPTION_NONE_CHECKED) {
            if (mCurPress == OPTION_FALSE_CHECKED) {
                requireView().findViewById<LottieAnimationView>(R.id.anim_option_false)
                    ?.clearAnimation()
                requireView().findViewById<LottieAnimationView>(R.id.anim_option_false)
                    ?.setImageAssetsFolder("lottie/judge/option_false/images")
                requireView().findViewById<LottieAnimationView>(R.id.anim_option_false)
                    ?.setAnimation("lottie/judge/option_false/data.json")
                requireView().findViewById<LottieAnimationView>(R.id.anim_option_false)
                    ?.repeatCount = 0
                requireView().findViewById<LottieAnimationView>(R.id.anim_option_false)
                    ?.setFrame(0)
            } else if (mCurPress == OPTION_TRUE_CHECKED) {
                requireView().findViewById<LottieAnimationView>(R.id.anim_option_true)
                    ?.clearAnimation()
                requireView().findViewById<LottieAnimationView>(R.id.anim_option_true)
                    ?.setImageAssetsFolder("lottie/judge/option_true/images")
                requireView().findViewById<LottieAnimationView>(R.id.anim_option_true)
                    ?.setAnimation("lottie/judge/option_true/data.json")
                requireView().findViewById<LottieAnimationView>(R.id.anim_option_true)
                    ?.repeatCount = 0
                requireView().findViewById<LottieAnimationView>(R.id.anim_option_true)
                    ?.setFrame(0)
            }
            // Cleared even if no option was pressed, so pause and resume then leave both option
            // views alone.
            mCurPress = OPTION_NONE_CHECKED
        } else if (checkedState == OPTION_FALSE_CHECKED) {
            animView = requireView().findViewById<LottieAnimationView>(R.id.anim_option_false)
            if (result) {
                imageFolderPath = "lottie/judge/option_false_right/images"
                animPath = "lottie/judge/option_false_right/data.json"
            } else {
                imageFolderPath = "lottie/judge/option_false_wrong/images"
                animPath = "lottie/judge/option_false_wrong/data.json"
            }
            loopCount = LottieDrawable.INFINITE
        } else if (checkedState == OPTION_TRUE_CHECKED) {
            animView = requireView().findViewById<LottieAnimationView>(R.id.anim_option_true)
            if (result) {
                imageFolderPath = "lottie/judge/option_true_right/images"
                animPath = "lottie/judge/option_true_right/data.json"
            } else {
                imageFolderPath = "lottie/judge/option_true_wrong/images"
                animPath = "lottie/judge/option_true_wrong/data.json"
            }
            loopCount = LottieDrawable.INFINITE
        }
        animView?.setImageAssetsFolder(imageFolderPath)
        animView?.setAnimation(animPath)
        animView?.repeatCount = loopCount
        animView?.playAnimation()
    }

    override fun onDestroyView() {
        // Cancelling the posted finger runnable and both hints keeps their callbacks from calling
        // requireView after the view is gone, where it would throw.
        super.onDestroyView()
        cancelFingerIntroAnim()
        dismissIntroAnim()
    }

    private var introAnim: IntroAnim? = null

    private fun dismissIntroAnim() {
        // The listener is cleared before dismiss so dismissing does not reschedule the finger hint
        // or touch the speaker.
        introAnim?.setOnDismissListener(null)
        introAnim?.dismiss()
        introAnim = null
    }

    private val handle = Handler()
    private var fingerIntroAnim: IntroAnim? = null

    /**
     * The hint is created once and reused; its dismiss listener is set again on every run because
     * cancelFingerIntroAnim clears it. A dismiss off the anchor schedules another run after
     * Constant.QUESTION_IDLE.
     */
    private val fingerIntroRunnable = Runnable {
        if (fingerIntroAnim == null) {
            fingerIntroAnim = IntroAnim(
                getContext(),
                IntroAnimType.CHOICE_JUDGE_OPTION,
                animLayout,
                false
            )
        }
        fingerIntroAnim?.setOnDismissListener(object :
            IntroAnim.OnDismissListener {
            override fun onDismiss(isAnchor: Boolean) {
                if (isAnchor.not()) {
                    showFingerIntroAnim()
                }
            }
        })
        fingerIntroAnim?.showAnim(
            requireView().findViewById(R.id.anim_option_true),
            requireView().findViewById(R.id.anim_option_false)
        )
    }

    fun showFingerIntroAnim() {
        // No hint is scheduled while suspended; the resume branch calls this again.
        if (mProcessSuspend) {
            return
        }
        // Removing first makes repeated calls restart the idle delay instead of queueing several
        // hints.
        handle.removeCallbacks(fingerIntroRunnable)
        handle.postDelayed(fingerIntroRunnable, Constant.QUESTION_IDLE)
    }

    fun cancelFingerIntroAnim() {
        // Clearing the listener first stops dismiss from rescheduling;
        // removeCallbacksAndMessages(null) drops every pending post on handle, which in this class
        // is only the finger runnable.
        fingerIntroAnim?.setOnDismissListener(null)
        fingerIntroAnim?.dismiss()
        handle.removeCallbacksAndMessages(null)
    }
}
