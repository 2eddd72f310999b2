/*
 * Runs one listen-and-choose question: it shows a picture, plays an optional question audio, then
 * reveals and plays each shuffled audio option in turn before the child may pick one. The flow is
 * a chain of callbacks: loadPic's entrance animation leads to playQuestion, whose completion
 * starts playOptions, which plays the options one after another through playOption and finally
 * unlocks the option and speaker taps. isPlayQuestionComplete and isPlayingResult gate every tap,
 * and mNextTaskStep records where the chain stands so that onLessonSuspendEvent can resume from
 * that step. A delayed finger hint is posted on handle whenever the child sits idle, and it is
 * cancelled before any playback or answer handling.
 */
package com.telrilio.parent.module.study

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.telrilio.parent.R
import com.telrilio.parent.common.Constant
import com.telrilio.parent.common.MyApp
import com.telrilio.parent.module.IntroAnim
import com.telrilio.parent.module.game.BaseQuestionFragment
import com.telrilio.parent.module.question.TaskState
import com.telrilio.parent.module.question.playWarning
import com.telrilio.parent.player.Media
import com.telrilio.parent.player.PlayCallBack
import com.telrilio.parent.player.PlayCallBackAdapter
import com.telrilio.parent.player.SimplePlayer
import com.telrilio.parent.player.WarnTone
import com.telrilio.parent.utils.getScaleEntranceAnim
import com.telrilio.parent.utils.playLocal
import com.telrilio.parent.utils.stopPlay
import com.jiongbull.jlog.JLog
import com.melmemex.image.BorderRoundTransformation
import com.melmemex.utils.switchVisible

