/*
 * Hosts a two-page study screen: page 0 plays the class recording (AudioPlayFrag) and page 1 plays
 * the original animation (VideoPlayFrag), inside a ViewPager2 driven by a segment tab bar. The
 * video page stays locked until mAudioTaskFinished is set, either by the onAudioTaskFinished
 * callback or by the server task summary. The gift button then claims the day's coins once
 * mTodayTaskFinished is true. onCreate reads the intent extras, creates or restores the fragments,
 * wires the views, and only then requests the task summary, which overwrites the default flag
 * values. Voice prompts pause any playing music and resume it afterwards.
 */
package com.telrilio.parent.module.media

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.flyco.tablayout.listener.OnTabSelectListener
import com.telrilio.parent.R
import com.telrilio.parent.event.TaskSummaryUpdateEvent
import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.module.common.CoinAnim
import com.telrilio.parent.module.common.Repository
import com.telrilio.parent.module.study.StudyStatus
import com.telrilio.parent.module.study.bean.TaskSummary
import com.telrilio.parent.module.study.model.StudyModel
import com.telrilio.parent.music.PlayManager
import com.telrilio.parent.player.WarnTone
import com.telrilio.parent.utils.OnPromptListener
import com.telrilio.parent.utils.PromptWithVoiceUtil
import com.melmemex.app.BaseActivity
import com.melmemex.http.transformer.RxSchedulerHelper
import com.melmemex.statusbar.StatusBarCompat
import com.melmemex.widget.ProgressDialog
import com.trello.rxlifecycle2.android.ActivityEvent

import kotlinx.android.synthetic.main.activity_media_play.*

import org.greenrobot.eventbus.EventBus

