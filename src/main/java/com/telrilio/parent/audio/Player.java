/*
 * Plays a list of audio items one after another through one shared MediaPlayer, reporting progress
 * to a single PlayCallBack. play takes the list's current item, loads it from a file path or an
 * app asset, and prepares it in the background; the prepared listener starts playback and reports
 * onPlayStart. onCompletion marks the item done, reports onPlayEnd, then either moves on with
 * playNext or empties the list and reports onComplete. The mPaused flag, shared by pause, play,
 * resume and onCompletion, decides whether play restarts the loaded track or loads a new one. The
 * list and callback should be set before play so events reach the listener.
 */
package com.telrilio.parent.audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.telrilio.english.player.Audio;
import com.telrilio.parent.common.MyApp;
import com.jiongbull.jlog.JLog;

import java.io.IOException;
import java.util.List;

/**
 * 播放音频
 */

public class Player implements MediaPlayer.OnCompletionListener {

    /**
     * Shared instance; releasePlayer clears it so the next getInstance builds a new MediaPlayer.
     */
    private static volatile Player sInstance;
    private MediaPlayer mPlayer;
    private PlayList mPlayList = new PlayList();
    private PlayCallBack mPlayCallBack = null;
    //是否调用暂停
    private boolean mPaused;
    private String TAG = "ENGPlayer";

