/*
 * Shows a bottom sheet listing the audio entries passed to newInstance and highlights the one
 * PlayManager reports as current. The list travels as a parcelable argument, is read back in
 * onCreate and is handed to AudioPlayListAdapter in onViewCreated. Row clicks go to the host's
 * onItemClickListener. While the view exists, PlayManager state changes redraw every row.
 */
package com.telrilio.parent.module.media

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.telrilio.english.music.SimplePlayerCallBack
import com.telrilio.parent.R
import com.telrilio.parent.module.media.bean.ResourceAudioEntity
import com.telrilio.parent.music.PlayManager
import com.telrilio.parent.music.Song
import com.telrilio.parent.widget.MaxHeightRecyclerView
import com.melmemex.OnItemClickListener
import com.melmemex.app.BaseBottomDialogFragment

class AudioListBottomSheetDialog : BaseBottomDialogFragment(),SimplePlayerCallBack {
    /**
     * Null when no arguments or no list were supplied, and in that case null is what reaches the
     * adapter.
     */
    var mAudioStudyEntities: MutableList<ResourceAudioEntity>? = null
    /**
     * The host sets this before showing the dialog, and clicks are dropped while it is null.
     */
    var onItemClickListener: OnItemClickListener? = null
    lateinit var mPlayListAdapter: AudioPlayListAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAudioStudyEntities = arguments?.getParcelableArrayList("mediaContent")
    }

    /**
     * Any state change rebinds every row, because the highlighted row and its play or pause
     * animation depend on PlayManager's current song.
     */
    override fun onPlayStateChanged(state: Int, song: Song?) {
        mPlayListAdapter.notifyDataSetChanged()
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_play_list
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tv_title).text = getString(R.string.player_album_list, mAudioStudyEntities?.size)
        mPlayListAdapter = AudioPlayListAdapter(mAudioStudyEntities)
        mPlayListAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(parent: ViewGroup?, v: View?, position: Int) {
                onItemClickListener?.onItemClick(parent, v, position)
            }
        })
        view.findViewById<MaxHeightRecyclerView>(R.id.recyclerView).adapter = mPlayListAdapter
        // Registered once the adapter is set and unregistered in onDestroyView.
        PlayManager.getInstance(context).registerCallback(this)
        view.findViewById<TextView>(R.id.tv_close).setOnClickListener { dismiss() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        PlayManager.getInstance(context).unregisterCallback(this)
    }

    /**
     * Goes through dismissAllowingStateLoss so that closing after the host has saved its state
     * does not throw.
     */
    override fun dismiss() {
        dismissAllowingStateLoss()
    }

    companion object {
        var TAG = "AudioListBottomSheetDialog"
        fun newInstance(resourceAudioEntities: MutableList<ResourceAudioEntity>?): AudioListBottomSheetDialog {
            val fragment = AudioListBottomSheetDialog()
            val bundle = Bundle()
            // The cast fails at runtime if the list passed in is not an ArrayList, so callers must
            // supply one or null.
            bundle.putParcelableArrayList("mediaContent", resourceAudioEntities as ArrayList<out Parcelable>?)
            fragment.arguments = bundle
            return fragment
        }
    }
}