class MediaStudyActivity : BaseActivity(),
    OnFragmentInteractionListener {

    /**
     * The 0 fallback is used only when the "classId" extra is absent.
     */
    var mClassId = 0
    val mTitles = arrayOf("课堂录音", "原版动画")
    val mFrags = mutableListOf<Fragment>()
    var mAudioFrag: AudioPlayFrag? = null
    var mVideoFrag: VideoPlayFrag? = null
    /**
     * Treated as seconds: the prompt divides it by 60 with integer division, so 60 shows 1 minute
     * and 90 also shows 1.
     */
    var mAudioTaskTargetDuration = 60
    var mAudioTaskFinished = false
    var mInstClassLessonId: Int = -1 //课时号
    var mTodayTaskFinished = false//作业状态是否完成
    var mTodayTaskReceived = false//奖励是否领取完毕
    /**
     * Falls back to 20 coins until getTaskSummary replaces it with the server value.
     */
    var coinQuantity: Int = 20//学币数量

    /**
     * 音频任务完成回调
     */
    override fun onAudioTaskFinished() {
        mAudioTaskFinished = true
        // Swiping between pages is allowed only from this point on.
        viewPager.isUserInputEnabled = mAudioTaskFinished
        //发送任务完成事件给课单
        EventBus.getDefault().post(
            TaskSummaryUpdateEvent(
                mInstClassLessonId
            )
        )
    }

    /**
     * 视频任务完成回调
     */
    override fun onVideoTaskFinished() {
        mTodayTaskFinished = true
        // Shakes the gift only while the reward is still unclaimed.
        if (!mTodayTaskReceived) iv_gift.startShake()

        //发送任务完成事件给课单
        EventBus.getDefault().post(
            TaskSummaryUpdateEvent()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mClassId = intent.getIntExtra("classId", 0)
        // Keeps -1 if the extra is missing; start() always puts it, with a default of 0.
        mInstClassLessonId = intent.getIntExtra("classLessonId", mInstClassLessonId)
        // Required extra: the taskType!! below throws if it was not supplied.
        val taskType = intent.getStringExtra("taskType")
        setContentView(R.layout.activity_media_play)
        // On recreation the FragmentManager's existing instances are reused. A fragment that was
        // not added when state was saved comes back as null and is then left out of mFrags.
        if (savedInstanceState != null) {
            mAudioFrag =
                supportFragmentManager.getFragment(savedInstanceState, FRAGMENT_AUDIO_KEY) as AudioPlayFrag?
            mVideoFrag =
                supportFragmentManager.getFragment(savedInstanceState, FRAGMENT_VIDEO_KEY)as VideoPlayFrag?
        }else{
            initFrag(mClassId, taskType!!)
        }
        initView(taskType!!)
        getTaskSummary()
    }

    override fun initStateBar() {
        StatusBarCompat.setStatusBarDarkMode(this, false)
        StatusBarCompat.setStatusBarColor(this, 0)
    }

    fun initFrag(classId: Int, type: String) {
        mAudioFrag = AudioPlayFrag.newInstance(
            classId,
            StudyStatus.STUDY,
            type == "听"
        )
        mVideoFrag =
            VideoPlayFrag.newInstance(classId, StudyStatus.STUDY)
    }


    fun initView(type: String) {
        iv_back.setOnClickListener {
            onBackPressed()
        }
        segment.setTabData(mTitles)
        // The order added here fixes the page indexes: audio is 0 and video is 1. The tab
        // positions and setCurrentItem(1) rely on this.
        mAudioFrag?.let { mFrags.add(it) }
        mVideoFrag?.let { mFrags.add(it) }
        // Locked until the audio task is reported finished.
        viewPager.isUserInputEnabled = false

        viewPager.adapter = object :
            FragmentStateAdapter(this) {

            override fun getItemCount(): Int {
                return mFrags.size
            }

            override fun createFragment(position: Int): Fragment {
                return mFrags[position]
            }
        }

        segment.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                Log.d("MediaStudy", "onTabSelect=$position")
                // Before the audio task is done, every tab tap prompts the user and snaps the
                // highlight back to tab 0 without changing the page.
                if (mAudioTaskFinished) {
                    viewPager.currentItem = position
                } else {
                    showPrompt(
                        "听满${mAudioTaskTargetDuration / 60}分钟课堂录音，才可以看原版动画哦~",
                        WarnTone.TODAY_TASK_NOT_FINISHED_LISTEN
                    )
                    segment.currentTab = 0
                }
            }

            override fun onTabReselect(position: Int) {

            }
        })

        viewPager.registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                Log.d("MediaStudy", "onPageSelected=$position")
                // Keeps the tab highlight in step with swipes and programmatic page changes.
                segment.currentTab = position
            }
        })

        if (type == "看") {
            // This is a programmatic change, which isUserInputEnabled does not block.
            viewPager.setCurrentItem(1)
        }

        //领取奖励点击监听器
        iv_gift.setOnClickListener {
            // The checks run in this order, so an already-claimed reward wins over a finished
            // task.
            if (mTodayTaskReceived) {
                showPrompt("今天已经领过了，明天再来吧~", WarnTone.TODAY_TASK_COIN_RECEIVED)
            } else if (mTodayTaskFinished) {
                submitTodayTaskFinish(mClassId)
            } else {
                showPrompt("完成任务才可以领取金币哦~", WarnTone.TODAY_TASK_NOT_FINISHED)
            }
        }
    }

    private fun handleMusicInterrupt() {
        if (PlayManager.getInstance(this).isPlaying) {
            // Records that the prompt paused the music, so handleMusicResume restarts only
            // playback it stopped itself.
            mInterrupt = true
            PlayManager.getInstance(this).pause()
        }
    }

    var mInterrupt = false

    private fun handleMusicResume() {
        if (mInterrupt) {
            mInterrupt = false
            PlayManager.getInstance(this).resume()
        }
    }

    fun showPrompt(prompt: String, assertName: String) {
        // The voice callbacks bracket the prompt: music pauses on begin and resumes on end.
        PromptWithVoiceUtil.Builder(this)
            .prompt(prompt)
            .voiceAssertName(assertName)
            .voicePlayListener(object : OnPromptListener {
                override fun onBegin() {
                    handleMusicInterrupt()
                }

                override fun onEnd() {
                    handleMusicResume()
                }

            })
            .build()
            .show()
    }

    /**
     * 请求每日任务
     */
    fun getTaskSummary() {
        // Runs on the IO scheduler, delivers on the main thread, and is disposed when the activity
        // is destroyed.
        Repository.studyApi.getTaskSummary(mClassId)
            .compose(RxSchedulerHelper.io_main())
            .compose(bindUntilEvent(ActivityEvent.DESTROY))
            .subscribe(object : BaseSubscriber<TaskSummary>() {
                override fun onSuccess(t: TaskSummary?) {
                    t?.let {
                        mAudioTaskFinished = it.listenCompletedFlag
                        mAudioTaskTargetDuration = it.goalListenDuration
                        // The server value can both unlock and lock swiping.
                        viewPager.isUserInputEnabled = mAudioTaskFinished
                        mTodayTaskFinished = it.completedFlag
                        mTodayTaskReceived = it.receivedFlag
                        coinQuantity = it.coinQuantity
                        if (mTodayTaskFinished && !mTodayTaskReceived) {
                            iv_gift.startShake()
                        }
                        // Passes the summary on so the audio page can apply the listening state.
                        mAudioFrag?.onTaskSummary(it)
                    }
                }

                override fun onFail(throwable: Throwable) {
                    super.onFail(throwable)
                    // Without a summary the screen cannot decide the locks, so it closes.
                    finish()
                }
            })
    }

    /**
     * 提交任务完成
     */
    fun submitTodayTaskFinish(classId: Int) {
        StudyModel.submitTodayTaskFinish(classId)
            .subscribe(object : BaseSubscriber<Any>(ProgressDialog(this)) {
                override fun onSuccess(t: Any?) {
                    // Set first so that a later tap on the gift shows the "already received"
                    // prompt.
                    mTodayTaskReceived = true
                    EventBus.getDefault().post(
                        TaskSummaryUpdateEvent(
                            afterReceivedCoin = true
                        )
                    )
                    //领取奖励金币动画
                    val coinAnim = CoinAnim(this@MediaStudyActivity)
                    // Shows the coin amount from the latest summary, or 20 if the summary never
                    // arrived.
                    coinAnim.showAnim(coinQuantity)

                    //停止动画
                    iv_gift.stopShake()
                }
            })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Stops shared playback after the back navigation so music does not continue past this
        // screen.
        PlayManager.getInstance(this).stop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // putFragment requires a fragment attached to this manager, so fragments that are not yet
        // added are skipped.
        if(mAudioFrag!=null && mAudioFrag!!.isAdded){
            supportFragmentManager.putFragment(outState, FRAGMENT_AUDIO_KEY, mAudioFrag!!)
        }
        if(mVideoFrag!=null && mVideoFrag!!.isAdded){
            supportFragmentManager.putFragment(outState, FRAGMENT_VIDEO_KEY, mVideoFrag!!)
        }
        super.onSaveInstanceState(outState)
    }



    /**
     * These keys must match the ones read back in onCreate.
     */
    val FRAGMENT_AUDIO_KEY = "fragment_key_audio"
    val FRAGMENT_VIDEO_KEY = "fragment_key_video"

    companion object {
        /**
         * instClassLessonId defaults to 0 here, so callers that omit it pass 0 rather than -1.
         */
        fun start(context: Context, classId: Int, taskType: String,instClassLessonId: Int = 0) {
            val intent = Intent(context, MediaStudyActivity::class.java)
            intent.putExtra("classId", classId)
            intent.putExtra("taskType", taskType)
            intent.putExtra("classLessonId", instClassLessonId)
            context.startActivity(intent)
        }
    }


    /**
     * 判断是否处于忽略电池优化
     */
    fun isIgnoringBatteryOptimizations(): Boolean {
        var isIgnoring = false
        // Below Android M there is no such setting, so the method returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(packageName)
        }
        return isIgnoring
    }

    /**
     * 申请回调结果码
     */
    val REQUEST_IGNORE_BATTERY_CODE = 1001

    /**
     * 申请加入电池优化白名单
     */
    fun gotoSettingIgnoringBatteryOptimizations() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val intent = Intent()
                intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                intent.data = Uri.parse("package:" + this.packageName)
                // The outcome comes back through onActivityResult with
                // REQUEST_IGNORE_BATTERY_CODE.
                startActivityForResult(intent, REQUEST_IGNORE_BATTERY_CODE)
            } catch (e: Exception) {
                // Failure to open the settings screen is only logged; no fallback is tried.
                e.printStackTrace()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for REQUEST_IGNORE_BATTERY_CODE are handled. Success just logs, and a
        // cancel shows a toast asking the user to enable it.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_IGNORE_BATTERY_CODE) {
                Log.d("MediaStudy", "开启省电模式成功")
            }
        } else if (resultCode == RESULT_CANCELED && requestCode == REQUEST_IGNORE_BATTERY_CODE) {
            Log.d("MediaStudy", "请用户开启忽略电池优化")
            Toast.makeText(this, "请用户开启忽略电池优化~", Toast.LENGTH_LONG).show()
        }
    }

}
