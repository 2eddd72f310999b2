/*
 * Base class for one lesson question page. onAttach takes the host as the bridge, and also as the
 * lesson activity when it is one. onCreate registers with EventBus and reads the page packet and
 * the last-page flag from the arguments. Answers are recorded on the packet. Page changes go
 * through exitFragmentNow, which fades and slides the root view, then stops the player and speech
 * engine before asking the bridge to move. A suspend event sets mProcessSuspend, which cancels the
 * idle timer, keeps exit animations from starting and makes dispatchNextState store steps instead
 * of running them.
 */
package com.telrilio.parent.module.game

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.blankj.utilcode.util.ConvertUtils
import com.telrilio.english.module.lesson.question.sound.SingEngineManager
import com.telrilio.parent.common.Constant
import com.telrilio.parent.event.LessonSuspendEvent
import com.telrilio.parent.module.common.IntroPreferencesManager
import com.telrilio.parent.module.common.SystemProfileUtils
import com.telrilio.parent.module.question.IQuestionBridge
import com.telrilio.parent.module.question.NormalLessonActivity
import com.telrilio.parent.module.question.QuestionType
import com.telrilio.parent.module.question.TaskState
import com.telrilio.parent.module.question.playWarning
import com.telrilio.parent.module.question.playWarningAudio
import com.telrilio.parent.module.question.bean.CourseLessonTopicPackage
import com.telrilio.parent.player.Media
import com.telrilio.parent.player.PlayCallBackAdapter
import com.telrilio.parent.player.SimplePlayer
import com.telrilio.parent.player.WarnTone
import com.melmemex.app.BaseFragment

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import kotlin.TypeCastException

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

