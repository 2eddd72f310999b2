/*
 * Shows a loading screen while the question resources for one course lesson are made ready, and
 * reports the outcome through a ResourceDownloadedEvent on EventBus. initLogic first checks the
 * cached last-learned question: if it is for this lesson it is reported at once, and otherwise any
 * cached answers are uploaded and the cache cleared before download() fetches the lesson and hands
 * its materials to Downloader. Progress callbacks update the bar and percent text, and the event
 * is posted at 100%. onDestroyView stops the loading animation, the two cloud animators started
 * after layout, and the Downloader.
 */
package com.telrilio.parent.module.question

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.util.Log
import android.widget.ImageView

import com.blankj.utilcode.util.ScreenUtils
import com.telrilio.parent.R
import com.telrilio.parent.common.AppStorageHelper
import com.telrilio.parent.event.ResourceDownloadedEvent
import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.module.media.RetryWithDelay
import com.telrilio.parent.module.question.bean.AnswerResult
import com.telrilio.parent.module.question.bean.QuestionEntity
import com.telrilio.parent.module.question.bean.TaskSubmitResult
import com.telrilio.parent.module.question.model.QuestionCacheManager
import com.telrilio.parent.module.question.model.QuestionModel
import com.telrilio.parent.widget.InvalidSeekBar
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist
import com.melmemex.app.BaseFragment
import com.melmemex.widget.SpecialTextView
import com.trello.rxlifecycle2.android.FragmentEvent

import org.greenrobot.eventbus.EventBus

/**
 * Must be created through newInstance so that the argument keys read in onCreate match the ones
 * written there.
 */
class DownloadFrag : BaseFragment() {
    /**
     * Stays 0 when no arguments were set, and is then used as-is for the cache comparison and the
     * fetch.
     */
    var mCourseLessonId = 0
    var mInstClassId = 0
    lateinit var mAnimationDrawable: AnimationDrawable
    /**
     * Holds whichever cloud animator is live, first the drift-off pass and then the endless loop,
     * so releaseCloudAnim cancels the current one.
     */
    var mCloudBigAnimator: ObjectAnimator? = null
    var mCloudSmallAnimator: ObjectAnimator? = null

