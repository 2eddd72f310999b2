/*
 * Shows the check-in screen for one monthly test. It reads the test and a class list from the
 * launch intent, loads each class's lesson videos through CheckInModel, and lets the user play a
 * video or pick an unfinished one to record. getCheckInData fills mVideoList and
 * mUnCheckInVideoList, and the play-list and check-in buttons then read from them. A bound
 * CheckInService reports task progress, which swaps the check-in button for a progress bar.
 * Recording needs the record permissions and a downloaded copy of the video; if either is missing,
 * the screen first asks for permission or shows a DownloadDialog.
 */
package com.telrilio.parent.module.checkin

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.telrilio.parent.R
import com.telrilio.parent.common.Constant
import com.telrilio.parent.common.UserManager
import com.telrilio.parent.event.CheckInEvent
import com.telrilio.parent.event.DismissCheckInfoLayout
import com.telrilio.parent.event.DismissTopMessageEvent
import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.module.checkin.bean.CheckInEntity
import com.telrilio.parent.module.checkin.bean.CheckInResult
import com.telrilio.parent.module.checkin.bean.CheckInTask
import com.telrilio.parent.module.checkin.model.CheckInModel
import com.telrilio.parent.module.common.CoinAnim
import com.telrilio.parent.module.common.getCheckInDownloadDir
import com.telrilio.parent.module.media.VideoListBottomSheetDialog
import com.telrilio.parent.module.media.VideoTaskPlayActivity
import com.telrilio.parent.module.media.bean.ResourceVideoEntity
import com.telrilio.parent.module.study.CancelException
import com.telrilio.parent.module.study.CheckInService
import com.telrilio.parent.module.study.ChooseClassDialog
import com.telrilio.parent.module.study.DownloadDialog
import com.telrilio.parent.module.study.RecordingActivity
import com.telrilio.parent.module.study.bean.InstClass
import com.telrilio.parent.module.study.bean.MonthTest
import com.telrilio.parent.music.PlayManager
import com.telrilio.parent.utils.loadImage
import com.jiongbull.jlog.JLog
import com.melmemex.OnItemClickListener
import com.melmemex.OnRetryListener
import com.melmemex.app.BaseActivity
import com.melmemex.http.transformer.RxSchedulerHelper
import com.melmemex.statusbar.StatusBarCompat
import com.melmemex.utils.DataFormatUtil
import com.melmemex.utils.IntentUtil
import com.melmemex.utils.MD5Utils
import com.melmemex.utils.SystemUIUtils
import com.melmemex.utils.ToastUtil
import com.melmemex.utils.addStatusBarView
import com.melmemex.utils.changeVisible
import com.melmemex.utils.switchVisible
import com.melmemex.widget.EmptyView
import com.trello.rxlifecycle2.android.ActivityEvent
import com.wizchen.topmessage.TopMessageManager

import java.io.File
import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_check_in.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

/**
 * 打卡
 */
class CheckInActivity : BaseActivity() {

    /**
     * Class whose data is on screen. It starts as the intent's classId match or the first class
     * and changes through the chooser dialog. It stays null when the list is empty, so retry and
     * CheckInEvent then do nothing.
     */
    private var currentClass: InstClass? = null
    /**
     * Comes from the intent and is empty when the extra is absent; its size decides whether the
     * title acts as a class chooser.
     */
    private lateinit var instClassList: ArrayList<InstClass>
    /**
     * Assigned in onCreate before anything else reads it; when the extra is missing the activity
     * finishes instead.
     */
    private lateinit var monthTest: MonthTest
    /**
     * Video last picked for recording, kept in a field because the parameterless
     * openRecordingActivity, which the permission callback re-invokes, reads it from here.
     */
    private var videoEntity: ResourceVideoEntity? = null
    /**
     * Every video of the current class, replaced as a whole on each successful load.
     */
    val mVideoList = ArrayList<ResourceVideoEntity>()
    /**
     * Subset of mVideoList whose isCompleted is false, cleared at the start of each successful
     * load.
     */
    val mUnCheckInVideoList = ArrayList<ResourceVideoEntity>()

