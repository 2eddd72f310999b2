/*
 * Runs a picture multiple-choice question: it shuffles the correct image id in with the wrong
 * ones, builds one option view per id, animates the options in, plays the question audio, and only
 * then accepts answers. State moves through dispatchNextState from LOAD_QUESTION_PIC to loadPics,
 * then to PLAY_QUESTION, where playQuestion(true) scales in the speaker and replays itself with
 * false to start the audio. When the audio completes, isPlayQuestionComplete opens input and a
 * repeating finger hint is scheduled through the shared handler. A click locks input with
 * isPlayingResult, checks the chosen id, plays feedback, and then either exits or resets the
 * options. On a lesson suspend everything is paused, and on resume the step recorded in
 * mNextTaskStep is rerun.
 */
package com.telrilio.parent.module.study

import android.animation.Animator
import android.animation.AnimatorSet
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import androidx.core.view.isInvisible
import com.telrilio.parent.R
import com.telrilio.parent.common.Constant
import com.telrilio.parent.module.IntroAnim
import com.telrilio.parent.module.game.BaseQuestionFragment
import com.telrilio.parent.module.question.TaskState
import com.telrilio.parent.module.question.playWarning
import com.telrilio.parent.player.Media
import com.telrilio.parent.player.PlayCallBackAdapter
import com.telrilio.parent.player.SimplePlayer
import com.telrilio.parent.player.WarnTone
import com.telrilio.parent.utils.getScaleEntranceAnim
import com.melmemex.utils.ViewUtils
import kotlinx.android.synthetic.main.fragment_choice_picture.*

class ChoicePictureFragment : BaseQuestionFragment() {

    // Image ids in display order; an option's index in the click handler points here, and this
    // order matches optionViewHolderList and the children of imageGroup.
    private val answerList: ArrayList<Int> = arrayListOf()
    private val optionViewHolderList: ArrayList<PictureOptionViewHolder> = arrayListOf()

    private var correctImageId: Int = 0
    // Used only for the delayed finger hint; cancelFingerIntroAnim removes every callback posted
    // to it, not just that runnable.
    private val handle = Handler()

    // True from a click until resetOptionView; while set, clicks are ignored and press feedback is
    // skipped.
    private var isPlayingResult = false

    // Set only when the question audio completes and never cleared here; as a fragment field it
    // outlives the view, so a recreated view enables the speaker at once if the audio already
    // finished.
    var isPlayQuestionComplete = false

    var introAnim: IntroAnim? = null
    var fingerIntroAnim: IntroAnim? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The correct id goes into the same list as the wrong ones before shuffling, so its
        // position is random. Clicks are checked by comparing ids, not by position. A view made
        // again starts from empty lists, so no option is added twice.
        correctImageId = mPagePacket.correctImageId
        val wrongImgIdList = mPagePacket.wrongImageIdList
        answerList.clear()
        optionViewHolderList.clear()
        answerList.add(correctImageId)
        answerList.addAll(wrongImgIdList)
        answerList.shuffle()

        initOptionView()

        iv_speaker?.isEnabled = isPlayQuestionComplete

        iv_speaker?.setOnClickListener {
            cancelFingerIntroAnim()
            playQuestion(false)
        }

        // 12: 加载图片
        dispatchNextState(TaskState.LOAD_QUESTION_PIC) {
            loadPics()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_choice_picture
    }

