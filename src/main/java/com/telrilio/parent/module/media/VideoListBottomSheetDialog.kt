/*
 * Bottom-sheet dialog that lists videos for selection. newInstance packs the list, an optional
 * title and the playing index into arguments; onCreate reads the list back, and onViewCreated
 * builds the header and the adapter, marking the entry at that index as current. updateVideoState
 * later moves that mark, and item taps go to a listener that must be set before the view is
 * created.
 */
package com.telrilio.parent.module.media

import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.telrilio.parent.R
import com.telrilio.parent.module.media.bean.ResourceVideoEntity
import com.telrilio.parent.widget.MaxHeightRecyclerView
import com.melmemex.OnItemClickListener
import com.melmemex.app.BaseBottomDialogFragment

/**
 * 播放列表
 */
class VideoListBottomSheetDialog : BaseBottomDialogFragment() {
    var mResourceVideoEntities: List<ResourceVideoEntity>? = null
    protected override fun getLayoutId(): Int {
        return R.layout.dialog_play_list
    }

    lateinit var mPlayListAdapter: VideoPlayListAdapter

    private var onItemClickListener: OnItemClickListener? = null
    fun setOnItemClickListener(onItemClickListener: OnItemClickListener?) { this.onItemClickListener = onItemClickListener }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            mResourceVideoEntities = requireArguments().getParcelableArrayList("mediaContent")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only whether the title argument is empty matters: empty or absent uses the resource
        // label, otherwise a fixed label is used, and both show the list size.
        if (TextUtils.isEmpty(arguments?.getString("title"))) {
            requireView().findViewById<TextView>(R.id.tv_title).text = getString(R.string.player_album_list, mResourceVideoEntities?.size)
        } else {
            requireView().findViewById<TextView>(R.id.tv_title).text = "打卡列表(${mResourceVideoEntities?.size})"
        }

        // An out-of-range index, such as the default -1, makes getOrNull return null, so no row is
        // marked current.
        mPlayListAdapter = VideoPlayListAdapter(mResourceVideoEntities,mResourceVideoEntities?.getOrNull(arguments?.getInt("videoIndex") ?: -1))
        mPlayListAdapter.setOnItemClickListener(onItemClickListener)
        val recyclerView = requireView().findViewById<MaxHeightRecyclerView>(R.id.recyclerView)
        recyclerView.adapter = mPlayListAdapter

        requireView().findViewById<TextView>(R.id.tv_close).setOnClickListener { v: View? -> dismiss() }
    }

    /**
     * Needs onViewCreated to have run first, since mPlayListAdapter is lateinit.
     */
    fun updateVideoState(video: ResourceVideoEntity) {
        mPlayListAdapter.curVideo = video
        mPlayListAdapter.notifyDataSetChanged()
    }

    override fun dismiss() {
        // Allowing state loss lets the dialog close after the host has saved its state, without
        // throwing.
        dismissAllowingStateLoss()
    }

    companion object {
        var TAG = "AudioListBottomSheetDialog"
        fun newInstance(resourceVideoEntities: List<ResourceVideoEntity>?,title:String? = null, playIndex: Int=-1): VideoListBottomSheetDialog {
            val videoListBottomSheetDialog = VideoListBottomSheetDialog()
            val bundle = Bundle()
            bundle.putString("title",title)
            // The cast fails if the list is not an ArrayList.
            bundle.putParcelableArrayList("mediaContent", resourceVideoEntities as ArrayList<out Parcelable>?)
            bundle.putInt("videoIndex",playIndex)
            videoListBottomSheetDialog.arguments = bundle
            return videoListBottomSheetDialog
        }
    }
}
