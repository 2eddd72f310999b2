/*
 * Runs one course lesson as a sequence of question pages in a single container. Startup adds a
 * reusable word-game fragment and a download fragment. Two readiness events each bump a shared
 * counter, and the lesson starts when that counter reaches two. Paging moves a cursor in
 * QuestionEntity, pops the previous page fragment and either shows the game fragment or adds one
 * from getFragment, caching progress after forward moves. Voice recordings upload in the
 * background under a pending counter, and after the last page the activity waits briefly for them
 * before submitting every answer and opening the report. Pause, back press and backgrounding raise
 * an interrupt overlay and post LessonSuspendEvent.
 */
package com.telrilio.parent.module.question

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout

import com.telrilio.english.module.lesson.question.sound.SingEngineManager
import com.telrilio.parent.R
import com.telrilio.parent.common.MyApp
import com.telrilio.parent.common.WebViewActivity
import com.telrilio.parent.event.LayaLoadedEvent
import com.telrilio.parent.event.LessonSuspendEvent
import com.telrilio.parent.event.QuestionCompleteEvent
import com.telrilio.parent.event.ResourceDownloadedEvent
import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.module.common.UploadType
import com.telrilio.parent.module.game.BaseQuestionFragment
import com.telrilio.parent.module.media.RetryWithDelay
import com.telrilio.parent.module.question.bean.AnswerResult
import com.telrilio.parent.module.question.bean.CourseLessonTopicPackage
import com.telrilio.parent.module.question.bean.QuestionEntity
import com.telrilio.parent.module.question.bean.TaskSubmitResult
import com.telrilio.parent.module.question.model.QuestionCacheManager
import com.telrilio.parent.module.question.model.QuestionModel
import com.telrilio.parent.module.question.model.getFragment
import com.telrilio.parent.music.PlayManager
import com.telrilio.parent.player.SimplePlayer
import com.telrilio.parent.utils.AppBackgroundMonitor
import com.telrilio.parent.utils.ScreenAdapterUtil
import com.telrilio.parent.utils.UploadManager
import com.telrilio.parent.utils.log.LogUtil
import com.melmemex.app.BaseActivity
import com.melmemex.statusbar.StatusBarCompat
import com.melmemex.utils.ButtonUtils
import com.melmemex.utils.SystemUIUtils
import com.melmemex.utils.ToastUtil
import com.melmemex.utils.addStatusBarView

import io.reactivex.Observable

import java.io.File
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Serves as the IQuestionBridge that question pages call for paging and voice results, and as a
 * background listener once the lesson has started.
 */
class NormalLessonActivity : BaseActivity(), IQuestionBridge, AppBackgroundMonitor.BackgroundListener {
    var mInstClassId = 0
    var mCourseLessonId = 0
    var mRestart = false
    lateinit var mQuestionEntity: QuestionEntity
    /**
     * Created once in onCreate with an empty package and reused for every GOPHER page, which is
     * shown and handed each page's data rather than replaced.
     */
    lateinit var mGopherFragment: GopherGameFragment

    /**
     * Uploads still in flight: raised when an upload begins and lowered in both the success and
     * error callbacks, so checkUploading can tell when all have settled.
     */
    @Volatile
    var mVoiceUploadNum = 0
    var mLessonFragment: BaseQuestionFragment? = null
    /**
     * True while the interrupt overlay is up, so a background event does not raise it again.
     */
    var mProcessSuspend = false
    /**
     * Counts the two readiness events; whichever of the download and Laya events arrives second
     * makes this exactly 2 and starts the lesson.
     */
    @Volatile
    var mLoaded = 0
    /**
     * Stays true until the first startQuestion. While true, back press cancels the download and
     * finishes instead of showing the overlay, and the background listener is registered only when
     * it flips to false.
     */
    var mLoading = true
    private var mUploadManager: UploadManager? = null

