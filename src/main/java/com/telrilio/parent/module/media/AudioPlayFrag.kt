/*
 * Plays a course's lesson audio through the shared PlayManager and counts how many seconds the
 * user listens. When the view is created the fragment registers for PlayManager callbacks, then
 * fetches study or review content, and setupData turns it into a playlist and loads the saved
 * entry or the first one. PlayManager callbacks then drive the screen: onPlayStateChanged syncs
 * the cover, play button, rotation and the classroom-record player, while onProgress counts each
 * new second, starts classroom records at their timeline second and reports when the daily goal is
 * passed. Unsent seconds collect in mDurationPeriod and are uploaded by submitStudyTime, from a
 * one-minute alarm loop and when the view is destroyed. The playback position is saved in
 * onSaveInstanceState and onDestroy so a later instance can resume.
 */
package com.telrilio.parent.module.media

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import com.blankj.utilcode.util.TimeUtils
import com.bumptech.glide.Glide
import com.telrilio.english.music.SimplePlayerCallBack
import com.telrilio.parent.R
import com.telrilio.parent.common.AppStorageHelper
import com.telrilio.parent.common.MyApp
import com.telrilio.parent.event.StudyTimeUpdateEvent
import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.module.common.Repository
import com.telrilio.parent.module.media.bean.MediaStudyEntity
import com.telrilio.parent.module.media.bean.ResourceAudioEntity
import com.telrilio.parent.module.question.Downloader
import com.telrilio.parent.module.study.LessonType
import com.telrilio.parent.module.study.StudyStatus
import com.telrilio.parent.module.study.bean.TaskSummary
import com.telrilio.parent.module.study.model.StudyModel
import com.telrilio.parent.music.NotificationPlayerController
import com.telrilio.parent.music.PlayManager
import com.telrilio.parent.music.Song
import com.telrilio.parent.player.Media
import com.telrilio.parent.player.OnCompletionListener
import com.telrilio.parent.player.SimplePlayer
import com.telrilio.parent.utils.TimeUtil
import com.telrilio.parent.widget.AlbumRotateAnimation
import com.telrilio.parent.widget.GlideCircleTransformWithBorder
import com.telrilio.parent.widget.TextThumbSeekbar
import com.melmemex.OnItemClickListener
import com.melmemex.app.BaseFragment
import com.melmemex.http.transformer.RxSchedulerHelper
import com.melmemex.utils.ToastUtil
import com.melmemex.widget.SpecialTextView
import com.trello.rxlifecycle2.android.FragmentEvent

import io.reactivex.disposables.Disposable

import java.io.File
import java.text.SimpleDateFormat
import java.util.TimeZone

import org.greenrobot.eventbus.EventBus

/**
 * Argument keys shared by newInstance and onCreate; the key named ARG_CURRENT_MEDIA carries a
 * StudyStatus, not a media item.
 */
private const val ARG_CLASS_ID = "classId"
private const val ARG_CURRENT_MEDIA = "studyStatus"
private const val AUDIO_AUTO = "audioAuto"
private const val LESSON_TYPE = "lessonType"
private const val LESSON_COURSE_LESSON_ID = "lessonId"

/**
 * Acts as both the play-state and the progress callback of PlayManager, so playback events from
 * any source, not only this screen, update it.
 */
class AudioPlayFrag : BaseFragment(),SimplePlayerCallBack,PlayManager.ProgressCallback{
    private var mClassId = 0
    /**
     * Chooses the fetch in getMediaInfo and whether the statistics row is shown.
     */
    var mStudyStatus = StudyStatus.NOT_STARTED
    /**
     * When true setupData starts playback at once; when false it only prepares the chosen entry.
     */
    var mAutoPlay = true
    var mLessonType: LessonType? = null
    private var mCourseLessonId: Int = 0