open class BaseQuestionFragment : BaseFragment() {
    var mRootView: View? = null
    /**
     * Set in onCreate, so reading it before then throws.
     */
    lateinit var mPagePacket: CourseLessonTopicPackage
    var mNormalLessonActivity: NormalLessonActivity? = null
    var iBridge: IQuestionBridge? = null
    var mIdleDisposable: Disposable? = null
    var mExitAnimatorSet: AnimatorSet? = null
    /**
     * Changed only by the suspend event; while true, exits are prepared but not started.
     */
    var mProcessSuspend: Boolean = false
    /**
     * Holds the latest step requested while suspended; later requests overwrite it, and this class
     * only logs it.
     */
    var mNextTaskStep: Int = TaskState.DEFAULT
    /**
     * answerTimeDec lowers it by one; with the default 3, checkAnyAnswerTime stays true for two
     * decrements and turns false after the third.
     */
    open var mAnswerTime = 3
    var mIsLastPage: Boolean = false
    /**
     * Seeded from stored preferences in onCreate; shared by playIntroAudio and the one-argument
     * playIntroAnim.
     */
    private var hadPlayIntroAnim: Boolean = false


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the host does not implement IQuestionBridge.
        iBridge = context as IQuestionBridge
        if (context is NormalLessonActivity) {
            mNormalLessonActivity = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // When layoutId is not positive, the base class builds the view instead.
        mRootView = if (layoutId > 0) inflater.inflate(layoutId, container, false) else super.onCreateView(inflater, container, savedInstanceState)
        // Every root, inflated or not, gets 50 dp of top padding.
        mRootView?.setPadding(0, ConvertUtils.dp2px(50f), 0, 0)
        return mRootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        // A missing arguments bundle or packet throws here, so every page must be created with its
        // packet.
        mPagePacket = arguments?.getParcelable<CourseLessonTopicPackage>("entity_bundle") ?: throw TypeCastException("null cannot be cast to non-null type com.telrilio.parent.module.question.bean.CourseLessonTopicPackage")
        mIsLastPage = arguments?.getBoolean("last_page") ?: false
        if (!mPagePacket.type.isNullOrEmpty()) {
            // An empty type is never looked up, so the flag stays false and the intro will play.
            hadPlayIntroAnim = IntroPreferencesManager.isDisplayed(context, mPagePacket.type)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        iBridge?.onPageStart()
    }

    open fun showIdleView() {
    }

    open fun dismissIdleView() {
    }

    val animLayout: View? get() {
        return mNormalLessonActivity?.animLayout
    }

    open fun onLessonSuspendEvent() {}

    fun answerTimeDec() {
        mAnswerTime = mAnswerTime - 1
    }

    open fun checkAnyAnswerTime(): Boolean {
        return mAnswerTime > 0
    }

    fun getResPathById(materialId: Int): String? {
        return mNormalLessonActivity?.getResPathById(materialId)
    }

    fun getResUrlById(materialId: Int): String? {
        return mNormalLessonActivity?.getResUrlById(materialId)
    }

    /**
     * The flag is set right after playback starts, so a second call runs the callback at once; on
     * the first call the callback waits for playback to finish.
     */
    protected fun playIntroAudio(assertName: String, onCompletionListener: () -> Unit = {}) {
        if (!hadPlayIntroAnim) {
            playWarning(assertName) { onCompletionListener() }
            hadPlayIntroAnim = true
            SystemProfileUtils.saveQuestionIntro(context, mPagePacket.type)
        } else {
            onCompletionListener()
        }
    }

    fun submitAnswer(correct: Boolean = true) {
        if (correct) {
            mPagePacket.chooseRight()
        } else {
            mPagePacket.chooseWrong()
        }
    }

    /**
     * Nothing is recorded without a voice path; a score of 61 or more is also reported to the
     * bridge, while 60 is recorded only.
     */
    fun submitAnswer(score: Int, voicePath: String?) {
        if (!voicePath.isNullOrBlank()) {
            mPagePacket.uploadVoiceResult(score, voicePath)
            if (score > 60) {
                iBridge?.onVoiceFinish(voicePath, mPagePacket.courseLessonTopicId)
            }
        }
    }

    /**
     * Both suspend and resume reach the subclass hook; only suspend cancels the idle timer and
     * hides the idle view.
     */
    @Subscribe
    fun onLessonSuspendEventFake(event: LessonSuspendEvent) {
        mProcessSuspend = event.suspend
        if (mPagePacket.type != QuestionType.GOPHER && mPagePacket.type.isNotEmpty()) {
            Log.d("WQF", "mProcessSuspend=$mProcessSuspend mNextTaskStep=$mNextTaskStep type=${mPagePacket.type}")
        }
        if (mProcessSuspend) {
            cancelIdle()
        }
        onLessonSuspendEvent()
    }

    /**
     * Stops audio and speech scoring first, so nothing from the old page keeps running after the
     * change.
     */
    private fun prePage() {
        //换页时先停止上次所有的操作
        SimplePlayer.getInstance(context).reset()
        SingEngineManager.get().cancel()
        iBridge?.onPagePre()
    }

    private fun nextPage(isUserAction: Boolean) {
        //换页时先停止上次所有的操作
        SimplePlayer.getInstance(context).reset()
        SingEngineManager.get().cancel()
        iBridge?.onPageNext(isUserAction)
    }

    /**
     * The public entry always moves forward.
     */
    fun exitFragmentNow(isUserAction: Boolean = false, onAnimaEndListener: () -> Unit = {}) {
        exitFragmentNow(mRootView, true, isUserAction, onAnimaEndListener)
    }

    private fun exitFragmentNow(view: View? = mRootView, isNext: Boolean = true, isUserAction: Boolean = false, onAnimaEndListener: () -> Unit = {}) {
        Log.d("WQF", "exitFragmentNow mIsLastPage=$mIsLastPage")
        // On the last page there is no animation, and the move happens even while suspended.
        if (mIsLastPage) {
            nextPage(isUserAction)
            return
        }
        // A view with no parent gets no animation and no page change.
        val viewGroup = view?.parent as ViewGroup?
        if (viewGroup != null) {
            val rootWidth = viewGroup.width
            // Parent width minus the view's left edge; with a parent 1080 wide and left 0, a
            // backward exit slides 1080 to the right.
            val currentMargin = rootWidth - (view?.left ?: 0)
            // The set is reused, so old listeners are removed first; otherwise an earlier exit's
            // listener would trigger the page change again.
            if (mExitAnimatorSet == null) {
                mExitAnimatorSet = AnimatorSet()
                mExitAnimatorSet?.duration = 300
            } else {
                mExitAnimatorSet?.removeAllListeners()
            }
            if (isNext) {
                // A forward exit slides left by the view's right edge, for example to -1080 when
                // right is 1080.
                mExitAnimatorSet?.playTogether(ObjectAnimator.ofFloat(view, "alpha", 1F, 0F),
                        ObjectAnimator.ofFloat(view, "translationX", 0F, -(view?.right?.toFloat() ?: 0F)))
            } else {
                mExitAnimatorSet?.playTogether(ObjectAnimator.ofFloat(view, "alpha", 1F, 0F),
                        ObjectAnimator.ofFloat(view, "translationX", 0F, currentMargin.toFloat()))
            }
            mExitAnimatorSet?.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animator: Animator) {
                    // Only forward exits run the caller's callback, and they run it before the
                    // bridge is asked for the next page.
                    if (isNext) {
                        onAnimaEndListener()
                        nextPage(isUserAction)
                    } else {
                        prePage()
                    }
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                }
            })