    var checkInService: CheckInService? = null
    /**
     * Set true when the bind is requested, not only on connection, so a second bindCheckInService
     * call does nothing; onServiceDisconnected resets it.
     */
    var isBindService = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            isBindService = false
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast assumes the returned binder is a CheckInService.CheckInBind.
            checkInService = (service as CheckInService.CheckInBind).getService()
            JLog.e("onServiceConnected", "onServiceConnected")
            // Each callback swaps layout_check_in_button with layout_progress: onStart and
            // onProgress show progress, while onSuccess and onFail restore the button.
            checkInService?.progressListener = (object : CheckInService.ProgressListener {
                override fun onStart(checkInTask: CheckInTask, progress: Float) {
                    JLog.e("onServiceConnected", "onStart-->>type:${checkInTask.type},progress:${progress}")
                    layout_check_in_button.changeVisible(false)
                    layout_progress.changeVisible(true)
                    progressbar.setPercent(progress)
                    // Progress is scaled by 100 and truncated, so 0.456 shows as "45%".
                    tv_progress.text = "${(progress * 100).toInt()}%"

                }

                override fun onSuccess(checkInTask: CheckInTask) {
                    layout_check_in_button.changeVisible(true)
                    layout_progress.changeVisible(false)

                }

                override fun onProgress(progress: Float) {
                    layout_check_in_button.changeVisible(false)
                    layout_progress.changeVisible(true)
                    progressbar.setPercent(progress)
                    tv_progress.text = "${(progress * 100).toInt()}%"
                }

                override fun onFail(exception: Throwable) {
                    // A CancelException only changes the log text; the button is restored either
                    // way.
                    if (exception is CancelException) {
                        JLog.e("ProgressListener","取消上传")
                    }else {
                        JLog.e("ProgressListener","失败:${exception.toString()}")
                    }
                    layout_check_in_button.changeVisible(true)
                    layout_progress.changeVisible(false)
                }
            })
            isBindService = true
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_in)
        setNavigationBack(toolbar_view)
        // Registers the three @Subscribe handlers further down.
        EventBus.getDefault().register(this)
        layout_container.addStatusBarView()

        btn_my_product.setOnClickListener {
            ToastUtil.toast(this, "暂未开放，敬请期待哦~")
        }

        // Binding is requested before the monthTest check, so it also happens when the activity
        // finishes right after; onDestroy unbinds.
        bindCheckInService()

        // Without a monthTest extra, return finish() ends onCreate here, before any line that
        // reads monthTest.
        intent?.getParcelableExtra<MonthTest>("monthTest")?.let {
            monthTest = it
        } ?: return finish()
        instClassList = intent?.getParcelableArrayListExtra("class_list") ?: arrayListOf()
        // Defaults to -1 when absent; no class then matches and the first class is used.
        val classId = intent?.getIntExtra("classId", -1) ?: -1
        // The deadline is shown only for a positive endTime, formatted as a Unix time with the
        // given date pattern.
        if (monthTest.endTime > 0L) {
            tv_check_in.text = "截止日期:${DataFormatUtil.formatUnixTime(monthTest.endTime, "yyyy-MM-dd")}"
        }
        // updateClassInfo below sets isEnabled again from the list size, so this value holds only
        // until that call.
        tv_title_class_name.isEnabled = monthTest.isCurrentTask
        if (instClassList.isNotEmpty()) {
            // Example: classId 7 with classes 3 and 5 falls back to class 3.
            val checkInClass = instClassList.find { it.id == classId } ?: instClassList[0]
            currentClass = checkInClass
            getCheckInData(checkInClass, monthTest)
            updateClassInfo(checkInClass)
            tv_title_class_name.setOnClickListener {
                showDialog()
            }
        } else {
            // With no classes nothing is loaded; the header just shows the fixed title.
            updateClassInfo(null)
        }
        // Retry reloads the current class with the same test.
        emptyView.setOnRetryListener(object : OnRetryListener {
            override fun onRetry() {
                currentClass?.let {
                    getCheckInData(it, monthTest)
                }
            }
        })
    }


    override fun initStateBar() {
        super.initStateBar()
        // Draws behind the status bar with dark icons and color 0 (fully transparent);
        // addStatusBarView in onCreate offsets the content.
        SystemUIUtils.setLayoutFullScreen(this)
        StatusBarCompat.setStatusBarDarkMode(this, true)
        StatusBarCompat.setStatusBarColor(this, 0)
    }

    private fun showDialog() {
        // The dialog gets the current selection and the full list; a choice updates the field, the
        // header and the loaded data.
        ChooseClassDialog.newInstance(currentClass, instClassList).apply {
            this.onChooseClassListener = (object : ChooseClassDialog.OnChooseClassListener {
                override fun onChooseClass(instClass: InstClass) {
                    currentClass = instClass
                    updateClassInfo(instClass)
                    getCheckInData(instClass, monthTest)
                }

            })
            show(supportFragmentManager, ChooseClassDialog.TAG)
        }

    }

    /**
     * Course name is hidden when null or empty.
     */
    private fun updateClassInfo(instClass: InstClass?) {
        val courseName = instClass?.courseName
        val className = instClass?.name
        tv_title_class_name.text = className
        tv_course_name.text = courseName
        tv_course_name.changeVisible(!courseName.isNullOrEmpty())
        // With 0 or 1 classes the title is replaced by fixed text, disabled, and drawn without the
        // arrow; with 2 or more it is enabled and shows a down arrow.
        when (instClassList.size) {
            0, 1 -> {
                tv_title_class_name.isEnabled = false
                tv_title_class_name.text = "阶段测试"
                tv_title_class_name.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            }
            else -> {
                tv_title_class_name.isEnabled = true
                val drawable = ContextCompat.getDrawable(this, R.drawable.ic_arrow_down)
                tv_title_class_name.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
            }
        }
    }

    /**
     * Rebinds both click listeners on every call so they capture the given entity; with null the
     * play tap does nothing.
     */
    fun updateVideoInfo(videoEntity: ResourceVideoEntity?) {
        JLog.e("updateVideoInfo", "${videoEntity?.coverUrl}")
        iv_cover.loadImage(videoEntity?.coverUrl)
        tv_lesson_title.text = videoEntity?.courseMaterialName
        iv_play_video.setOnClickListener {
            // Pauses the music player before the video opens.
            PlayManager.getInstance(this).pause()
            videoEntity?.let {
                val instClassId = it.instClassId
                // Videos from getCheckInData always carry the class id; one without it is ignored.
                if (instClassId != null) {
                    VideoTaskPlayActivity.start(this, instClassId, arrayListOf(it))
                }
            }
        }
        btn_play_list.setOnClickListener {
            if (mVideoList.isEmpty()) {
                return@setOnClickListener
            }
            // Passes the shown video's index, which is -1 when it is not in the list.
            val dialog = VideoListBottomSheetDialog.newInstance(mVideoList, "视频列表", mVideoList.indexOf(videoEntity))
            dialog.setOnItemClickListener(object : OnItemClickListener {
                override fun onItemClick(group: ViewGroup?, view: View?, position: Int) {
                    // Choosing a video calls updateVideoInfo, which rebinds both listeners to the
                    // new entity.
                    val videoEntity = mVideoList.getOrNull(position) ?: return
                    updateVideoInfo(videoEntity)
                    dialog.dismissAllowingStateLoss()
                }
            })
            dialog.show(supportFragmentManager, "playListDialog")
        }
    }

    private fun bindCheckInService() {
        if (!isBindService) {
            bindService(Intent(this, CheckInService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
            isBindService = true
        }
    }

    private fun unBindCheckInService() {
        if (isBindService) {
            // Clears the listener first so the service keeps no callback into this activity's
            // views after unbinding.
            checkInService?.progressListener = null
            unbindService(serviceConnection)
            isBindService = false
        }

    }

    /**
     * checkInResult is passed only from CheckInEvent and only affects the coin animation.
     */
    private fun getCheckInData(instClass: InstClass, monthTest: MonthTest?, checkInResult: CheckInResult? = null) {
        emptyView.showLoading()
        monthTest ?: return
        // io_main delivers results on the main thread; bindUntilEvent(DESTROY) ends the
        // subscription when the activity is destroyed, so no callback touches views afterwards.
        CheckInModel.getCheckInData(instClass, monthTest).compose(RxSchedulerHelper.io_main()).compose(bindUntilEvent(ActivityEvent.DESTROY)).subscribe(object : BaseSubscriber<ArrayList<CheckInEntity>>() {
            override fun onSuccess(t: ArrayList<CheckInEntity>?) {
                mUnCheckInVideoList.clear()
                val videoList = ArrayList<ResourceVideoEntity>()
                // Flattens every entity's cooperationVideoList, copying lesson, cover and course
                // fields plus the class id onto each video. Example: entities with 3 and 2 videos,
                // one completed, give 5 in mVideoList and 4 unfinished.
                t?.forEach {
                    it.cooperationVideoList?.forEach { video ->
                        video.courseLessonId = it.courseLessonId
                        video.coverUrl = it.courseCoverUrl
                        video.courseLessonName = it.courseLessonName
                        video.courseName = it.courseName
                        video.instClassId = instClass.id
                        videoList.add(video)
                        if (!video.isCompleted) {
                            mUnCheckInVideoList.add(video)
                        }
                    }
                }
                // Replaced only on success, so a failed load leaves the previous list for the
                // play-list button.
                this@CheckInActivity.mVideoList.clear()
                this@CheckInActivity.mVideoList.addAll(videoList)
                val firstVideo = videoList.getOrNull(0)
                updateVideoInfo(firstVideo)
                // The play-list button appears only with more than one video.
                btn_play_list.switchVisible(videoList.size > 1)
                val isUnCheckInList = mUnCheckInVideoList.isNotEmpty()
                check_in_button.isSelected = isUnCheckInList
                // The info layout shows only if the user has not read it and unfinished videos
                // remain; tapping check-in marks it read.
                layout_info.switchVisible(!UserManager.hasReadCheckInfo(this@CheckInActivity) && isUnCheckInList)
                // Passes the unfinished count first and the total second.
                check_in_button.setProgress(mUnCheckInVideoList.size, mVideoList.size)
                check_in_button.setOnClickListener {
                    // isUnCheckInList is captured at load time. One unfinished video opens
                    // recording directly; several open a chooser first.
                    if (isUnCheckInList) {
                        UserManager.markReadCheckInfo(this@CheckInActivity)
                        if (mUnCheckInVideoList.size > 1) {
                            val checkInDialog = VideoListBottomSheetDialog.newInstance(mUnCheckInVideoList, "打卡列表")
                            checkInDialog.setOnItemClickListener(object : OnItemClickListener {
                                override fun onItemClick(group: ViewGroup?, view: View?, position: Int) {
                                    val videoEntity = mUnCheckInVideoList.getOrNull(position) ?: return
                                    checkInDialog.dismissAllowingStateLoss()
                                    openRecordingActivity(videoEntity)
                                }
                            })
                            checkInDialog.show(supportFragmentManager, "checkInDialog")
                        } else {
                            openRecordingActivity(mUnCheckInVideoList[0])
                        }
                    } else {
                        ToastUtil.toast(this@CheckInActivity, "暂不支持修改")
                    }
                }

                if (videoList.isNotEmpty()) {
                    emptyView.showContent()
                    checkInResult?.let {
                        JLog.e("checkInResult", it.toString())
                        // Coins animate only when the result is completed and coins can be
                        // received, delayed by EmptyView.DELAY_TIME plus 100 milliseconds.
                        if (videoList.isNotEmpty() && checkInResult.isCompleted && checkInResult.canReceiveCoin) {
                            Handler().postDelayed(object : Runnable {
                                override fun run() {
                                    CoinAnim(this@CheckInActivity).showAnim(checkInResult.coinQuantity)
                                }
                            }, EmptyView.DELAY_TIME + 100)
                        }
                    }
                } else {
                    // An empty list shows the no-data view and skips any coin animation.
                    emptyView.showNoData("暂无打卡任务")
                }
            }

            override fun onFail(e: Throwable) {
                super.onFail(e)
                // The error view's retry goes to the OnRetryListener set in onCreate.
                emptyView.showError()
            }
        })
    }

    /**
     * EasyPermissions calls this again once request code 104 is granted, which is why it takes no
     * arguments and reads the videoEntity field.
     */
    @AfterPermissionGranted(104)
    private fun openRecordingActivity() {
        if (EasyPermissions.hasPermissions(this, *Constant.Permission.RECORD_PERMISSION)) {
            val videoUrl = videoEntity?.videoUrl
            // The cached file is named by the MD5 of the video URL. If it exists, recording starts
            // on it; otherwise a non-cancelable DownloadDialog gets the same video, test and
            // class.
            val downloadFile = File(getCheckInDownloadDir(this), MD5Utils.stringToMD5(videoUrl))
            JLog.e("downloadUrl", downloadFile.absolutePath)
            if (downloadFile.exists()) {
                RecordingActivity.start(this, downloadFile.absolutePath, videoEntity, monthTest, currentClass)
            } else {
                val downloadDialog = DownloadDialog.newInstance(videoEntity, monthTest, currentClass)
                downloadDialog.setCancelable(false)
                downloadDialog.show(supportFragmentManager, DownloadDialog.TAG)
            }
        } else {
            // The rationale text includes the app name.
            EasyPermissions.requestPermissions(this, getString(R.string.permissions_record, getString(R.string.app_name)), 104, *Constant.Permission.RECORD_PERMISSION)
        }
    }

    /**
     * Stores the entity before the permission check so later callbacks can find it; an empty URL
     * is rejected with a toast.
     */
    fun openRecordingActivity(videoEntity: ResourceVideoEntity) {
        this.videoEntity = videoEntity
        val videoUrl = videoEntity.videoUrl
        if (videoUrl.isNullOrEmpty()) {
            ToastUtil.toast(this, "视频地址为空")
            return
        }
        openRecordingActivity()
    }

    /**
     * On denial a non-cancelable dialog offers the app's settings page when a permission is
     * permanently denied, and otherwise asks for the permissions again.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        AlertDialog.Builder(this).setTitle(getString(R.string.remind)).setCancelable(false).setMessage(getString(R.string.request_permissions_fail)).setPositiveButton(getString(R.string.Permissions_prompt)) { _, _ ->
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                IntentUtil.openAppDetail(this, 400)
            } else {
                openRecordingActivity()
            }
        }.setNegativeButton(getString(R.string.cancel)) { _, _ ->

        }.show()
    }

    @Subscribe
    fun onReceivedEvent(checkInEvent: CheckInEvent) {
        // Reloads the current class with the event's result so the coin animation can run.
        currentClass?.let {
            getCheckInData(it, monthTest, checkInEvent.checkInResult)
        }
    }

    @Subscribe
    fun onReceivedEvent(dismissCheckInfoLayout: DismissCheckInfoLayout) {
        layout_info.switchVisible(false)
    }

    @Subscribe
    fun onReceivedEvent(dismissTopMessageEvent: DismissTopMessageEvent) {
        TopMessageManager.hideMessage(this)
    }

    companion object {

        /**
         * Starts without classes, so the screen shows the fixed title and loads no videos.
         */
        fun start(context: Context, monthTest: MonthTest?) {
            start(context, monthTest, null, null)
        }

        fun start(context: Context, monthTest: MonthTest?, instClassId: Int?, classList: ArrayList<InstClass>?) {
            val intent = Intent(context, CheckInActivity::class.java)
            // These extra keys must match the ones onCreate reads.
            intent.putParcelableArrayListExtra("class_list", classList)
            intent.putExtra("monthTest", monthTest)
            intent.putExtra("classId", instClassId)
            context.startActivity(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the binding requested in onCreate.
        unBindCheckInService()
    }
}
