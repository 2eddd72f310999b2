package com.telrilio.parent.module.question

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.telrilio.english.module.lesson.question.sound.SingEngineLifecycles
import com.telrilio.english.module.lesson.question.sound.SingEngineManager
import com.telrilio.parent.R
import com.telrilio.parent.module.IntroAnim
import com.telrilio.parent.module.game.BaseQuestionFragment
import com.telrilio.parent.player.Media
import com.telrilio.parent.player.PlayCallBackAdapter
import com.telrilio.parent.player.SimplePlayer
import com.telrilio.parent.player.WarnTone
import com.telrilio.parent.utils.getScaleEntranceAnim
import com.telrilio.parent.widget.AnimationImageView
import com.telrilio.parent.widget.RecordRippleView
import org.json.JSONObject

/**
 * "voice" page: shows the question picture and plays the question audio, then the child answers
 * by recording; the recording is scored against the page's answer text. A score above
 * PASS_SCORE is right; otherwise the child may try again while attempts remain. Every attempt is
 * submitted with its recording.
 *
 * Steps kept in mNextTaskStep for suspend/resume: LOAD_QUESTION_PIC loading the picture,
 * PLAY_QUESTION playing the question, DEFAULT waiting for a recording, 13 playing the verdict,
 * NEXT_PAGE leaving the page.
 */
class VoiceQuestionFragment : BaseQuestionFragment() {

    /**
     * The comparison is strictly above, so a score of exactly 60 fails.
     */
    private val PASS_SCORE = 60

    private var isPlayQuestionComplete = false

    // Set once a recording has stopped, until its score is handled, so no new recording starts
    // in between.
    private var isWaitingResult = false

    private var fingerIntroAnim: IntroAnim? = null

    private val recordView: RecordRippleView?
        get() = view?.findViewById(R.id.record_view)

    private val speakerView: AnimationImageView?
        get() = view?.findViewById(R.id.iv_speaker)

