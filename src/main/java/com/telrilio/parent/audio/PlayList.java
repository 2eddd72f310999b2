/*
 * Keeps an ordered list of audio items plus a cursor for the one being played, where NO_POSITION
 * means no item is chosen yet. prepare puts an unset cursor on the first item, hasNext and next
 * move it forward, and release empties the list and clears the cursor.
 */
package com.telrilio.parent.audio;

import com.telrilio.english.player.Audio;

import java.util.ArrayList;
import java.util.List;

/**
 * 语音播放列表
 */

public class PlayList {
    /**
     * Cursor value for no item; any real cursor is an index from 0 to size minus 1.
     */
    public final int NO_POSITION = -1;
    private int mPlayingIndex = NO_POSITION;
    private List<Audio> mAudioList = new ArrayList<>();

    public int getPlayingIndex() {
        return mPlayingIndex;
    }

    public void setPlayingIndex(int playingIndex) {
        this.mPlayingIndex = playingIndex;
    }

    public List<Audio> getAudioList() {
        return mAudioList;
    }

    //初始化列表，并重置当前播放角标
    public void setAudioList(List<Audio> audioList) {
        // A null argument keeps the old list, but the cursor is reset in both cases.
        if (audioList != null)
            this.mAudioList = audioList;
        mPlayingIndex = NO_POSITION;
    }

    /**
     * Gives the same item as getCurrentAudio; a set cursor must be a valid index, since it is
     * passed straight to get.
     */
    public Audio getCurrentAduio() {
        if (mPlayingIndex != NO_POSITION)
            return mAudioList.get(mPlayingIndex);
        else return null;
    }

    public Audio getCurrentAudio() {
        if (mPlayingIndex != NO_POSITION)
            return mAudioList.get(mPlayingIndex);
        else return null;
    }

    /**
     * Fails only on an empty list; an existing cursor is kept, and only an unset one moves to 0.
     */
    public boolean prepare() {
        if (mAudioList.isEmpty()) {
            return false;
        } else {
            if (mPlayingIndex == NO_POSITION) {
                mPlayingIndex = 0;
            }
            return true;
        }
    }

    public boolean hasNext() {
        // With 3 items this is true for cursor -1, 0 or 1 and false at 2.
        return !mAudioList.isEmpty() && (mPlayingIndex + 1) < mAudioList.size();
    }

    public Audio next() {
        int target = (mPlayingIndex + 1);
        // Past the end the cursor wraps to 0, so on a 2-item list at index 1 this returns item 0.
        if (target >= mAudioList.size()) {
            target = 0;
        }
        mPlayingIndex = target;
        return mAudioList.get(mPlayingIndex);
    }

    //播放列表的总数量
    public int getItemCount() {
        return mAudioList == null ? 0 : mAudioList.size();
    }

    public void release() {
        mAudioList.clear();
        mPlayingIndex = NO_POSITION;
    }

}