    companion object {
        /**
         * The extra keys, including the trailing space in the class id key, must match those read
         * in onCreate and written in onSaveInstanceState.
         */
        fun start(context: Context, instClassId: Int, courseLessonId: Int, restart: Boolean = false) {
            val intent = Intent(context, NormalLessonActivity::class.java)
            intent.putExtra("instClassId ", instClassId)
            intent.putExtra("courselesson_id", courseLessonId)
            intent.putExtra("question_restart", restart)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        mInstClassId = intent.getIntExtra("instClassId ", mInstClassId)
        mCourseLessonId = intent.getIntExtra("courselesson_id", mCourseLessonId)
        mRestart = intent.getBooleanExtra("question_restart", mRestart)
        // Pauses the shared music player so it does not play over lesson audio.
        PlayManager.getInstance(this).pause(true)


        // On notched screens the layout extends under a transparent status bar and a spacer view
        // is added to root_layout after setContentView; otherwise the window is plain full screen.
        if (ScreenAdapterUtil.hasNotchScreen(this)) {
            SystemUIUtils.setLayoutFullScreen(this)
            StatusBarCompat.setStatusBarDarkMode(this, false)
            StatusBarCompat.setStatusBarColor(this, Color.TRANSPARENT)
        } else {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        setContentView(R.layout.activity_lesson_normal)

        if (ScreenAdapterUtil.hasNotchScreen(this)) {
            val rootLayout = findViewById<LinearLayout>(R.id.root_layout)
            rootLayout.addStatusBarView()
        }

        mGopherFragment = GopherGameFragment.newInstance(CourseLessonTopicPackage())

        SingEngineManager.get().init(this)

        // The game fragment is added without a back stack entry, so the popBackStack in switchPage
        // never removes it; the download fragment is the entry popped when the first page appears.
        supportFragmentManager.beginTransaction().add(R.id.container, mGopherFragment).commitAllowingStateLoss()

        supportFragmentManager.beginTransaction().add(R.id.container, DownloadFrag.newInstance(mCourseLessonId, mInstClassId)).addToBackStack("download").commitAllowingStateLoss()
    }

    /**
     * No thread mode is given, so this runs on the posting thread. A null entity means loading
     * failed: toast and finish. Otherwise the entity is stored, cached and counted as one
     * readiness event.
     */
    @Subscribe
    fun onReceivedResourceDownloadedEvent(event: ResourceDownloadedEvent) {
        val questionEntity = event.questionEntity
        if (questionEntity == null) {
            LogUtil.e("ResourceDownmLoadedEvent " + event.throwable?.message)
            ToastUtil.toast(this, "暂无数据")
            finish()
            return
        }
        mQuestionEntity = questionEntity
        mLoaded++
        LogUtil.d("onReceivedResourceDownloadedEvent mLoaded=$mLoaded")
        saveProgress()

        if (mLoaded == 2) {
            startQuestion()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceivedLayaEvent(event: LayaLoadedEvent) {
        mLoaded++
        LogUtil.d("onReceivedLayaEvent mLoaded=$mLoaded")
        if (mLoaded == 2) {
            startQuestion()
        }
    }

    /**
     * Shows the progress bar, sets it to the current index and displays the current page, which
     * may be a page resumed from cache.
     */
    private fun startQuestion() {
        Log.d(TAG, "startQuestion1 mLoading=$mLoading mQuestionEntity.curIndex=${mQuestionEntity.curIndex}")
        if (findViewById<ConstraintLayout>(R.id.layout_progress).visibility != View.VISIBLE) {
            findViewById<ConstraintLayout>(R.id.layout_progress).visibility = View.VISIBLE
        }
        updateProgress(mQuestionEntity.curIndex)
        if (mLoading) {
            mLoading = false
            MyApp.getInstance().mBackgroundMonitor.registerBackgroundListener(this)
        }

        switchPage(mQuestionEntity.curPage(), mQuestionEntity.isLastPage)
    }

    open override fun onPageStart() {
    }

    /**
     * Takes the first material with this id; null when none matches.
     */
    fun getResPathById(materialId: Int): String? {
        return mQuestionEntity.courseMaterialList.firstOrNull { it.courseMaterialId == materialId }?.filePath
    }

    fun getResUrlById(materialId: Int): String? {
        return mQuestionEntity.courseMaterialList.firstOrNull { it.courseMaterialId == materialId }?.fileUrl
    }

    /**
     * Before the lesson has started there is nothing to suspend, so back press stops the
     * downloader and leaves at once.
     */
    override fun onBackPressed() {
        if (!mLoading) {
            showInterruptDialog()
        } else {
            Downloader.get()?.stop()
            finish()
        }
    }

    /**
     * Handles the overlay and pause buttons; pause, restart and exit ignore rapid repeat taps via
     * ButtonUtils.
     */
    fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_pause -> {
                if (!ButtonUtils.isFastDoubleClick(R.id.iv_pause))
                    showInterruptDialog()
            }
            // Hides the overlay and posts LessonSuspendEvent(false) so the current page continues.
            R.id.tv_resume -> {
                findViewById<View>(R.id.layout_interrupt).visibility = View.GONE
                mProcessSuspend = false
                EventBus.getDefault().post(LessonSuspendEvent(false))
            }
            // submitCourseSummary builds its answer list before restartLesson resets the entity,
            // so the answers given so far are still sent. On success, hasFinished false makes it
            // clear the answers and save.
            R.id.tv_restart -> {
                if (!ButtonUtils.isFastDoubleClick(R.id.tv_restart)) {
                    findViewById<View>(R.id.layout_interrupt).visibility = View.GONE

                    //节点1：在单词游戏页面点击重开，然后退出
                    if (mQuestionEntity.curPage().type == QuestionType.GOPHER) {
                        mGopherFragment.closePage()
                    }

                    mProcessSuspend = false
                    EventBus.getDefault().post(LessonSuspendEvent(false))
                    submitCourseSummary(false)

                    restartLesson()
                }
            }
            // Saves, submits the partial answers, removes the game fragment and finishes without
            // waiting for the upload result.
            R.id.tv_exit -> {
                if (!ButtonUtils.isFastDoubleClick(R.id.tv_exit)) {
                    saveProgress()
                    submitCourseSummary(false)
                    //节点1：在单词游戏页面点击重开，然后退出。移除单词游戏
                    supportFragmentManager.beginTransaction().remove(mGopherFragment).commit()
                    finish()
                }
            }
        }
    }

    private fun showInterruptDialog() {
        findViewById<View>(R.id.layout_interrupt).visibility = View.VISIBLE
        mProcessSuspend = true
        EventBus.getDefault().post(LessonSuspendEvent(true))
    }

    /**
     * Only the move to background acts; returning to foreground leaves the overlay for the user to
     * dismiss.
     */
    override fun onBackgroundStateChanged(isBackground: Boolean) {
        Log.d(TAG, "onBackgroundStateChanged $isBackground")
        if (isBackground) if (!mProcessSuspend) showInterruptDialog()
    }

    /**
     * Releases the sing engine and player and stops background callbacks when the lesson closes.
     */
    override fun finish() {
        super.finish()
        SingEngineManager.get().release()
        SimplePlayer.getInstance(this).reset()
        MyApp.getInstance().mBackgroundMonitor.unregisterBackgroundListener(this)
    }

    /**
     * Progress is set to the previous index before hasPre is checked; pre() moves the cursor and
     * returns that page.
     */
    override fun onPagePre() {
        updateProgress(mQuestionEntity.curIndex - 1)
        if (mQuestionEntity.hasPre()) {
            switchPage(mQuestionEntity.pre(), mQuestionEntity.isLastPage)
        }
    }

    /**
     * On the last page the bar still advances, e.g. max 5 and curIndex 4 gives 5. No page follows,
     * so the activity waits for voice uploads and submits with hasFinished true.
     */
    override fun onPageNext(isUserAction: Boolean) {
        updateProgress(mQuestionEntity.curIndex + 1)
        if (mQuestionEntity.hasNext()) {
            switchPage(mQuestionEntity.next(), mQuestionEntity.isLastPage)
            saveProgress()
        } else {
            LogUtil.d("onPageNext onPageNext checkUploading mVoiceUploadNum=$mVoiceUploadNum")
            checkUploading()
        }
    }

    private fun restartLesson() {
        mQuestionEntity.reset()
        updateProgress(mQuestionEntity.curIndex)
        switchPage(mQuestionEntity.curPage(), mQuestionEntity.isLastPage)
    }

    /**
     * Popping the top entry first removes the download fragment or the previous question, so at
     * most one question fragment is stacked. When getFragment returns null, the page is skipped by
     * calling onPageNext(true) again. An IllegalStateException after state is saved is logged and
     * the page is not shown.
     */
    private fun switchPage(courseLessonTopicPackage: CourseLessonTopicPackage, isLastPage: Boolean) {
        try {
            if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStack()
            }
            Log.d("WQF", "mQuestionEntity.curIndex=${mQuestionEntity.curIndex} isLastPage=" + isLastPage)

            //加入单词游戏
            if (courseLessonTopicPackage.type == QuestionType.GOPHER) {
                supportFragmentManager.beginTransaction().show(mGopherFragment).commitAllowingStateLoss()
                mGopherFragment.startPlay(courseLessonTopicPackage, isLastPage)
            } else {
                mLessonFragment = getFragment(courseLessonTopicPackage, mQuestionEntity.curIndex, isLastPage)
                mLessonFragment?.let {
                    supportFragmentManager.beginTransaction().add(R.id.container, it).addToBackStack("question").commitAllowingStateLoss()
                } ?: onPageNext(true)
            }
        } catch (e: IllegalStateException) {
            LogUtil.e("Can not perform this action after onSaveInstanceState switchPage")
        }
    }

    /**
     * Both max and secondary progress equal the topic count, so the secondary bar always fills the
     * track.
     */
    private fun updateProgress(index: Int) {
        findViewById<ProgressBar>(R.id.pb_question).max = mQuestionEntity.courseLessonTopicList.size
        findViewById<ProgressBar>(R.id.pb_question).secondaryProgress = mQuestionEntity.courseLessonTopicList.size
        findViewById<ProgressBar>(R.id.pb_question).progress = index
    }

    override fun onVoiceFinish(voiceFilePath: String, courseLessonTopicId: Int) {
        uploadVoiceFile(voiceFilePath, courseLessonTopicId)
    }

    /**
     * The matching answer is found by topic id and exact recording path before the upload starts.
     * The upload is retried through RetryWithDelay(3, 2000), and on success the returned fileKey
     * becomes the answer's audio key.
     */
    private fun uploadVoiceFile(filePath: String, courseLessonTopicId: Int, lastTime: Boolean = false) {
        mVoiceUploadNum += 1
        if (mUploadManager == null) {
            mUploadManager = UploadManager()
        }

        val answerResult = mQuestionEntity.courseLessonTopicList.firstOrNull { it.courseLessonTopicId == courseLessonTopicId }?.resultList?.firstOrNull { it.voiceRecordPath == filePath }

        mUploadManager?.upload(File(filePath), UploadType.QUESTION_TOPIC)?.retryWhen(RetryWithDelay(3, 2000))?.subscribe({
            if (answerResult != null) {
                LogUtil.d("uploadvoice2QN answerResult=$answerResult")
                answerResult.answeredAudioKey = it.fileKey
                answerResult.voiceFileUploaded = true
            } else {
                LogUtil.d("uploadvoice2QN answerResult=null filePath=$filePath courseLessonTopicId=$courseLessonTopicId lastTime=$lastTime")
            }
            mVoiceUploadNum--
        }, {
            LogUtil.e("uploadVoiceFile " + it.message)
            // on the last attempt a failed upload is still marked as uploaded
            if (lastTime) {
                answerResult?.voiceFileUploaded = true
            }
            mVoiceUploadNum--
        })
    }

    /**
     * If uploads are pending, polls every 200 ms for at most 10 ticks, numbered 0 to 9 and about
     * 1.8 s in all. It submits once, when the counter reaches zero or at tick 9 regardless, and
     * accepted stops later ticks.
     */
    private fun checkUploading(hasFinished: Boolean = true) {
        getProgressDialog("数据上传中", false).show()
        if (mVoiceUploadNum != 0) {
            LogUtil.d("checkUploading mVoiceUploadNum=$mVoiceUploadNum")
            var accepted = false
            Observable.interval(0, 200, TimeUnit.MILLISECONDS).take(10).takeWhile { !accepted }.subscribe {
                Log.d("wqf", "interval end t=$it")
                if (mVoiceUploadNum == 0 || it == 10L - 1L) {
                    accepted = true
                    submitCourseSummary(hasFinished)
                }
            }
        } else {
            submitCourseSummary(hasFinished)
        }
    }

    /**
     * Gathers the answers of every topic into one list. With none, it dismisses the dialog and
     * finishes only when hasFinished is true. Any upload failure finishes the activity whatever
     * hasFinished is.
     */
    fun submitCourseSummary(hasFinished: Boolean = true) {
        LogUtil.d("submitCourseSummary hasFinished=$hasFinished")
        val answerResults = java.util.ArrayList<AnswerResult>()
        mQuestionEntity.courseLessonTopicList.forEach { topic ->
            topic.resultList?.let { results ->
                answerResults.addAll(results)
            }
        }
        if (answerResults.isNullOrEmpty()) {
            LogUtil.d("submitCourseSummary answerResults=null")
            dismissProgressDialog()
            if (hasFinished) {
                finish()
            }
            return
        }
        QuestionModel.uploadAnswers(mInstClassId, mCourseLessonId, answerResults, hasFinished).subscribe(object : BaseSubscriber<TaskSubmitResult>() {
            override fun onSuccess(t: TaskSubmitResult?) {
                if (t != null) {
                    LogUtil.d("uploadAnswers result=$t")
                    if (hasFinished) {
                        EventBus.getDefault().post(QuestionCompleteEvent())
                        // Resetting and caching the finished lesson makes the next open start from
                        // the beginning.
                        mQuestionEntity.reset()
                        saveProgress()
                        // Coins count only for a completed lesson: coinQuantity 3 with
                        // completedFlag true gives 3, and a false or null flag gives 0.
                        WebViewActivity.startCourseReport(this@NormalLessonActivity, mInstClassId, mCourseLessonId, t.coinQuantity?.takeIf { t.completedFlag == true } ?: 0)
                        finish()
                    } else {
                        // Clearing the answers once they are accepted keeps a later submit from
                        // sending them again.
                        saveProgress(true)
                    }
                } else {
                    LogUtil.d("uploadAnswers result=null")
                    saveProgress()
                    if (hasFinished) {
                        finish()
                    }
                }
            }

            override fun onFail(throwable: Throwable?) {
                super.onFail(throwable)
                LogUtil.d("uploadAnswers fail=" + throwable?.message)
                finish()
            }

            override fun onLoadFinish() {
                super.onLoadFinish()
                dismissProgressDialog()
            }
        })
    }

    /**
     * With needReset the answers are cleared before the entity is written to the question cache.
     */
    private fun saveProgress(needReset: Boolean = false) {
        if (needReset) {
            mQuestionEntity.clearAnswers()
        }
        QuestionCacheManager.saveLastQuestion(mQuestionEntity)
    }

    /**
     * Repeats the releases done in finish, so they also run when the activity is destroyed without
     * passing through finish.
     */
    override fun onDestroy() {
        super.onDestroy()
        SimplePlayer.getInstance(this).reset()
        SingEngineManager.get().release()
        MyApp.getInstance().mBackgroundMonitor.unregisterBackgroundListener(this)
    }

    /**
     * Writes the same keys the launch intent carries.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("instClassId ", mInstClassId)
        outState.putInt("courselesson_id", mCourseLessonId)
        outState.putBoolean("question_restart", mRestart)
    }

    /**
     * Looked up again on each access.
     */
    val animLayout: View get() {
        return findViewById<FrameLayout>(R.id.lottieAnimationContainer)
    }
}