    fun loadPics() {
        val set = AnimatorSet()
        // Each child's scale animator is added to the same set, so all options animate together;
        // with four options, four animators run, each for the 500 ms set below.
        for (index in 0 until imageGroup.childCount) {
            val childAt = imageGroup.getChildAt(index)
            set.playTogether(getScaleEntranceAnim(childAt))
        }

        set.duration = 500

        set.addListener(object : Animator.AnimatorListener{
            override fun onAnimationRepeat(animation: Animator?) {

            }

            // Only the end of the option entrance moves the task on to playing the question.
            override fun onAnimationEnd(animation: Animator?) {
                // 7: 播放题目
                dispatchNextState(TaskState.PLAY_QUESTION) {
                    playQuestion(true)
                }
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationStart(animation: Animator?) {

            }
        })

        set.start()
    }

    private fun playQuestion(isFirstShow: Boolean) {
        if (isFirstShow) {
            // If the speaker view is missing, nothing starts and the audio is never played;
            // otherwise the entrance callback plays the audio.
            iv_speaker?.let { getScaleEntranceAnim(it) {
                playQuestion(false)
            } }?.start()
        } else {
            val path = getResPathById(mPagePacket.questionAudioId) ?: ""
            iv_speaker?.play(Media.fromFile(path), object : PlayCallBackAdapter(){
                override fun onPlayStart(position: Int, media: Media) {
                    // If the lesson was suspended while the audio was starting, pause at once.
                    // Setting mNextTaskStep to DEFAULT sends a later resume to the answering branch
                    // instead of replaying an earlier step.
                    if (mProcessSuspend) {
                        mNextTaskStep = TaskState.DEFAULT
                        SimplePlayer.getInstance(context).pause()
                    }
                }

                override fun onComplete() {
                    super.onComplete()
                    isPlayQuestionComplete = true
                    iv_speaker?.isEnabled = isPlayQuestionComplete
                    // The result decides who starts the finger hint: when true, resetOptionView
                    // gets false and the hint starts from the intro's dismiss listener; when
                    // false, resetOptionView starts it.
                    val isPlayAnim = playIntroAnim {
                        introAnim = IntroAnim(context, IntroAnim.TYPE_SPEAKER, animLayout)
                        introAnim?.setOnDismissListener(object : IntroAnim.OnDismissListener {
                            // A dismiss with isAnchor true starts no hint.
                            override fun onDismiss(isAnchor: Boolean) {
                                if (isAnchor) {
                                    return
                                }
                                showFingerIntroAnim()// 点读指示动画（start）
                            }
                        })
                        introAnim?.showAnim(iv_speaker)
                    }
                    resetOptionView(!isPlayAnim)
                }
            })
        }
    }

    fun showFingerIntroAnim() {
        // The earlier pending runnable is removed first, so repeated calls restart the
        // QUESTION_IDLE countdown instead of queuing several hints.
        if (mProcessSuspend) return
        handle.removeCallbacks(fingerIntroRunnable)
        handle.postDelayed(fingerIntroRunnable, Constant.QUESTION_IDLE)
    }

    // The finger animation is built once and reused; its dismiss listener reschedules the hint, so
    // it repeats after each idle period until cancelFingerIntroAnim clears that listener.
    private val fingerIntroRunnable = Runnable {
        if (fingerIntroAnim == null) {
            fingerIntroAnim = IntroAnim(context, IntroAnim.TYPE_FINGER, animLayout, false)
        }
        fingerIntroAnim?.setOnDismissListener(object : IntroAnim.OnDismissListener {
            override fun onDismiss(isAnchor: Boolean) {
                showFingerIntroAnim()
            }
        })

        // The hint is shown across the first two options.
        val childAt = imageGroup.getChildAt(0)
        val childAt2 = imageGroup.getChildAt(1)
        fingerIntroAnim?.showAnim(childAt, childAt2)
    }

    private fun cancelFingerIntroAnim() {
        // The listener is cleared before dismissing, so this dismiss cannot reschedule the hint
        // through showFingerIntroAnim.
        fingerIntroAnim?.setOnDismissListener(null)
        fingerIntroAnim?.dismiss(false)
        handle.removeCallbacksAndMessages(null)
    }

    // Ends the result state by reopening input and showing the speaker again; runs after the
    // question audio and after a wrong answer that still has tries left.
    fun resetOptionView(isPlayIntroAnim: Boolean) {
        isPlayingResult = false
        for (holder in optionViewHolderList) {
            holder.showNormal()
        }
        ViewUtils.switchVisible(iv_speaker, true)

        if (isPlayIntroAnim) {
            showFingerIntroAnim()// 点读指示动画（start）
        }
    }

    private fun initOptionView() {
        // Two images are stacked in one column; any other count uses two columns, so four images
        // form a 2×2 grid.
        if (answerList.size == 2) { // 只有两张图的时候
            imageGroup?.spanCount = 1
        } else {
            imageGroup?.spanCount = 2
        }

        answerList.forEachIndexed { index, imageId ->
            val viewHolder = PictureOptionViewHolder(context, imageGroup)
            val view = viewHolder.view
            // Options start invisible and are added before loadPics runs the entrance animation on
            // them.
            view.isInvisible = true
            viewHolder.bindData(getResPathById(imageId))
            optionViewHolderList.add(viewHolder)

            view.setOnClickListener {
                // Clicks count only after the question audio has finished and while no result is
                // playing.
                if (isPlayQuestionComplete && !isPlayingResult) {
                    onItemClick(view, index)
                }
            }

            view.setOnTouchListener { v, event ->
                if (isPlayQuestionComplete && !isPlayingResult) {
                    when(event.action) {
                        MotionEvent.ACTION_DOWN ->
                            viewHolder.showPressing()
                        MotionEvent.ACTION_UP,
                        MotionEvent.ACTION_CANCEL ->
                            viewHolder.showPressRelease()
                    }
                }
                // Returning false leaves the event unconsumed, so the click listener above still
                // fires.
                false
            }

            imageGroup?.addView(view)
        }
    }

    // Locks the screen for feedback: it blocks input, stops the question audio, hides the speaker
    // and disables every option.
    private fun showPlayingResultState() {
        isPlayingResult = true
        iv_speaker?.stopPlay()
        ViewUtils.switchGone(iv_speaker, false)
        for (holder in optionViewHolderList) {
            holder.showDisable()
        }
    }

    private fun onItemClick(view: View, index: Int) {

        // Input is locked before anything else, so a second tap during feedback is ignored.
        showPlayingResultState()

        cancelFingerIntroAnim()
        val resId = answerList[index]
        val isAnswerRight = resId == correctImageId
        // answerTimeDec runs before checkAnyAnswerTime, so the check below sees the count after
        // this attempt.
        answerTimeDec()
        submitAnswer(isAnswerRight)
        if (isAnswerRight) {
            for (holder in optionViewHolderList) {
                // The holder is found by view identity, not by index.
                if (view === holder.view) {
                    holder.showRight()
                }
            }
            playWarning(WarnTone.RIGHT) {
                // NEXT_PAGE is recorded first, so a suspend during the sound resumes by exiting.
                mNextTaskStep = TaskState.NEXT_PAGE
                exitFragmentNow()
            }
        } else {
            for (holder in optionViewHolderList) {
                if (view === holder.view) {
                    holder.showWrong()
                }
            }
            // With tries left, the wrong audio, the try-again tone and resetOptionView(true)
            // follow in sequence; otherwise the wrong audio plays without its prompt, NEXT_PAGE is
            // recorded and the page exits after a delay.
            if (checkAnyAnswerTime()){
                playWrongAudio {
                    playWarning(WarnTone.TRYAGAIN) {
                        resetOptionView(true)
                    }
                }
            } else {
                playWrongAudio(includePromptAudio = false) {
                    mNextTaskStep = TaskState.NEXT_PAGE
                    exitFragmentDelay()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the pending hint and both intro animations, so no callback touches the destroyed
        // view.
        cancelFingerIntroAnim()
        dismissIntroAnim()
    }

    private fun dismissIntroAnim() {
        // The listener is detached first so this dismiss does not start the finger hint; clearing
        // the field means the next intro is built fresh.
        introAnim?.setOnDismissListener(null)
        introAnim?.dismiss(false)
        introAnim = null
    }

    override fun onLessonSuspendEvent() {
        super.onLessonSuspendEvent()
        // After super, mProcessSuspend tells a suspend apart from a resume.
        if (mProcessSuspend) {
            dismissIntroAnim()
            SimplePlayer.getInstance(context).pause()
            cancelFingerIntroAnim()
        } else {
            // On resume the player continues and the step recorded in mNextTaskStep is rerun.
            SimplePlayer.getInstance(context).play()
            when (mNextTaskStep) {
                TaskState.LOAD_QUESTION_PIC -> {
                    loadPics()
                }
                TaskState.NEXT_PAGE -> {
                    exitFragmentDelay()
                }
                TaskState.PLAY_QUESTION -> {
                    playQuestion(true)
                }
                else -> {
                    // With no pending step, the finger hint restarts only if the question audio
                    // has finished, meaning answering is under way.
                    if (isPlayQuestionComplete) {
                        // 这时候是作答阶段
                        showFingerIntroAnim()
                    }
                }
            }
        }
    }

}