    override fun getLayoutId() = R.layout.fragment_download_question

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            mCourseLessonId = bundle.getInt("courselesson_id")
            // The key has a trailing space; it must stay identical to the one written in
            // newInstance or this read returns 0.
            mInstClassId = bundle.getInt("instClassId ")
        }
    }

    /**
     * Needs the view to exist, since every step looks up children with requireView().
     */
    override fun initLogic() {
        mAnimationDrawable = requireView().findViewById<ImageView>(R.id.iv_loading).background as AnimationDrawable
        mAnimationDrawable.start()

        val lastLearnQuestion = QuestionCacheManager.getLastLearnQuestion()
        // A cached question for this same lesson is reused as-is: the bar is set to 100% and the
        // event is posted without any network call.
        if (lastLearnQuestion?.courseLessonId == mCourseLessonId) {
            requireView().findViewById<InvalidSeekBar>(R.id.pb_download).progress = 100
            requireView().findViewById<SpecialTextView>(R.id.tv_percent)
                    .text = getString(R.string.download_percent, 100)
            EventBus.getDefault().post(ResourceDownloadedEvent(lastLearnQuestion))
        } else if (lastLearnQuestion != null) {
            val list: MutableList<AnswerResult> = ArrayList()
            for (cltp in lastLearnQuestion.courseLessonTopicList) {
                list.addAll(cltp.resultList)
            }
            // The upload is retried once after 2000 ms. Success and failure both clear the cache
            // and start the download, so a failed upload does not block this lesson. Binding to
            // DESTROY_VIEW drops the callbacks once the view is gone.
            QuestionModel.uploadAnswers(mInstClassId, lastLearnQuestion.courseLessonId, list, false)
                    .retryWhen(RetryWithDelay(1, 2000))
                    .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                    .subscribe(object : BaseSubscriber<TaskSubmitResult>() {
                        override fun onSuccess(t: TaskSubmitResult) {
                            QuestionCacheManager.clear()
                            download(mCourseLessonId)
                        }

                        override fun onFail(throwable: Throwable) {
                            QuestionCacheManager.clear()
                            download(mCourseLessonId)
                        }
                    })
        } else {
            QuestionCacheManager.clear()
            download(mCourseLessonId)
        }

        // Posting to the view queue lets startBackgroundAnim read the clouds' left and width after
        // layout rather than as zeros.
        requireView().findViewById<ImageView>(R.id.iv_cloud_big).post { startBackgroundAnim() }
    }

    /**
     * The question is fetched by mCourseLessonId, while the courseLessonId argument is only
     * stamped onto the result once every file is finished.
     */
    fun download(courseLessonId: Int) {
        requireView().findViewById<SpecialTextView>(R.id.tv_percent).text = getString(R.string.download_percent, 0)
        QuestionModel.getQuestionByCourseLessonId(mCourseLessonId)
                .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(object : BaseSubscriber<QuestionEntity>() {
                    override fun onSuccess(t: QuestionEntity?) {
                        // The lesson counts as empty when the topic list is null or empty or the
                        // material list is null. An error event is then posted instead of any
                        // download.
                        if (t?.courseLessonTopicList?.isNotEmpty() != true || t.courseMaterialList == null) {
                            EventBus.getDefault().post(ResourceDownloadedEvent(null, Exception("data数据为空")))
                            return
                        }
                        // If Downloader.get() returns null, no download starts and no event is
                        // posted, so the screen stays in its loading state.
                        Downloader.get()?.let {
                            it.startDownBunch(t, AppStorageHelper.getCourseQuestionResFile(),
                                    object : MyDownloadListener() {
                                        override fun onBunchUpdate(percent: Int, task: DownloadTask) {
                                            Log.d("WQF", "onBunchUpdate percent=$percent")
                                            // A task ended by the stop in onDestroyView still reports here.
                                            view ?: return
                                            // The bar value is the bunch-wide percent passed by
                                            // the listener, not the progress of this single task.
                                            requireView().findViewById<InvalidSeekBar>(R.id.pb_download)
                                                    ?.progress = percent
                                            requireView().findViewById<SpecialTextView>(R.id.tv_percent)
                                                    ?.text = getString(R.string.download_percent, percent)
                                            // tag 34 carries the course material id of the task
                                            val courseMaterial = t.courseMaterialList
                                                    .firstOrNull { it.courseMaterialId == task.getTag(34) }
                                            // Records where this task's file landed on the
                                            // matching material, so the posted entity carries
                                            // local paths. A task whose tag matches no material
                                            // changes nothing.
                                            courseMaterial?.filePath = task.file?.absolutePath

                                            // Only an exact 100 finishes the bunch. The entity is
                                            // then stamped with the lesson id, which the cache
                                            // comparison in initLogic can later test.
                                            if (percent == 100) {
                                                t.courseLessonId = courseLessonId
                                                EventBus.getDefault().post(ResourceDownloadedEvent(t))
                                            }
                                        }

                                        override fun taskStart(task: DownloadTask,
                                                               model: Listener1Assist.Listener1Model) {
                                            Log.d(TAG, "taskStart")
                                        }

                                        override fun taskEnd(task: DownloadTask, cause: EndCause,
                                                             realCause: Exception?, model: Listener1Assist.Listener1Model) {
                                            Log.d(TAG, "taskEnd")
                                        }

                                        override fun progress(task: DownloadTask, currentOffset: Long, totalLength: Long) {
                                            Log.d(TAG, "progress")
                                        }

                                        override fun connected(task: DownloadTask, blockCount: Int, currentOffset: Long, totalLength: Long) {
                                            Log.d(TAG, "connected")
                                        }

                                        override fun retry(task: DownloadTask, cause: ResumeFailedCause) {
                                            Log.d(TAG, "retry")
                                        }
                                    })
                        }
                    }

                    // Any fetch error is passed on inside the event, so the listener of
                    // ResourceDownloadedEvent must handle a null entity with a throwable.
                    override fun onFail(throwable: Throwable) {
                        super.onFail(throwable)
                        EventBus.getDefault().post(ResourceDownloadedEvent(null, throwable))
                    }
                })
    }

    /**
     * The clean-up runs before super so the views it touches are still attached. Downloader.get()
     * is called here without a null check, unlike in download().
     */
    override fun onDestroyView() {
        mAnimationDrawable.stop()
        releaseCloudAnim()
        Downloader.get().stop()
        super.onDestroyView()
    }

    // Each cloud first drifts off to the left, then loops endlessly from the right screen edge.
    private fun startBackgroundAnim() {
        // First pass: from the current offset to -(left + width), which puts the cloud's right
        // edge at x = 0. For example, left 100 and width 200 gives -300, so the view spans -200 to
        // 0, just off the left side.
        mCloudBigAnimator = ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.iv_cloud_big),
                "translationX", requireView().findViewById<ImageView>(R.id.iv_cloud_big).translationX,
                -(requireView().findViewById<ImageView>(R.id.iv_cloud_big).left
                        + requireView().findViewById<ImageView>(R.id.iv_cloud_big).width).toFloat())
        mCloudBigAnimator?.duration = 5000L
        mCloudBigAnimator?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {
                // Listeners are removed before the field is replaced, so the finished animator
                // cannot restart the loop again. The new looping animator has no listener of its
                // own.
                mCloudBigAnimator?.removeAllListeners()
                // The loop starts at screenWidth - left, which puts the cloud's left edge on the
                // right screen edge. On a 1080-wide screen with left 100, the loop runs from 980
                // to -300 every 15 s.
                mCloudBigAnimator = ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.iv_cloud_big),
                        "translationX",
                        (ScreenUtils.getScreenWidth() - requireView().findViewById<ImageView>(R.id.iv_cloud_big).left).toFloat(),
                        -(requireView().findViewById<ImageView>(R.id.iv_cloud_big).left
                                + requireView().findViewById<ImageView>(R.id.iv_cloud_big).width).toFloat())
                mCloudBigAnimator?.duration = 15000L
                mCloudBigAnimator?.repeatCount = ValueAnimator.INFINITE
                mCloudBigAnimator?.repeatMode = ValueAnimator.RESTART
                mCloudBigAnimator?.start()
            }

            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        })
        // The small cloud follows the same two-stage pattern, with a 12 s first pass so the two
        // clouds drift apart.
        mCloudSmallAnimator = ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.iv_cloud_small),
                "translationX", requireView().findViewById<ImageView>(R.id.iv_cloud_small).translationX,
                -(requireView().findViewById<ImageView>(R.id.iv_cloud_small).left
                        + requireView().findViewById<ImageView>(R.id.iv_cloud_small).width).toFloat())
        mCloudSmallAnimator?.duration = 12000L
        mCloudSmallAnimator?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {
                mCloudSmallAnimator?.removeAllListeners()
                mCloudSmallAnimator = ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.iv_cloud_small),
                        "translationX",
                        (ScreenUtils.getScreenWidth()
                                - requireView().findViewById<ImageView>(R.id.iv_cloud_small).left).toFloat(),
                        -(requireView().findViewById<ImageView>(R.id.iv_cloud_small).left
                                + requireView().findViewById<ImageView>(R.id.iv_cloud_small).width).toFloat())
                mCloudSmallAnimator?.duration = 15000L
                mCloudSmallAnimator?.repeatCount = ValueAnimator.INFINITE
                mCloudSmallAnimator?.repeatMode = ValueAnimator.RESTART
                mCloudSmallAnimator?.start()
            }

            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        })
        // The set only starts the two first passes together. The loops are started separately from
        // each end listener and are not part of the set.
        AnimatorSet().apply {
            playTogether(mCloudBigAnimator, mCloudSmallAnimator)
            start()
        }
    }

    /**
     * Listeners are removed before cancel because cancelling also fires onAnimationEnd, which
     * would otherwise build and start a new endless loop.
     */
    fun releaseCloudAnim() {
        mCloudBigAnimator?.removeAllListeners()
        mCloudBigAnimator?.cancel()

        mCloudSmallAnimator?.removeAllListeners()
        mCloudSmallAnimator?.cancel()
    }

    companion object {
        /**
         * Both values go into the fragment arguments, so they are read back in onCreate when the
         * system recreates the fragment.
         */
        fun newInstance(courseLessonId: Int, instClassId: Int): DownloadFrag {
            return DownloadFrag().apply {
                val bundle = Bundle()
                bundle.putInt("courselesson_id", courseLessonId)
                bundle.putInt("instClassId ", instClassId)
                arguments = bundle
            }
        }
    }
}