    private Player() {
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(this);
        // Errors are logged and passed on as onError; returning false lets MediaPlayer then call
        // onCompletion as well, which advances the list.
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d(TAG, "onError-->>what:+" + what + ",extra:" + extra);
                if (mPlayCallBack != null)
                    mPlayCallBack.onError(new IllegalStateException());
                return false;
            }
        });
    }

    public static Player getInstance() {
        if (sInstance == null) {
            sInstance = new Player();
        }
        return sInstance;
    }

    //设置播放列表
    public void setPlayList(List<Audio> list) {
        // Clearing the pause flag makes the next play load the new list instead of restarting the
        // old track.
        mPaused = false;
        mPlayList.setAudioList(list);
    }

    //恢复播放
    public void resume() {
        // Acts only after pause; if the paused item is already marked completed the next item is
        // loaded, otherwise play restarts the loaded track.
        if (mPaused) {
            if (mPlayList.getCurrentAudio() != null && mPlayList.getCurrentAudio().isPlayCompeleted())
                playNext();
            else play();
            mPaused = false;
        }
    }

    //开始播放
    public boolean play() {
        // 如果已经暂停播放了
        if (mPaused) {
            // A paused player still holds its prepared source, so start continues from the same
            // position without preparing again.
            mPlayer.start();
            mPaused = false;
            return true;
        } else {
            // prepare moves an unset cursor to 0; an empty list fails and is reported as onError.
            if (mPlayList.prepare()) {
                final Audio audio = mPlayList.getCurrentAudio();
                try {
                    // reset returns the player to idle, the state setDataSource needs after an
                    // earlier track.
                    mPlayer.reset();
                    switch (audio.getAudioFileType()) {
                        case AudioFileType.FILE:
                            mPlayer.setDataSource(audio.getPath());
                            break;
                        case AudioFileType.ASSERT:
                            // Asset paths are read from the app's assets; the descriptor's offset
                            // and length pick the file out of the package, and it is closed once
                            // the source is set.
                            AssetFileDescriptor afd = MyApp.getInstance().getAssets().openFd(audio.getPath());
                            mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            afd.close();
                            break;
                    }
                    mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            JLog.e("OnPreparedListener","onPrepared");
                            //准备完成，开始播放
                            try {
                                mPlayer.start();
                                if (mPlayCallBack != null)
                                    mPlayCallBack.onPlayStart(mPlayList.getPlayingIndex(), audio);
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                                if (mPlayCallBack != null)
                                    mPlayCallBack.onError(new IllegalStateException());
                                // A failed start is handled like a finished item: the list moves
                                // on or reports onComplete.
                                handleException();
                            }
                        }
                    });
                    // Loading runs in the background, so a true result means preparation began;
                    // sound and onPlayStart come only in the prepared listener.
                    mPlayer.prepareAsync();

                    return true;
                } catch (IOException e) {
                    // On an unreadable source the item is reported as started, then ended through
                    // handleException, which also advances the list, before onError is sent.
                    if (mPlayCallBack != null)
                        mPlayCallBack.onPlayStart(mPlayList.getPlayingIndex(), audio);
                    handleException();
                    if (mPlayCallBack != null)
                        mPlayCallBack.onError(new IllegalStateException("播放文件为空"));
                    return false;
                }
            } else {
                if (mPlayCallBack != null)
                    mPlayCallBack.onError(new IllegalStateException());
                return false;
            }
        }
    }

    //指定下标播放
    private boolean play(int playIndex) {
        // Indexes outside 0 to itemCount minus 1 are rejected and the cursor is left unchanged.
        if (mPlayList.getAudioList() == null || playIndex < 0 || playIndex >= mPlayList.getItemCount()) {
            return false;
        }
        mPlayList.setPlayingIndex(playIndex);
        return play();
    }

    //只播放单个音频
    public boolean play(Audio audio) {
        if (audio == null)
            return false;
        mPaused = false;
        // The shared list becomes this one item at index 0, so when it ends onCompletion finds no
        // next item and reports onComplete.
        mPlayList.setPlayingIndex(0);
        mPlayList.getAudioList().clear();
        mPlayList.getAudioList().add(audio);
        return play();

    }

    public boolean playNext() {
        mPaused = false;
        // At the last item nothing plays and false is returned, so the wrap in PlayList.next is
        // never reached here.
        if (mPlayList.hasNext()) {
            mPlayList.next();
            play();
            return true;
        }
        return false;
    }

    //暂停播放
    public void pause() {
        // Only a playing track is paused, so mPaused is set only when there is something to
        // resume.
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            mPaused = true;
        }
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }


    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        JLog.d(TAG, "onCompletion");
        // 当前播放器完成播放时，调用下一个
        Audio endaudio = mPlayList.getCurrentAduio();
        int endIndex = mPlayList.getPlayingIndex();
        if (endaudio != null) {
            endaudio.setPlayCompeleted(true);
        }
        // The player is reset to idle so that playNext can set the next source.
        mPlayer.reset();
        if (mPlayList.hasNext()) {
            if (mPlayCallBack != null)
                mPlayCallBack.onPlayEnd(endIndex, endaudio);
            // While paused the list stays on the ended item; a later resume moves on because that
            // item is marked completed.
            if (!mPaused)
                playNext();
        } else {
            // On the last item the list is cleared before onPlayEnd, which still gets the index
            // and item captured above.
            mPlayList.release();
            if (mPlayCallBack != null)
                mPlayCallBack.onPlayEnd(endIndex, endaudio);
            if (mPlayCallBack != null)
                mPlayCallBack.onComplete();

        }
    }


    public void cancel() {
        // stop is called only for a playing or paused player; reset then returns it to idle in
        // every case.
        if (mPlayer.isPlaying() || mPaused)
            mPlayer.stop();
        mPaused = false;
        mPlayer.reset();
        if (mPlayCallBack != null)
            mPlayCallBack.onCancel();
    }

    /**
     * After this call the instance is unusable; only a new getInstance gives a working player.
     */
    public void releasePlayer() {

        mPlayCallBack = null;
        mPlayList = null;
        mPlayer.reset();
        mPlayer.release();
        mPlayer = null;
        sInstance = null;
    }

    public void setPlayCallBack(PlayCallBack playCallBack) {
        this.mPlayCallBack = playCallBack;
    }

    /**
     * Without a callback nothing happens; otherwise the current item is reported as ended and the
     * list moves to the next item or reports onComplete.
     */
    public void handleException() {
        if (mPlayCallBack != null) {
            mPlayCallBack.onPlayEnd(mPlayList.getPlayingIndex(), mPlayList.getCurrentAudio());
            if (mPlayList.hasNext()) {
                playNext();
            } else {
                mPlayCallBack.onComplete();
            }
        }
    }


    /**
     * Returns 0 when the player has been released or the position query throws.
     */
    public int getPosition() {
        if (mPlayer == null) {
            return 0;
        }
        try {
            return mPlayer.getCurrentPosition();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int getDuration() {
        if (mPlayer == null) {
            return 0;
        }
        try {
            return mPlayer.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * A failed seek is only logged, and the position stays as it was.
     */
    public void seekTo(int position) {
        try {
            mPlayer.seekTo(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This check also calls prepare, so on a non-empty list an unset cursor moves to 0.
     */
    public Boolean isPlayListEmpty() {
        return !mPlayList.prepare();
    }

}
