/*
 * Shows the current video of a class's lesson as a cover and titles, and opens
 * VideoTaskPlayActivity to play it. The arguments read in onCreate decide which request
 * getMediaInfo sends. setupData flattens the reply into mVideoLists and chooses mCurIndex, which
 * updateCurVideo draws and both click handlers use. VideoFinishEvent posts, received on the main
 * thread, mark videos watched, move mCurIndex to the next video, and tell the host once every
 * video has been watched. The host must implement OnFragmentInteractionListener, and initLogic
 * needs the view to exist, since initView uses view!!.
 */
package com.telrilio.parent.module.media

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView

import com.telrilio.parent.R
import com.telrilio.parent.event.VideoFinishEvent
import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.module.common.Repository
import com.telrilio.parent.module.media.bean.MediaStudyEntity
import com.telrilio.parent.module.media.bean.ResourceVideoEntity
import com.telrilio.parent.module.study.LessonType
import com.telrilio.parent.module.study.StudyStatus
import com.telrilio.parent.music.PlayManager
import com.telrilio.parent.utils.loadImage
import com.melmemex.app.BaseFragment
import com.melmemex.http.transformer.RxSchedulerHelper
import com.melmemex.utils.ToastUtil
import com.melmemex.widget.ProgressDialog
import com.trello.rxlifecycle2.android.FragmentEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VideoPlayFrag : BaseFragment() {

    private var mListener: OnFragmentInteractionListener? = null

    /**
     * Chooses the request in getMediaInfo; any status other than STUDY or REVIEW loads nothing.
     */
    var mStudyStatus = StudyStatus.NOT_STARTED

    private var mClassId = 0
    private var mCourseLessonId = 0
    var mLessonType: LessonType? = null
    var mVideoLists = arrayListOf<ResourceVideoEntity>()

    var mVideoListBottomSheetDialog: VideoListBottomSheetDialog? = null

    /**
     * Index into mVideoLists of the video on screen; -1 means none, so updateCurVideo skips it and
     * the play button shows a toast.
     */
    var mCurIndex = -1

    companion object {
        @JvmStatic
        fun newInstance(classId: Int, studyStatus: StudyStatus, lessonType: LessonType? = null,
                        courseLessonId: Int? = null) =
            VideoPlayFrag().apply {
                arguments = Bundle().apply {
                    putInt("classId", classId)
                    putSerializable("studyStatus", studyStatus)
                    putSerializable("lessonType", lessonType)
                    // Inside apply, mCourseLessonId is the new fragment's own field, still 0, so a
                    // null courseLessonId is stored as 0.
                    putInt("lessonId", courseLessonId ?: mCourseLessonId)
                }
            }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mClassId = it.getInt("classId")
            // The cast needs studyStatus in the arguments; newInstance always puts a non-null one.
            mStudyStatus = it.getSerializable("studyStatus") as StudyStatus
            mLessonType = it.getSerializable("lessonType") as LessonType?
            mCourseLessonId = it.getInt("lessonId")
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context

        } else {
            // Attaching to any other host throws, so mListener is set whenever the fragment is
            // attached.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun initLogic() {
        EventBus.getDefault().register(this)
        initData()
        initView()
    }

    private fun initView() {
        view!!.findViewById<ImageView>(R.id.iv_playlist).setOnClickListener {
            // Each click builds a new dialog from the current list and index; onStop dismisses and
            // drops it.
            mVideoListBottomSheetDialog = VideoListBottomSheetDialog.newInstance(mVideoLists, null, mCurIndex)
            mVideoListBottomSheetDialog?.show(childFragmentManager, VideoListBottomSheetDialog.TAG)
            mVideoListBottomSheetDialog?.setOnItemClickListener { _, _, position ->
                PlayManager.getInstance(context).pause()
               VideoTaskPlayActivity.start(context,mClassId, mVideoLists,position)
                mCurIndex = position
                updateCurVideo(mCurIndex)
            }
        }
        view!!.findViewById<ImageView>(R.id.iv_play).setOnClickListener {
            // Playing needs a loaded list and a chosen index; otherwise a no-data toast is shown.
            if (mVideoLists.isNotEmpty() && mCurIndex > -1) {   PlayManager.getInstance(context).pause()
                VideoTaskPlayActivity.start(context,mClassId, mVideoLists,mCurIndex)
            } else ToastUtil.toast(context, "暂无数据")
        }
    }

    fun initData() {
        getMediaInfo()
    }

    fun getMediaInfo() {
        // STUDY fetches a list of entities for the class, while REVIEW fetches one entity for the
        // lesson, using FORMAL when no lesson type was given; both requests run on io, deliver on
        // main and are dropped when the fragment is destroyed.
        if (mStudyStatus == StudyStatus.STUDY) {
            Repository.studyApi.getStudyContent(mClassId)
                .compose(RxSchedulerHelper.io_main())
                .compose(bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe(object : BaseSubscriber<List<MediaStudyEntity>>(ProgressDialog(context)) {
                    override fun onSuccess(data: List<MediaStudyEntity>) {
                        setupData(data)
                    }
                })
        } else if (mStudyStatus == StudyStatus.REVIEW) {
            Repository.studyApi.getReviewContent(
                mCourseLessonId,
                mLessonType?.value ?: LessonType.FORMAL.value, mClassId
            )
                .compose(RxSchedulerHelper.io_main())
                .compose(bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe(object : BaseSubscriber<MediaStudyEntity>() {
                    override fun onSuccess(data: MediaStudyEntity?) {
                        // A null reply becomes an empty list, so setupData shows the no-data
                        // toast.
                        setupData(if (data != null) listOf(data) else emptyList())
                    }
                })
        }
    }

    /**
     * Copies course fields from each entity onto its videos, then lists them in place of those of an
     * earlier view of this fragment.
     */
    fun setupData(mediaStudyEntities: List<MediaStudyEntity>?) {
        mVideoLists.clear()
        mediaStudyEntities?.forEach { entity ->
            entity.courseLessonVideoList?.forEach { video ->
                video.courseName = entity.courseName
                // Each video takes its entity's cover and names, because updateCurVideo reads them
                // from the video itself.
                video.coverUrl = entity.courseCoverUrl
                video.courseLessonName = entity.courseLessonName
                video.courseLessonId = entity.courseLessonId
                video.formalLessonType = entity.formalLessonType
                mVideoLists.add(video)
            }
        }
        if (mVideoLists.isEmpty()) {
            ToastUtil.toast(context, "暂无数据")
            return
        }
        mVideoLists?.apply {
            // Resume at the cached video, otherwise at the first unwatched one
            val videoPosition = getVideoPosition(
                context
            )
            // The cached mediaId is matched against uniqueId; no cache or no match gives -1.
            val pos = this.indexOfFirst {
                it.uniqueId == videoPosition?.mediaId
            }
            if (pos > -1) mCurIndex = pos else {
                // Example: watchedCount values 2, 1, 0, 0 give index 2; if every video has been
                // watched, index 0 is used.
                var firstUnwatched = this.indexOfFirst { it.watchedCount == 0 }
                mCurIndex = if (firstUnwatched == -1) 0 else firstUnwatched
            }
            updateCurVideo(mCurIndex)
        }
    }

    fun updateCurVideo(index: Int) {
        val size = mVideoLists.size
        // An out-of-range index, including -1, leaves the previous cover and titles on screen.
        if (index >= 0 && size > index) {
            val item = mVideoLists[index]
            view!!.findViewById<ImageView>(R.id.iv_cover).loadImage(item.coverUrl, R.drawable.ic_placeholder_common)
            view!!.findViewById<TextView>(R.id.tv_level).text = item.courseName
            view!!.findViewById<TextView>(R.id.tv_level).setBackgroundResource(R.drawable.bg_media_title)
            view!!.findViewById<TextView>(R.id.tv_title).text = item.name
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceivedEvent(videoFinishEvent: VideoFinishEvent) {
        // The finished video must be in mVideoLists, since !! throws if find returns null;
        // watchedCount is raised on the list's own entry.
        mVideoLists.find { it.uniqueId == videoFinishEvent.finishVideo.uniqueId }!!.apply {
            this.watchedCount += 1
        }
        Log.d(TAG, "mVideoLists=$mVideoLists")
        // Counts videos watched at least once. With 3 videos and 2 watched, finishing the third
        // gives 3 == 3 and calls onVideoTaskFinished. Every later event repeats the call, since
        // the count stays full.
        if (mVideoLists.sumBy { if (it.watchedCount > 0) 1 else 0 } == mVideoLists.size) {
            mListener?.onVideoTaskFinished()
        }
        mVideoListBottomSheetDialog?.updateVideoState(videoFinishEvent.newVideo)
        // If newVideo is not in the list, mCurIndex becomes -1 and updateCurVideo changes nothing.
        mCurIndex = mVideoLists.indexOfFirst {
            it.uniqueId == videoFinishEvent.newVideo.uniqueId
        }
        Log.d(TAG, "mCurIndex=$mCurIndex newVideo=${videoFinishEvent.newVideo}")

        updateCurVideo(mCurIndex)
    }


    override fun onStop() {
        super.onStop()
        mVideoListBottomSheetDialog?.apply {
            dismiss()

        }
        // While this is null, finish events skip updateVideoState until the playlist is opened
        // again.
        mVideoListBottomSheetDialog = null
    }

    override fun getLayoutId(): Int {
        return R.layout.frag_video_play
    }


}