    /**
     * Engine callbacks arrive on the engine's thread and are handed to the main thread.
     */
    private val mSingListener = object : SingEngineLifecycles.OnSingEngineAdapter() {
        override fun onRecordStop() {
            // The flag is set on the main thread, where canRecord reads it.
            activity?.runOnUiThread { isWaitingResult = true }
        }

        override fun onCancel() {
            activity?.runOnUiThread { isWaitingResult = false }
        }

        override fun onResult(jsonObject: JSONObject, evalType: Int?) {
            // The score and recording path are read on the engine's thread. Only the handling of
            // the result moves to the main thread.
            val score = SingEngineManager.get().parseResult(jsonObject, evalType).score.toInt()
            val voicePath = SingEngineManager.get().getWavePath()
            activity?.runOnUiThread {
                // A result that arrives after the view is gone is dropped.
                if (isAdded && view != null) onScored(score, voicePath)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_question_voice
    }

    override fun initLogic() {
        // The listener is added here and removed in onDestroyView, so each view has exactly one
        // listener.
        SingEngineManager.get().addOnResultListener(mSingListener)
        // The recorder stays off until the question has played once.
        recordView?.toggle(false)
        recordView?.setupRecord(mPagePacket.answer, object : RecordRippleView.OnRecordChceker {
            override fun onClickRecorder() {
                // Recording replaces the question audio and the idle hint.
                cancelIdle()
                speakerView?.stopPlay()
            }

            override fun canRecord(): Boolean {
                return isPlayQuestionComplete && !isWaitingResult
            }
        })
        // The speaker stays disabled until the first play of the question completes.
        speakerView?.isEnabled = false
        speakerView?.setOnClickListener {
            // The question cannot be replayed while a recording runs.
            if (recordView?.isRecording() != true) {
                cancelIdle()
                playQuestion()
            }
        }
        dispatchNextState(TaskState.LOAD_QUESTION_PIC) {
            loadPic()
        }
    }

    private fun loadPic() {
        val ivPic = requireView().findViewById<ImageView>(R.id.iv_pic)
        Glide.with(this)
            .load(getResPathById(mPagePacket.questionImageId))
            .error(R.drawable.ic_placeholder_common)
            .into(ivPic)
        getScaleEntranceAnim(ivPic) {
            dispatchNextState(TaskState.PLAY_QUESTION) {
                playQuestion()
            }
        }.start()
    }

    private fun playQuestion() {
        val path = getResPathById(mPagePacket.questionAudioId) ?: ""
        // This is set before playing, so a suspend during the audio replays the question on
        // resume.
        mNextTaskStep = TaskState.PLAY_QUESTION
        speakerView?.play(Media.fromFile(path), object : PlayCallBackAdapter() {
            override fun onPlayStart(position: Int, media: Media) {
                // A suspend that came while the audio was starting pauses it at once.
                if (mProcessSuspend) {
                    SimplePlayer.getInstance(context).pause()
                }
            }

            override fun onComplete() {
                super.onComplete()
                speakerView?.isEnabled = true
                // Only the first completion reveals the recorder. A replay goes straight back to
                // waiting.
                if (!isPlayQuestionComplete) {
                    isPlayQuestionComplete = true
                    recordView?.show {
                        waitForAnswer()
                    }
                } else {
                    waitForAnswer()
                }
            }
        })
    }

    private fun waitForAnswer() {
        mNextTaskStep = TaskState.DEFAULT
        // Clearing the flag lets canRecord accept a new recording.
        isWaitingResult = false
        recordView?.toggle(true)
        // No idle timer starts while suspended. On resume, the else branch starts it.
        if (!mProcessSuspend) {
            startCalculateIdle()
        }
    }

    private fun onScored(score: Int, voicePath: String?) {
        recordView?.toggle(false)
        // Every scored attempt is submitted with its recording, pass or fail, before the verdict
        // plays.
        answerTimeDec()
        submitAnswer(score, voicePath)
        // Step 13 is the verdict audio. A resume continues that audio where the suspend paused it.
        mNextTaskStep = 13
        if (score > PASS_SCORE) {
            playWarning(WarnTone.RIGHT) {
                mNextTaskStep = TaskState.NEXT_PAGE
                exitFragmentDelay()
            }
        } else if (checkAnyAnswerTime()) {
            // A failed attempt with tries left plays the wrong audio, then the try-again tone,
            // then reopens the recorder.
            playWrongAudio {
                playWarning(WarnTone.TRYAGAIN) {
                    waitForAnswer()
                }
            }
        } else {
            // With no tries left, the page is left after the wrong audio.
            playWrongAudio(false) {
                mNextTaskStep = TaskState.NEXT_PAGE
                exitFragmentDelay()
            }
        }
    }

    /**
     * After QUESTION_IDLE without a recording, a finger points at the recorder.
     */
    override fun showIdleView() {
        val recorder = recordView ?: return
        // The finger animation is built once and reused for every idle hint.
        if (fingerIntroAnim == null) {
            fingerIntroAnim = IntroAnim(requireActivity(), IntroAnim.TYPE_FINGER_MIC, animLayout, false)
        }
        fingerIntroAnim?.showAnim(recorder)
    }

    override fun dismissIdleView() {
        fingerIntroAnim?.dismiss()
    }

    /**
     * Suspending pauses the audio and drops a recording in progress; resuming redoes the step that
     * was interrupted.
     */
    override fun onLessonSuspendEvent() {
        if (mProcessSuspend) {
            SimplePlayer.getInstance(context).pause()
            // A recording cut off by a suspend is cancelled rather than scored.
            if (recordView?.isRecording() == true) {
                recordView?.cancel()
            }
        } else {
            when (mNextTaskStep) {
                TaskState.LOAD_QUESTION_PIC -> loadPic()
                // The question may not have started yet, so it is played again from the start.
                TaskState.PLAY_QUESTION -> playQuestion()
                // The verdict audio continues from where the suspend paused it.
                13 -> SimplePlayer.getInstance(context).play()
                TaskState.NEXT_PAGE -> exitFragmentDelay()
                else -> if (isPlayQuestionComplete) startCalculateIdle()
            }
        }
    }

    override fun onDestroyView() {
        // Removing the listener keeps engine results from reaching this fragment after its view is
        // gone.
        SingEngineManager.get().removeOnResultListener(mSingListener)
        cancelIdle()
        fingerIntroAnim = null
        super.onDestroyView()
    }
}