            // While suspended the set is prepared but not started, so no page change follows, and
            // this class never starts it later.
            if (!mProcessSuspend) {
                mExitAnimatorSet?.start()
            }
        }
    }

    /**
     * By default, isUserAction takes the last-page flag, and the exit runs 700 ms later on the
     * calling thread's looper.
     */
    fun exitFragmentDelay(isUserAction: Boolean = mIsLastPage, isNext: Boolean = true, view: View? = mRootView) {
        Handler().postDelayed({ exitFragmentNow(view, isNext, isUserAction) }, 700)
    }

    fun playWrongAudio(includePromptAudio: Boolean = true,
                       onCompletionListener: () -> Unit = {}) {
        val mediaList = ArrayList<Media>()
        mediaList.add(Media.fromAssert(WarnTone.WRONG))
        if (includePromptAudio) {
            // When the prompt path does not resolve, only the wrong tone plays.
            getResPathById(mPagePacket.wrongPromptAudioId)?.let { mediaList.add(Media.fromFile(it)) }
        }
        playWarningAudio(mediaList, object : PlayCallBackAdapter() {
            override fun onComplete() {
                super.onComplete()
                onCompletionListener()
            }
        })
    }

    /**
     * The callback runs synchronously, and only on the first call; the return value tells whether
     * it ran.
     */
    fun playIntroAnim(onCompletionListener: () -> Unit = {}): Boolean {
        return if (!hadPlayIntroAnim) {
            hadPlayIntroAnim = true
            onCompletionListener()
            IntroPreferencesManager.setDisplayed(context, mPagePacket.type)
            true
        } else {
            false
        }
    }

    /**
     * Each call restarts the timer: any running one is disposed, and after Constant.QUESTION_IDLE
     * ms showIdleView runs on the main thread, with errors ignored.
     */
    fun startCalculateIdle() {
        if (mIdleDisposable != null && !mIdleDisposable!!.isDisposed) {
            mIdleDisposable?.dispose()
        }
        mIdleDisposable = Observable.timer(Constant.QUESTION_IDLE, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe({ showIdleView() }, {})
    }

    /**
     * dismissIdleView runs even when no timer was active.
     */
    fun cancelIdle() {
        if (mIdleDisposable != null && !mIdleDisposable!!.isDisposed) {
            mIdleDisposable?.dispose()
        }
        dismissIdleView()
    }

    // While suspended, the step is remembered instead of being run
    fun dispatchNextState(nextState: Int, process: () -> Unit = {}) {
        // Only the latest step survives, because each call overwrites the stored one.
        if (mProcessSuspend) {
            Log.d("WQF", "dispatchNextState nextState=$nextState")
            mNextTaskStep = nextState
        } else {
            process()
        }
    }

    override fun onDetach() {
        super.onDetach()
        // After detach, bridge calls from late animation or audio callbacks do nothing.
        iBridge = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pauses the shared player so audio does not outlive the page's views.
        SimplePlayer.getInstance(context).pause()
    }

    /**
     * Checks stored preferences on every call and never reads or sets hadPlayIntroAnim, so each
     * typeId is tracked on its own.
     */
    protected fun playIntroAnim(typeId: String, onCompletionListener: () -> Unit = {}): Boolean {
        return if (!IntroPreferencesManager.isDisplayed(context, typeId)) {
            onCompletionListener()
            IntroPreferencesManager.setDisplayed(context, typeId)
            true
        } else {
            false
        }
    }
}