    /**
     * Host activity, set in onAttach and cleared in onDetach; it is told once when the listening
     * goal is passed.
     */
    private var mListener: OnFragmentInteractionListener? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mClassId = it.getInt(ARG_CLASS_ID)
            // The cast is non-null, so the bundle must hold a StudyStatus, as newInstance always
            // puts one.
            mStudyStatus = it.getSerializable(ARG_CURRENT_MEDIA) as StudyStatus
            mAutoPlay = it.getBoolean(AUDIO_AUTO)
            // May be null; the review request then falls back to LessonType.FORMAL.
            mLessonType = it.getSerializable(LESSON_TYPE) as LessonType?
            mCourseLessonId = it.getInt(LESSON_COURSE_LESSON_ID)
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the listener, otherwise attaching fails with a RuntimeException.
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fetch started here delivers its result later on the main thread, so the views wired
        // by initView are ready before setupData uses them.
        initData()
        initView()
        // Arms the first one-minute upload alarm; AlarmReceiver re-arms it each time it fires.
        startAlarm()
    }

    private fun initView() {
        // The statistics row with today's listening time appears only in STUDY mode.
        if (mStudyStatus == StudyStatus.STUDY) {
            val layoutStatistics = requireView().findViewById<LinearLayout>(R.id.layout_statistics)
            layoutStatistics.visibility = View.VISIBLE
        }
        mRotateAnimation = AlbumRotateAnimation(requireView().findViewById(R.id.iv_cover))
        requireView().findViewById<TextThumbSeekbar>(R.id.seekbar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            // Rewrites the thumb label on every change, from the user or from onProgress; for
            // example progress 65000 of max 200000 shows "01:05/03:20".
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                requireView().findViewById<TextThumbSeekbar>(R.id.seekbar).setProgress(
                    progress,
                    parseMillisecondsToString(progress.toLong(), seekBar.max.toLong())
                )
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // While true, onProgress ignores player ticks so the thumb does not jump back
                // under the user's finger.
                isSeeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                isSeeking = false
                // The seek is sent only on release, not on every drag step.
                PlayManager.getInstance(getContext()).seekTo(seekBar.progress)
            }
        })

        requireView().findViewById<ImageView>(R.id.iv_play).setOnClickListener {
            // With nothing chosen yet the first entry is loaded; otherwise dispatch is called
            // without a song, leaving the action to PlayManager.
            if (mAudioLists?.isNotEmpty() == true) {
                if (mCurAudioEntity == null) {
                    dispatchPlayer(0)
                } else {
                    PlayManager.getInstance(getContext()).dispatch()
                }
            }
        }

        requireView().findViewById<ImageView>(R.id.iv_playlist).setOnClickListener {
            // The dialog is built once, from the list at the first tap, and reused; its click
            // listener is set again on each open.
            if (null == mAudioListBottomSheetDialog) {
                mAudioListBottomSheetDialog = AudioListBottomSheetDialog.newInstance(mAudioLists)
            }
            mAudioListBottomSheetDialog?.show(childFragmentManager, AudioListBottomSheetDialog.TAG)

            mAudioListBottomSheetDialog?.onItemClickListener = object : OnItemClickListener {
                override fun onItemClick(group: ViewGroup, view: View, position: Int) {
                    // dispatchPlayer ignores a tap on the entry that is already current.
                    dispatchPlayer(position)
                }
            }
        }
    }


    private fun initData() {
        // Both registrations are undone in onDestroyView.
        PlayManager.getInstance(getContext()).registerCallback(this)
        PlayManager.getInstance(getContext()).registerProgressCallback(this)
        PlayManager.getInstance(getContext())
            .setNotificationAgent(NotificationPlayerController())
        getMediaInfo()
    }

    /**
     * Takes the server's daily summary; durations are in seconds, so 90 becomes 90000 ms for the
     * time label, and the goal and completed flag feed the check in onProgress.
     */
    fun onTaskSummary(summary: TaskSummary) {
        mDurationToday = summary.listenDuration
        view?.findViewById<SpecialTextView>(R.id.tv_usertime)?.run {
            text = TimeUtil.milliSecondToTime(mDurationToday * 1000L)
        }
        mTargetAudioTaskTime = summary.goalListenDuration
        mListemCompleted = summary.listenCompletedFlag
    }
    var mCurAudioEntity: ResourceAudioEntity? = null
    var mLastPosition = 0
    var mAudioListBottomSheetDialog: AudioListBottomSheetDialog? = null

    /**
     * STUDY fetches a list by class; REVIEW fetches a single entry by lesson, type and class; any
     * other status fetches nothing. Results arriving after DESTROY are dropped.
     */
    fun getMediaInfo() {
        if (mStudyStatus==StudyStatus.STUDY){
            Repository.studyApi.getStudyContent(mClassId)
                .compose(RxSchedulerHelper.`io_main`())
                .compose(bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe(object : BaseSubscriber<List<MediaStudyEntity>>() {
                    override fun onSuccess(t: List<MediaStudyEntity>?) {
                        setupData(t)
                    }
                })
        }else if (mStudyStatus==StudyStatus.REVIEW){
            Repository.studyApi.getReviewContent(mCourseLessonId,(mLessonType?.value?: LessonType.FORMAL.value),mClassId)
                .compose(RxSchedulerHelper.`io_main`())
                .compose(bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe(object : BaseSubscriber<MediaStudyEntity>() {
                    override fun onSuccess(t: MediaStudyEntity?) {
                        // A single result is wrapped in a one-item list; a null result reaches
                        // setupData as null and ends in the empty-data toast.
                        setupData(t?.run { listOf(this) })
                    }
                })
        }
    }

    /**
     * Holds the same objects as mAudioLists in the same order, since each ResourceAudioEntity is
     * also used as a Song.
     */
    var mSongLists:MutableList<Song> = mutableListOf()

    var mAudioLists: MutableList<ResourceAudioEntity> = mutableListOf()

    fun setupData(mediaStudyEntities: List<MediaStudyEntity>?) {
        // Entries replace those of an earlier view of this fragment. Course fields are copied onto
        // each audio entity because playback and the view read them from mCurAudioEntity.
        mAudioLists.clear()
        mSongLists.clear()
        mediaStudyEntities?.forEach { entity ->
            entity.coursewareAudio.courseName = entity.courseName
            entity.coursewareAudio.coverUrl = entity.courseCoverUrl
            entity.coursewareAudio.courseLessonName = entity.courseLessonName
            entity.coursewareAudio.courseLessonId = entity.courseLessonId
            entity.coursewareAudio.formalLessonType = entity.formalLessonType
            entity.coursewareAudio.instClassLessonAudioList = entity.instClassLessonAudioList
            mAudioLists.add(entity.coursewareAudio)
            mSongLists.add(entity.coursewareAudio)
            // Classroom records are downloaded into the record folder where insertRecordVoice
            // looks for local copies first.
            entity.instClassLessonAudioList?.run {
                Downloader.get()?.startRecordDown(this, AppStorageHelper.getClassRecordVoiceFile())
            }
        }

        if (mAudioLists.isNotEmpty()) {
            // The playlist is handed to PlayManager before a song is picked, so dispatch and
            // prepare can find it in that list.
            PlayManager.getInstance(getContext()).setDatas(mSongLists,this)
            // If the saved media id matches an entry, that entry resumes at its saved position;
            // otherwise the first entry starts from zero.
            val instAudioPos = getAudioPosition(getContext())
            mCurAudioEntity = mAudioLists.firstOrNull {
                it.songId == instAudioPos?.mediaId
            }
            if (mCurAudioEntity == null) {
                mCurAudioEntity = mAudioLists[0]
            } else {
                mLastPosition=instAudioPos?.position?:0
            }
            if (mAutoPlay) {
                PlayManager.getInstance(getContext()).dispatch(mCurAudioEntity as Song, PlayManager.ACTION_START)
            }else {
                PlayManager.getInstance(getContext()).prepare(mCurAudioEntity as Song)
            }
            updatePlayingView()
        } else {
            ToastUtil.toast(getContext(), "暂无数据")
        }
    }

    fun dispatchPlayer(index: Int) {
        // An index outside mAudioLists throws; choosing the current song does nothing, so it is
        // not restarted.
        if (!mCurAudioEntity?.songId.equals(mAudioLists[index].songId)) {
            mCurAudioEntity = mAudioLists[index]
            updatePlayingView()
            PlayManager.getInstance(getContext()).dispatch(mCurAudioEntity as Song, PlayManager.ACTION_LOAD)
        }
    }

    fun updatePlayingView() {
        // The cover is cropped to a circle with a 3-unit semi-transparent white border, with a
        // placeholder on load failure.
        Glide.with(getContext())
            .load(mCurAudioEntity?.coverUrl)
            .circleCrop()
            .error(R.drawable.ic_placeholder_common)
            .transform(
                GlideCircleTransformWithBorder(
                    getContext(),
                    3,
                    Color.parseColor("#A0FFFFFF")
                )
            )
            .into(requireView().findViewById<ImageView>(R.id.iv_cover))
        requireView().findViewById<TextView>(R.id.tv_level).text = mCurAudioEntity?.courseName
        requireView().findViewById<TextView>(R.id.tv_level)
            .setBackgroundResource(R.drawable.bg_media_title)
        requireView().findViewById<TextView>(R.id.tv_title).text = mCurAudioEntity?.name
    }


    override fun onPlayStateChanged(state: Int, song: Song?) {
        // The next song, a media key or the notification may have moved playback to another entry.
        if (song != null && song.songId != mCurAudioEntity?.songId) {
            mCurAudioEntity = mAudioLists.firstOrNull { it.songId == song.songId } ?: mCurAudioEntity
            updatePlayingView()
        }
        val ivPlay = requireView().findViewById<ImageView>(R.id.iv_play)
        // The play button's selected state mirrors whether PlayManager is playing.
        ivPlay.setSelected(PlayManager.getInstance(getContext()).isPlaying)

        if (PlayManager.getInstance(getContext()).isPlaying) {
            mRotateAnimation?.start()
        } else {
            mRotateAnimation?.pause()
        }
        when (state) {
            PlayManager.STATE_ERROR -> {
                // Errors and releases reset the seekbar to zero.
                requireView().findViewById<TextThumbSeekbar>(R.id.seekbar).setProgress(0)
            }
            PlayManager.STATE_STARTED -> {
                // The saved position is applied once, on the first STARTED callback, then cleared
                // so later callbacks do not seek back.
                if (mLastPosition>0){
                    PlayManager.getInstance(getContext()).seekTo(mLastPosition)
                    mLastPosition=0
                }
                // STARTED and PAUSED resume or pause a classroom record in step with the main audio.
                if (SimplePlayer.getInstance(MyApp.getInstance()).isPause){
                    SimplePlayer.getInstance(MyApp.getInstance()).play()
                }
            }
            PlayManager.STATE_PAUSED->{
                if (SimplePlayer.getInstance(MyApp.getInstance()).isPlaying){
                    SimplePlayer.getInstance(MyApp.getInstance()).pause()
                }
            }
            PlayManager.STATE_RELEASED->{
                requireView().findViewById<TextThumbSeekbar>(R.id.seekbar).setProgress(0)
            }
        }
    }


    /**
     * Counters are in seconds. mDurationToday is today's total shown on screen, mDurationPeriod is
     * the part not yet uploaded, and mLastSecond is the last whole second counted.
     */
    var isSeeking = false
    var mLastSecond = 0
    var mDurationToday = 0
    var mDurationPeriod = 0
    var mTargetAudioTaskTime = 0
    var mListemCompleted = false
    /**
     * Player ticks can come several times per second, so work runs only when the whole second
     * changes: ticks at 4999 and 5000 ms give 4 then 5 and add one second. A seek from 10 s to 40
     * s also adds just one, since changes are counted, not distance.
     */
    override fun onProgress(progress: Int, duration: Int) {
        if (isSeeking) return
        val second = progress / 1000
        if (mLastSecond != second){
            mLastSecond = second
            insertRecordVoice(second)
            mDurationToday++
            ++mDurationPeriod
            Log.d("WQF2","mDurationToday=$mDurationToday mDurationPeriod=$mDurationPeriod")
            // The goal fires once, one second past target plus one: a target of 600 fires at 602.
            // The forced upload skips the 10-second minimum and the in-flight check.
            if (!mListemCompleted && mDurationToday>mTargetAudioTaskTime+1){
                submitStudyTime(force = true)
                mListemCompleted = true
                mListener?.onAudioTaskFinished()
            }
            requireView().findViewById<SpecialTextView>(R.id.tv_usertime).run {
               text = TimeUtil.milliSecondToTime(mDurationToday*1000L)
            }
            // The max follows the duration reported for the current song, so switching songs
            // rescales the bar.
            if (requireView().findViewById<TextThumbSeekbar>(R.id.seekbar).max!=duration){
                requireView().findViewById<TextThumbSeekbar>(R.id.seekbar).max = duration
            }
            requireView().findViewById<TextThumbSeekbar>(R.id.seekbar).setProgress(
                progress,
                parseMillisecondsToString(progress.toLong(), duration.toLong())
            )
        }
    }

    /**
     * Formats position and total as one label, with hours only when the total exceeds one hour:
     * 4000000 ms gives "01:06:40". GMT keeps milliseconds mapped to clock time with no zone
     * offset.
     */
    fun parseMillisecondsToString(durationMillisecond: Long, totalMillisecond: Long): String {
        val format =
            SimpleDateFormat(if (totalMillisecond > 3600 * 1000) "HH:mm:ss" else "mm:ss")
        format.timeZone = TimeZone.getTimeZone("GMT+00:00")
        return TimeUtils.millis2String(durationMillisecond, format) + "/" + TimeUtils.millis2String(
            totalMillisecond,
            format
        )
    }

    /**
     * While a record is playing, further timeline seconds start no other record until its
     * completion listener clears the flag.
     */
    var mExtroRecordPlaying = false
    var mExtroRecordUrl:String? = null
    /**
     * Asks the current entry for a record tied to this second; the local file name is the text
     * after the last slash of the URL, so a URL ending in /r1.mp3 maps to r1.mp3 in the record
     * folder, played from disk if present, else from the network.
     */
    fun insertRecordVoice(timeline: Int) {
        if (mExtroRecordPlaying) return
        mExtroRecordUrl = mCurAudioEntity?.checkAnyRecord(timeline)
        if (mExtroRecordUrl.isNullOrEmpty())return
        mExtroRecordPlaying = true
        val lastFile =
            File(AppStorageHelper.getClassRecordVoiceFile().absolutePath, mExtroRecordUrl!!.substring(mExtroRecordUrl!!.lastIndexOf("/")+1))
        if (lastFile.exists()) {
            SimplePlayer.getInstance(MyApp.getInstance())
                .setDataSource(Media.fromFile(lastFile))
        }else{
            SimplePlayer.getInstance(MyApp.getInstance())
                .setDataSource(Media.fromNet(mExtroRecordUrl))
        }
        SimplePlayer.getInstance(MyApp.getInstance()).setOnCompletionListener(object : OnCompletionListener {
            override fun onComplete() {
                mExtroRecordPlaying = false
            }
        })
        SimplePlayer.getInstance(MyApp.getInstance())?.prepareDataSource(true)
    }

    override fun onPlayListPrepared(songs: List<Song>?) {
    }

    override fun onShutdown() {
    }

    override fun getLayoutId(): Int {
        return R.layout.frag_audio_play
    }

    private var mRotateAnimation:AlbumRotateAnimation?=null
    /**
     * The playlist dialog is dismissed when the fragment stops so it is not left over a hidden
     * screen.
     */
    override fun onStop() {
        super.onStop()
        mAudioListBottomSheetDialog?.dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mRotateAnimation?.release()
        // Callbacks are removed before the record player is released and the final upload is
        // forced, so even under 10 pending seconds are sent.
        PlayManager.getInstance(getContext()).unregisterCallback(this)
        PlayManager.getInstance(getContext()).unregisterProgressCallback(this)
        SimplePlayer.getInstance(MyApp.getInstance()).release()
        submitStudyTime(force = true)
    }

    /**
     * True from the start of an upload until it succeeds or fails; only non-forced calls check it.
     */
    var mStudyTimeUploading = false
    /**
     * Non-forced calls are skipped while an upload is in flight or with fewer than 10 seconds.
     * With 25 pending, 25 are sent and the pending count drops to 0; a failure adds the 25 back
     * for a later upload.
     */
    fun submitStudyTime(timesSecond:Int=mDurationPeriod,force:Boolean=false) {
        if (!force&& (mStudyTimeUploading||timesSecond<10))return

        mStudyTimeUploading = true
        // The seconds sent leave the pending count now, so a call made while this one is in flight
        // sends only what accrued since; they come back if the upload fails.
        mDurationPeriod-=timesSecond
        Log.d("WQF2","submitStudyTime timesSecond=$timesSecond")
        StudyModel.submitStudyTime(mClassId, mCurAudioEntity?.courseLessonId?:0,(mCurAudioEntity?.formalLessonType?:LessonType.FORMAL.value),null,timesSecond)
            .retryWhen(RetryWithDelay(3, 3000))
            .subscribe(object : BaseSubscriber<Any>(){
                override fun onSubscribe(d: Disposable) {
                    Log.d("WQF2","onSubscribe")
                }
                override fun onSuccess(t: Any?) {
                    Log.d("WQF2","t=${t} mDurationPeriod=${mDurationPeriod}")
                    mStudyTimeUploading = false
                    // Tells other subscribers that the server's study time has changed.
                    EventBus.getDefault().post(StudyTimeUpdateEvent())
                }

                override fun onFail(t: Throwable?) {
                    super.onFail(t)
                    Log.d("WQF2","课堂录音submitStudyTime失败 ${t?.message}")
                    mDurationPeriod+=timesSecond
                    mStudyTimeUploading = false
                }
            })
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // The alarm and its receiver are removed first so no upload fires after destruction; an
        // empty id is saved when no entry was chosen.
        cancelAlarm()
        saveAudioPosition(getContext(),mCurAudioEntity?.songId?:"",PlayManager.getInstance(getContext()).position)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveAudioPosition(getContext(),mCurAudioEntity?.songId?:"",PlayManager.getInstance(getContext()).position)
    }

    /**
     * Created lazily by startAlarm and reused for each re-arm; cancelAlarm cancels the pending
     * intent.
     */
    var mAlarmManager: AlarmManager? = null
    var mPendingIntent: PendingIntent? = null
    /**
     * Request code and broadcast action of the upload alarm; the receiver accepts only this
     * action.
     */
    val REQUEST_CODE_SUBMIT:Int=100
    val ALARM_ACTION_CODE="alarm_action_code"

    //注册广播的过滤器
    var mAlarmReceiver:AlarmReceiver?=null
    var mIntentFilter:IntentFilter?=null

    /**
     * Inner class so it can read the pending seconds and call submitStudyTime on this fragment.
     */
    inner class AlarmReceiver:BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            if(intent?.action.equals(ALARM_ACTION_CODE)){
                Log.d("WQF2","AlarmReceiver")
                // A non-forced upload, so it is skipped under 10 seconds or while one is in
                // flight; the seconds stay pending for the next minute.
                submitStudyTime(mDurationPeriod)
                // The exact alarm fires once, so each firing schedules the next.
                startAlarm()
            }
        }
    }

    /**
     * Registers the receiver only once and builds the alarm manager and pending intent only once,
     * then schedules a wake-up broadcast 60 seconds of elapsed time ahead. Reusing the same
     * pending intent replaces any alarm still waiting.
     */
    private fun startAlarm() {
        if (null==mAlarmReceiver){
            mAlarmReceiver= AlarmReceiver()
            mIntentFilter= IntentFilter()
            mIntentFilter?.addAction(ALARM_ACTION_CODE)
            getContext().registerReceiver(mAlarmReceiver,mIntentFilter)
        }
        if (mAlarmManager == null) {
            mAlarmManager =
                getContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (mPendingIntent == null) {
                mPendingIntent= PendingIntent.getBroadcast(
                    getContext(),
                    REQUEST_CODE_SUBMIT,
                    Intent(ALARM_ACTION_CODE),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
        }

            mAlarmManager?.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime()+ 60 * 1000,
                mPendingIntent
            )
    }


    /**
     * Unregisters only if registered and clears the reference, so a second call does nothing to
     * the receiver.
     */
    private fun cancelAlarm() {
        mAlarmManager?.cancel(mPendingIntent)
        mAlarmReceiver?.let {
            getContext().unregisterReceiver(it)
            mAlarmReceiver = null
        }
    }


    /**
     * The only way to build the arguments that onCreate reads.
     */
    companion object {
        @JvmStatic
        fun newInstance(
            classId: Int,
            studyStatus: StudyStatus,
            autoPlay: Boolean = true,
            lessonType: LessonType? = null,
            courseLessonId:Int?=null
        ) =
            AudioPlayFrag().apply {
                arguments = Bundle().apply {
                    putInt(ARG_CLASS_ID, classId)
                    putSerializable(ARG_CURRENT_MEDIA, studyStatus)
                    putBoolean(AUDIO_AUTO, autoPlay)
                    putSerializable(LESSON_TYPE, lessonType)
                    // A null lesson id falls back to the new fragment's field, which is still 0
                    // here.
                    putInt(LESSON_COURSE_LESSON_ID, courseLessonId?:mCourseLessonId)
                }
            }
    }

}