class ChoiceAudioFragment :
    BaseQuestionFragment() {

    var isPlayingResult = false //播放正误结果音频
    /**
     * Audio id of the correct option; options are judged by comparing their audio id with this
     * value, not by their position.
     */
    private var rightAnswer = 0
    /**
     * Display order of the options: index i here matches optionViewHolderList[i] and the letter
     * label at i.
     */
    private val answerList = ArrayList<Int>()
    var fingerIntroAnim: IntroAnim? = null
    var introAnim: IntroAnim? = null
    val optionViewHolderList = ArrayList<AudioOptionViewHolder>()
    override fun getLayoutId(): Int {
        return R.layout.fragment_choice_audio
    }

    var simplePlayer: SimplePlayer? = null
    /**
     * Becomes true only after the last option has played in playOptions; until then option taps
     * are ignored and speakers stay disabled.
     */
    protected var isPlayQuestionComplete = false
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The correct id is added together with the wrong ids and then shuffled, so the list has
        // at least one entry and playOptions can always read its last holder.
        rightAnswer = mPagePacket.correctAudioId

        val wrongAudioIdList = mPagePacket.wrongAudioIdList
        answerList.clear()
        answerList.add(rightAnswer)
        answerList.addAll(wrongAudioIdList)
        answerList.shuffle()
        initOptionView()
        simplePlayer =
            SimplePlayer.getInstance(
                context
            )
        dispatchNextState(TaskState.LOAD_QUESTION_PIC) {
            loadPic()
        }
        view.findViewById<LottieAnimationView>(R.id.lottieView_question).setOnClickListener {
            resetOptionView(false)
            view.findViewById<LottieAnimationView>(R.id.lottieView_question).playAnimation()
            playQuestion()
        }
        // The question animation stays unclickable until playOptions finishes, so the child cannot
        // replay the question during the first pass.
        view.findViewById<LottieAnimationView>(R.id.lottieView_question).apply {
            isClickable = false
        }
    }

    private fun loadPic() {
        // The same dimension is used for both the border width and the inset given to
        // BorderRoundTransformation.
        val borderWidth = context.resources.getDimension(R.dimen.choice_stroke_width).toInt()
        Glide
            .with(context)
            .load(getResPathById(mPagePacket.questionImageId))
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .apply(
                RequestOptions().error(
                    R.drawable.ic_placeholder_circle
                ).transform(
                    CenterCrop(),
                    BorderRoundTransformation(
                        context,
                        context.resources.getDimension(R.dimen.corner_question_pic).toInt(),
                        borderWidth,
                        Color.WHITE,
                        borderWidth
                    )
                )
            )
            .into(view!!.findViewById<ImageView>(R.id.iv_pic))
        // The question audio starts only after the picture has scaled in, and the suspend flow
        // stores PLAY_QUESTION as the next step.
        val scaleIn = getScaleEntranceAnim(
            view!!.findViewById(R.id.iv_pic)
        ) {
            // PLAY_QUESTION is replayed by onLessonSuspendEvent as playQuestion(true), so a suspend
            // during the entrance animation restarts the first question play.
            dispatchNextState(
                TaskState.PLAY_QUESTION
            ) {
                playQuestion(true)
            }
        }
        scaleIn.start()
    }

    /**
     * first is true only on the first automatic pass, which continues into the option sequence; a
     * later replay (a tap on the question animation) ends by scheduling the idle finger hint
     * instead.
     */
    fun playQuestion(first: Boolean = false) {
        // An id of 0 or less means the question has no audio, and control goes straight to
        // playOptions.
        if (mPagePacket.questionAudioId > 0) {
            switchVisible(
                view!!.findViewById(R.id.lottieView_question),
                true
            )
            view!!.findViewById<LottieAnimationView>(R.id.lottieView_question).playAnimation()
            playLocal(
                getResPathById(mPagePacket.questionAudioId) ?: "",
                object :
                    PlayCallBackAdapter() {

                    override fun onPlayStart(position: Int, media: Media) {
                        // If a suspend arrived before playback began, the audio is paused at once,
                        // and DEFAULT stops onLessonSuspendEvent from restarting this step.
                        if (mProcessSuspend) {
                            mNextTaskStep = TaskState.DEFAULT
                            simplePlayer?.pause()
                        }
                    }

                    override fun onPause(position: Int, media: Media) {
                        view!!.findViewById<LottieAnimationView>(R.id.lottieView_question)
                            .pauseAnimation()
                    }

                    override fun onResume(position: Int, media: Media) {
                        view!!.findViewById<LottieAnimationView>(R.id.lottieView_question)
                            .resumeAnimation()
                    }

                    override fun onComplete() {

                        Log.d("WQF", "question onComplete isFirst=$first")
                        if (first) {
                            view!!.findViewById<LottieAnimationView>(R.id.lottieView_question)
                                .apply {
                                    stopPlay(false)
                                }
                            playOptions()
                        } else {
                            view!!.findViewById<LottieAnimationView>(R.id.lottieView_question)
                                .apply {
                                    stopPlay()
                                }
                            showFingerIntroAnim(
                                "playOption"
                            )
                        }
                    }
                })
        } else {
            playOptions()
        }

    }

    /**
     * Removing the pending runnable before posting restarts the idle countdown, so repeated calls
     * never stack hints; nothing is scheduled while the lesson is suspended.
     */
    fun showFingerIntroAnim(from: String? = null) {
        JLog.i("showFingerIntroAnim", "from" + ":" + from)
        if (mProcessSuspend) {
            return
        }
        handle.removeCallbacks(fingerIntroRunnable)
        handle.postDelayed(
            fingerIntroRunnable,
            Constant.QUESTION_IDLE
        )
    }

    fun cancelFingerIntroAnim(from: String) {
        JLog.i("cancelFingerIntroAnim", "from" + ":" + from)
        // The dismiss listener is cleared first; otherwise dismissing the hint would run its
        // listener, which calls showFingerIntroAnim and posts the hint again.
        fingerIntroAnim?.setOnDismissListener(null)
        fingerIntroAnim?.dismiss(false)
        // Passing null drops every pending callback and message on handle, not only
        // fingerIntroRunnable.
        handle.removeCallbacksAndMessages(
            null
        )
    }

    /**
     * Plays the option audio at answerList[position] on the shared player. onOptionPlayComplete
     * runs after a normal end or an error, so chains such as playOptions keep going even when a
     * file fails.
     */
    fun playOption(
        holder: AudioOptionViewHolder,
        position: Int,
        onOptionPlayComplete: () -> Unit = {}
    ) {
        simplePlayer?.setDataSource(Media.fromFile(getResPathById(answerList[position])))
        simplePlayer?.setPlayCallBack(object : PlayCallBack {
            override fun onComplete() {
                simplePlayer?.setPlayCallBack(null)
            }

            override fun onPlayStart(index: Int, media: Media) {
                holder.showPlaying()
                if (mProcessSuspend) {
                    mNextTaskStep = TaskState.DEFAULT
                    simplePlayer?.pause()
                }
            }

            override fun onPause(index: Int, media: Media) {
                updateOptionState(holder)
            }

            override fun onResume(index: Int, media: Media) {
                holder.showPlaying()
            }

            // The callback is detached after use so that later player events, from the next option
            // or from the result tones, do not update this holder.
            override fun onPlayEnd(index: Int, media: Media) {
                updateOptionState(holder)
                onOptionPlayComplete()
                simplePlayer?.setPlayCallBack(null)
            }

            override fun onError(index: Int, exception: Exception) {
                updateOptionState(holder)
                onOptionPlayComplete()
            }

        })

        // When the fragment is not visible the source is set but playback is not started, so none
        // of these callbacks fire and onOptionPlayComplete is not called.
        if (isVisible) {
            simplePlayer?.prepareDataSource(
                true
            )
        }

    }

    /**
     * Does nothing while a right or wrong result is shown, so the result mark on a holder is not
     * replaced by the normal look.
     */
    private fun updateOptionState(holder: AudioOptionViewHolder) {
        if (!isPlayingResult) {
            holder.showNormal()
            holder.showSpeakerEnabled(
                isPlayQuestionComplete
            )
        }
    }


    /**
     * Reveals option index, plays it, and then recurses to index + 1 from that option's completion
     * callback. The entrance offset is measured from the last holder's top: for example, if the
     * last top is 600 and this holder's top is 200, the offset is 400.
     */
    fun playOptions(index: Int = 0) {
        val maxHeight = optionViewHolderList[optionViewHolderList.size - 1].view.top
        optionViewHolderList[index].entranceAnim(
            (maxHeight - optionViewHolderList[index].view.top).toFloat()
        ) {
            val holder = optionViewHolderList[index]
            playOption(
                holder,
                index
            ) {
                // Only after the last index does the question count as complete; from then on
                // taps, speakers and question replays are enabled.
                if (index < (optionViewHolderList.size - 1)) {
                    playOptions(index + 1)
                } else {
                    isPlayQuestionComplete = true
                    simplePlayer?.setPlayCallBack(null)
                    val lottieView = view!!.findViewById<LottieAnimationView>(R.id.lottieView_question)
                    lottieView.apply {
                        isClickable = true
                    }
                    optionViewHolderList.forEach {
                        it.showSpeakerEnabled(true)
                    }
                    val option0 = optionViewHolderList.getOrNull(0)?.iv_speaker
                    if (option0 != null) {
                        // playIntroAnim reports whether the speaker intro was shown; the intro's
                        // dismiss listener then schedules the finger hint unless it was dismissed
                        // with isAnchor set.
                        val isPlayAnim = playIntroAnim {
                            introAnim =
                                IntroAnim(
                                    context,
                                    IntroAnim.TYPE_SPEAKER_CHOICE_AUDIO,
                                    animLayout
                                )
                            introAnim?.setOnDismissListener { isAnchor ->
                                if (!isAnchor) {
                                    showFingerIntroAnim("SPEAKER_CHOICE_AUDIO onDismiss")
                                }
                            }
                            introAnim?.showAnim(
                                option0
                            )
                        }
                        // The finger hint is scheduled here only when no speaker intro was shown,
                        // so the two hints never run together.
                        resetOptionView(
                            !isPlayAnim
                        )
                    }


                }
            }
        }
    }

    private fun initOptionView() {
        val layout_choice = view!!.findViewById<LinearLayout>(R.id.layout_choice)
        layout_choice?.removeAllViews()
        optionViewHolderList.clear()
        // One holder is created for each entry in answerList, and holders are added in list order,
        // so the child index in layout_choice equals the answer index.
        answerList.forEachIndexed { index, _ ->
            val holder =
                AudioOptionViewHolder(
                    context,
                    view!!.findViewById(R.id.layout_choice)
                )
            // Comparison is by id, so a wrong id equal to the correct id would also be labeled and
            // judged right.
            val isRightOption = answerList[index] == rightAnswer
            // Labels come from the alphabet by position (index 2 gives C); past 26 options the
            // label is empty. In non-release builds the correct option is prefixed, for example
            // right:C.
            var label = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".getOrNull(index)?.toString() ?: ""
            if (isRightOption && !MyApp.isRelease()) {
                label = "right:$label"
            }
            holder.bindData(label)
            holder.view.setOnClickListener {
                if (isPlayQuestionComplete && !isPlayingResult) {
                    onItemClick(it, index)
                }
            }
            // Returning false leaves the event unconsumed, so the click listener above still
            // receives the tap after the press feedback.
            holder.view.setOnTouchListener { _, event ->
                if (isPlayQuestionComplete && !isPlayingResult) {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> holder.showPressing()
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> holder.showPressRelease()
                    }
                }
                return@setOnTouchListener false
            }
            // A speaker tap stops the question animation and any pending hint before the option
            // plays, and it reschedules the hint once that option finishes.
            holder.setSpeakerOnClickListener {
                view!!.findViewById<LottieAnimationView>(R.id.lottieView_question).apply {
                    stopPlay()
                }
                cancelFingerIntroAnim("setSpeakerOnClickListener")
                showAllNormalSpeaker()
                playOption(holder, index) {
                    this@ChoiceAudioFragment.showFingerIntroAnim("playOption")
                }
            }
            optionViewHolderList.add(holder)
            // Holders start invisible, and entranceAnim in playOptions reveals them one at a time.
            holder.view.visibility = View.INVISIBLE
            view!!.findViewById<LinearLayout>(R.id.layout_choice)?.addView(holder.view)
        }
        resetOptionView(
            false,
            false
        )
    }

    /**
     * Clears the result lock. Speakers are enabled only when the question sequence is complete;
     * showSpeaker controls whether they are shown at all, and the initial call hides them.
     */
    private fun resetOptionView(playIntroAnim: Boolean, showSpeaker: Boolean = true) {
        isPlayingResult = false
        optionViewHolderList.forEach {
            it.showSpeakerEnabled(isPlayQuestionComplete, showSpeaker)
            it.showNormal()
        }
        if (playIntroAnim) {
            showFingerIntroAnim("resetOptionView")
        }
    }

    fun showAllNormalSpeaker() {
        optionViewHolderList.forEach {
            it.showSpeakerEnabled(true)
        }
    }

    /**
     * Setting isPlayingResult blocks option clicks, press feedback and updateOptionState until
     * resetOptionView clears it.
     */
    private fun showPlayingResultState() {
        isPlayingResult = true
        optionViewHolderList.forEach {
            it.showSpeakerEnabled(false, false)
        }
    }

    /**
     * Order matters: the options are locked, the hint is cancelled and option audio is paused
     * before the answer is submitted and the result tone plays. The tapped holder is found by
     * comparing views.
     */
    fun onItemClick(view: View, position: Int) {
        showPlayingResultState()
        cancelFingerIntroAnim("onItemClick")
        simplePlayer?.pause()
        val isAnswerRight = answerList[position] == rightAnswer
        submitAnswer(isAnswerRight)
        answerTimeDec()
        if (isAnswerRight) {
            optionViewHolderList.forEach {
                if (view == it.view) {
                    it.showRight()
                }
            }
            playWarning(
                WarnTone.RIGHT
            ) {
                // NEXT_PAGE makes a resume after suspend exit the fragment instead of replaying
                // anything.
                mNextTaskStep = TaskState.NEXT_PAGE
                exitFragmentNow()
            }
        } else {
            optionViewHolderList.forEach {
                if (view == it.view) {
                    it.showWrong()
                }
            }
            // While checkAnyAnswerTime() returns true the child gets another try after the wrong
            // and try-again audio; otherwise the wrong audio plays with false and the fragment
            // exits after a delay.
            if (checkAnyAnswerTime()) {
                // Each step of the wrong-answer chain records itself so that a suspend in the
                // middle is resumed by the player rather than restarted.
                mNextTaskStep = TaskState.PLAY_WRONG_AUDIO
                playWrongAudio {
                    JLog.i(
                        "showFingerIntroAnim", "playWrongAudio"
                    )
                    mNextTaskStep = TaskState.PLAY_TRY_AGAIN_AUDIO
                    playWarning(
                        WarnTone.TRYAGAIN
                    ) {
                        JLog.i(
                            "showFingerIntroAnim", "TRYAGAIN"
                        )
                        // DEFAULT means a suspend from here resumes only the idle finger hint.
                        mNextTaskStep = TaskState.DEFAULT
                        // Unlocks the options and, through true, schedules the finger hint for the
                        // next attempt.
                        resetOptionView(
                            true
                        )
                    }
                }
            } else {
                playWrongAudio(
                    false
                ) {
                    mNextTaskStep = TaskState.NEXT_PAGE
                    exitFragmentDelay()
                }
            }

        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment; it is
     * used only for the delayed finger hint.
     */
    private val handle = Handler()
    /**
     * Runs after Constant.QUESTION_IDLE of inactivity. The hint is created once and reused, and
     * its dismiss listener reschedules it, so it repeats after each idle period until cancelled.
     */
    private val fingerIntroRunnable: Runnable = Runnable {

        if (fingerIntroAnim == null) {
            fingerIntroAnim =
                IntroAnim(
                    context,
                    IntroAnim.TYPE_FINGER_ANSWER,
                    animLayout,
                    false
                )
        }

        fingerIntroAnim?.setOnDismissListener {
            showFingerIntroAnim("fingerIntroAnim onDismissListener")
        }
        if (view!!.findViewById<LinearLayout>(R.id.layout_choice) != null) {
            val layout_choice = view!!.findViewById<LinearLayout>(R.id.layout_choice)
            // The hint points from the first option to the second, so with fewer than two options
            // nothing is shown and no repeat is scheduled.
            if (layout_choice.childCount >= 2) {
                fingerIntroAnim?.showAnim(
                    view!!.findViewById<LinearLayout>(R.id.layout_choice).getChildAt(
                        0
                    ),
                    view!!.findViewById<LinearLayout>(R.id.layout_choice).getChildAt(1)
                )
            }
        }
    }

    /**
     * Cancelling the hint and the intro before the view goes away keeps their posted callbacks and
     * dismiss listeners from calling view!! afterwards; the shared player is reset to stop any
     * option or result audio.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        cancelFingerIntroAnim("onDestroyView")
        dismissIntroAnim()
        simplePlayer?.reset()
    }

    /**
     * The listener is removed before dismissing so the speaker intro cannot schedule the finger
     * hint on its way out.
     */
    private fun dismissIntroAnim() {
        introAnim?.setOnDismissListener(null)
        introAnim?.dismiss(
            false
        )
        introAnim = null
    }

    /**
     * mProcessSuspend true means suspend: hints are cleared and audio paused. Otherwise the lesson
     * resumes: the player continues, and mNextTaskStep decides which step restarts.
     */
    override fun onLessonSuspendEvent() {
        super.onLessonSuspendEvent()
        if (mProcessSuspend) {
            cancelFingerIntroAnim("onLessonSuspendEvent")
            dismissIntroAnim()
            simplePlayer?.pause()
        } else {
            simplePlayer?.play()
            // PLAY_WRONG_AUDIO and PLAY_TRY_AGAIN_AUDIO do nothing here because the wrong-answer and
            // try-again audio resumes through simplePlayer.play() above and its callbacks carry on
            // the chain.
            when (mNextTaskStep) {
                TaskState.PLAY_WRONG_AUDIO, TaskState.PLAY_TRY_AGAIN_AUDIO -> {

                }
                TaskState.NEXT_PAGE -> {
                    exitFragmentDelay()
                }
                TaskState.PLAY_QUESTION -> {
                    playQuestion(true)
                }
                TaskState.LOAD_QUESTION_PIC -> {
                    loadPic()
                }
                else -> {
                    // For DEFAULT and other steps only the idle hint comes back, and only after
                    // the options are unlocked, since before that the hint must not point at
                    // options the child cannot yet tap.
                    if (isPlayQuestionComplete) {
                        showFingerIntroAnim("onLessonSuspendEvent")
                    }
                }

            }
        }
    }


}
