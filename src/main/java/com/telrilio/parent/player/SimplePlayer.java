/*
 * Wraps one SimpleExoPlayer that plays a list of Media items one after another. setDataSource
 * copies the list and restarts an iterator over it. Each prepareDataSource call takes the next
 * item, builds a progressive source for its file, asset or network location and prepares the
 * player; when the iterator is exhausted, it fires the completion callbacks instead. The internal
 * ExoPlayer listener turns each raw state change into a PlayerState via getPlayStatus, forwards it
 * to PlayCallBack and PlayerEventListener, and on ENDED or an error advances to the next item with
 * auto-play. The isFirstPlay flag, reset on each preparation, stop and error, is what separates
 * START from PLAYING.
 */
package com.telrilio.parent.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.telrilio.parent.utils.log.LogUtil;
import com.jiongbull.jlog.JLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SimplePlayer {

    /**
     * Shared instance handed out by getInstance and cleared by release; the public constructor can
     * still create separate instances.
     */
    private static volatile SimplePlayer sInstance;
    private SimpleExoPlayer exoPlayer;
    private PlayerEventListener playerEventListener;
    /**
     * Current playlist. getCurrentAudioIndex looks items up here with indexOf, so if the list
     * holds equal items, the first match's index is reported.
     */
    private List<Media> mMediaList = new ArrayList<>();
    /**
     * Advances one item per prepareDataSource call; it is null until setDataSource runs and again
     * after reset or release.
     */
    private Iterator<Media> iterator;
    /**
     * Item last taken from the iterator, and the one passed to every PlayCallBack call.
     */
    private Media currentMedia;
    private Context applicationContext;
    /**
     * Stays true until getPlayStatus first sees ready-and-playing after the latest preparation,
     * stop or error; it makes that first report START and later ones PLAYING.
     */
    private boolean isFirstPlay = true;

    /**
     * Returned by getCurrentAudioIndex when no item is current; indexOf gives the same value when
     * the current item is not in the list.
     */
    public static final int NO_POSITION = -1;

    private OnCompletionListener onCompletionListener;

    private PlayCallBack playCallBack;

    public SimplePlayer(Context context) {
        // Only the application context is kept, so the player does not hold on to an Activity.
        this.applicationContext = context.getApplicationContext();
        exoPlayer = new SimpleExoPlayer.Builder(applicationContext).build();
        exoPlayer.addListener(exoPlayerEventListener);
    }

    /**
     * The context is used only when the instance is first created; later calls return the existing
     * player whatever the argument.
     */
    public static SimplePlayer getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SimplePlayer(context);
        }
        return sInstance;
    }

    private final Player.EventListener exoPlayerEventListener = new Player.EventListener() {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // This fires on every callback while the state is READY, so a pause or resume repeats
            // onResourceReady, not only the first preparation.
            if (playerEventListener != null && playbackState == Player.STATE_READY) {
                // 此时表示已经准备就绪
                playerEventListener.onResourceReady();
            }

            // 播放状态统一处理
            int playStatus = getPlayStatus();

            // BUFFERING and IDLE get no callback. For example, right after
            // prepareDataSource(true), READY with playWhenReady true gives START and so
            // onPlayStart; a pause then gives onPause, and the next resume gives onResume.
            if (playCallBack != null) {
                switch (playStatus) {
                    case PlayerState.PAUSE:
                        playCallBack.onPause(getCurrentAudioIndex(), currentMedia);
                        break;
                    case PlayerState.START:
                        playCallBack.onPlayStart(getCurrentAudioIndex(), currentMedia);
                        break;
                    case PlayerState.PLAYING:
                        playCallBack.onResume(getCurrentAudioIndex(), currentMedia);
                        break;
                    case PlayerState.ENDED:
                        playCallBack.onPlayEnd(getCurrentAudioIndex(), currentMedia);
                        break;
                    default:
                        // do nothing
                        break;
                }
            }

            // Advancing comes after the callbacks, so onPlayEnd still receives the finished item;
            // on the last item, prepareDataSource fires onComplete instead.
            if (playStatus == PlayerState.ENDED) {
                // 当播放结束后，自动播放下一个
                prepareDataSource(true);
            }

            // This is reported after any auto-advance above, so currentMedia may already be the
            // next item.
            if (playerEventListener != null) {
                playerEventListener.onPlayerStateChanged(playStatus);
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // 出现异常，设置第一次播放为true
            isFirstPlay = true;

            if (playerEventListener != null) {
                playerEventListener.onPlayerError(error);
            }

            if (playCallBack != null) {
                // The index is taken before advancing, so it names the item that failed.
                playCallBack.onError(getCurrentAudioIndex(), error);
            }

            // 出现异常，播放下一个
            prepareDataSource(true);

            LogUtil.INSTANCE.e("onPlayerError-->>error:" + error.getMessage());
        }

    };

    /**
     * 获取当前的播放位置
     *
     * @return 播放位置
     */
    public long getCurrentPosition() {
        return exoPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return exoPlayer.getDuration();
    }

    public Media getCurrentMedia() {
        return currentMedia;
    }

    /**
     * 获取当前正在播放的音频索引，
     * 如果当前正在播放的音频未加入播放列表则返回-1,否则返回正在播放的音频的索引
     *
     * @return 当前正在播放的音频索引
     */
    public int getCurrentAudioIndex() {
        if (currentMedia != null) {
            // This also gives -1 when setDataSource has replaced the list while the old
            // currentMedia is still set and that item is not in the new list.
            return mMediaList.indexOf(currentMedia);
        }
        return NO_POSITION;
    }

    /**
     * 设置数据源
     *
     * @param media 播放源
     */
    public void setDataSource(Media media) {
        // A single item becomes a one-element playlist that replaces any previous list.
        List<Media> list = new ArrayList<>();
        list.add(media);
        setDataSource(list);
    }

    /**
     * 设置数据源
     *
     * @param medias 播放列表
     */
    public void setDataSource(List<Media> medias) {
        // The caller's list is copied, so later changes to it have no effect. A null or empty
        // argument leaves an empty playlist, whose first prepareDataSource goes straight to the
        // completion callbacks.
        mMediaList.clear();
        if (medias != null && !medias.isEmpty()) {
            mMediaList.addAll(medias);
        }
        // 初始化数据
        iterator = mMediaList.iterator();
    }

    /**
     * 设置是否循环播放
     *
     * @param isLoop true：循环播放,false:非循环播放
     */
    public void setLooping(boolean isLoop) {
        if (isLoop) {
            // With REPEAT_MODE_ONE, ExoPlayer repeats the current item without reaching
            // STATE_ENDED, so the playlist does not advance while looping is on.
            exoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
        } else {
            exoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
        }
    }

    /**
     * 准备数据源
     */
    public void prepareDataSource() {
        // Prepares the next item without starting it; call play afterwards.
        prepareDataSource(false);
    }

    /**
     * 准备数据
     */
    public void prepareDataSource(boolean isAutoPlay) {
        isFirstPlay = true;
        // iterator is null until setDataSource has been called, so that call must come first.
        if (iterator.hasNext()) {
            currentMedia = iterator.next();
            // stop(true) drops the previous source and its position before the new one is
            // prepared.
            exoPlayer.stop(true);

            try {
                // A failure while building or preparing is reported only to PlayerEventListener,
                // not to PlayCallBack, and no further item is tried; currentMedia already refers
                // to the failed item.
                MediaSource mediaSource = parseMediaSource(currentMedia);
                exoPlayer.prepare(mediaSource);

                // The ENDED and error paths pass true, so playback runs on through the list.
                if (isAutoPlay) {
                    JLog.e("prepareDataSource", "getCurrentPosition:" + getCurrentAudioIndex());
                    play();
                }

            } catch (Exception e) {
                if (playerEventListener != null) {
                    playerEventListener.onPlayerError(e);
                }
            }

        } else {
            // Once no items are left, each later call fires both completion listeners again until
            // setDataSource restarts the iterator.
            if (onCompletionListener != null) {
                onCompletionListener.onComplete();
            }

            if (playCallBack != null) {
                playCallBack.onComplete();
            }
        }
    }

    public void attachToPlayerView(PlayerView exoPlayerView) {
        // Lets a PlayerView render and control this same ExoPlayer.
        exoPlayerView.setPlayer(exoPlayer);
    }

    private MediaSource parseMediaSource(Media media) {
        MediaSource mediaSource = null;
        @MediaFileType int audioFileType = media.getAudioFileType();

        switch (audioFileType) {
            case MediaFileType.FILE:
                mediaSource = new ProgressiveMediaSource.Factory(new FileDataSource.Factory())
                        .createMediaSource(Uri.parse(media.getPath()));
                break;
            case MediaFileType.ASSERT:
                mediaSource = new ProgressiveMediaSource.Factory(getDefaultDataSourceFactory())
                        .createMediaSource(Uri.parse("asset:///" + media.getPath()));
                break;
            case MediaFileType.NET:
                mediaSource = new ProgressiveMediaSource.Factory(
                        new CacheDataSourceFactory(
                                VideoCache.getInstance(applicationContext),
                                getDefaultDataSourceFactory()))
                        .createMediaSource(Uri.parse(media.getPath()));
                break;
            default:
                // do nothing
                break;
        }

        return mediaSource;
    }

    private DataSource.Factory getDefaultDataSourceFactory() {
        // The default factory resolves asset, file and http(s) URIs; Util.getUserAgent combines
        // the fixed label with the app version and platform details.
        return new DefaultDataSourceFactory(applicationContext,
                Util.getUserAgent(applicationContext, "double_teacher"));
    }

    public void setPlayerEventListener(PlayerEventListener playerEventListener) {
        // Only one listener is held; a new one replaces the old.
        this.playerEventListener = null;
        this.playerEventListener = playerEventListener;
    }

    /**
     * 设置播放回调
     */
    public void setPlayCallBack(PlayCallBack playCallBack) {
        // Only one callback is held; a new one replaces the old.
        this.playCallBack = playCallBack;
    }

    /**
     * 设置播放完成的监听
     *
     * @param completionListener 播放完成的监听
     */
    public void setOnCompletionListener(OnCompletionListener completionListener) {
        // Called together with PlayCallBack.onComplete when prepareDataSource finds no next item.
        this.onCompletionListener = completionListener;
    }

    /**
     * 获取播放器状态
     *
     * @return 播放状态
     */
    @PlayerState
    public int getPlayStatus() {
        // Maps ExoPlayer's playback state and playWhenReady to a PlayerState: BUFFERING stays
        // BUFFERING, READY gives START, PLAYING or PAUSE, ENDED gives ENDED, and anything else,
        // such as STATE_IDLE, gives IDLE.
        boolean playWhenReady = exoPlayer.getPlayWhenReady();
        int playbackState = exoPlayer.getPlaybackState();

        JLog.d("ExoPlayer", "playbackState:" + playbackState + ",playWhenReady:" + playWhenReady);

        switch (playbackState) {
            case Player.STATE_BUFFERING:
                return PlayerState.BUFFERING;
            case Player.STATE_READY:
                if (playWhenReady) {
                    // After a preparation, the first call that sees READY with playWhenReady true
                    // returns START and clears the flag; every later call returns PLAYING until a
                    // preparation, stop or error sets it again.
                    if (isFirstPlay) {
                        isFirstPlay = false;
                        JLog.e("ExoPlayer", "第一次播放");
                        return PlayerState.START;
                    } else {
                        JLog.e("ExoPlayer", "开始播放");
                        return PlayerState.PLAYING;
                    }
                } else {
                    JLog.e("ExoPlayer", "暂停播放");
                    return PlayerState.PAUSE;
                }
            case Player.STATE_ENDED:
                JLog.e("ExoPlayer", "结束播放");
                return PlayerState.ENDED;
            default:
                return PlayerState.IDLE;
        }
    }

    /**
     * 跳转到指定位置进行播放
     *
     * @param position 指定的位置
     */
    public void seekTo(long position) {
        // The position is in milliseconds within the current item.
        exoPlayer.seekTo(position);
    }

    /**
     * 当前是否正在播放
     *
     * @return true：正在播放
     */
    public boolean isPlaying() {
        return isPlaying(exoPlayer.getPlayWhenReady(), exoPlayer.getPlaybackState());
    }

    public boolean isPlaying(boolean playWhenReady, int playbackState) {
        // A buffering player counts as neither playing nor paused, even if it will resume on its
        // own.
        return playbackState == Player.STATE_READY
                && playWhenReady;
    }

    /**
     * 当前是否正在暂停
     *
     * @return true：正在暂停
     */
    public boolean isPause() {
        return isPause(exoPlayer.getPlayWhenReady(), exoPlayer.getPlaybackState());
    }

    public boolean isPause(boolean playWhenReady, int playbackState) {
        return playbackState == Player.STATE_READY
                && !playWhenReady;
    }

    /**
     * 当前是否停止
     *
     * @return true:正在停止
     */
    public boolean isStop() {
        return isStop(exoPlayer.getPlaybackState());
    }

    public boolean isStop(int playbackState) {
        // Only STATE_ENDED counts; after stop(), ExoPlayer is IDLE, so this returns false.
        return playbackState == Player.STATE_ENDED;
    }

    public void play() {
        play(false);
    }

    public void play(boolean playFromStart) {
        if (playFromStart) {
            // Seeks to the start of the current item; otherwise playback continues from the
            // current position.
            exoPlayer.seekTo(0L);
        }
        // If the source is still loading, playback begins once it is ready.
        exoPlayer.setPlayWhenReady(true);
    }

    /**
     * 播放器暂停
     */
    public void pause() {
        // This only acts while ExoPlayer is actually playing, so a pause while buffering leaves
        // playWhenReady true and playback still starts when ready.
        if (exoPlayer != null && exoPlayer.isPlaying()) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    /**
     * 停止播放
     */
    public void stop(boolean isReset) {
        isFirstPlay = true;
        if (exoPlayer != null) {
            // stop leaves ExoPlayer IDLE; isReset true also discards the source and position. The
            // playlist and iterator are kept either way.
            exoPlayer.stop(isReset);
        }
    }

    /**
     * 重置播放器
     */
    public void reset() {
        // The ExoPlayer, PlayCallBack and completion listener stay, but the playlist, iterator and
        // event listener are dropped, so setDataSource is needed before the next
        // prepareDataSource.
        stop(true);
        isFirstPlay = true;
        mMediaList.clear();
        playerEventListener = null;
        iterator = null;
        currentMedia = null;
    }

    /**
     * 播放器资源释放
     */
    public void release() {
        isFirstPlay = true;
        // The null check makes a second release do nothing. Clearing sInstance makes the next
        // getInstance build a new player; playCallBack and onCompletionListener are not cleared.
        if (exoPlayer != null) {
            playerEventListener = null;
            exoPlayer.removeListener(exoPlayerEventListener);
            exoPlayer.release();
            exoPlayer = null;
            mMediaList = null;
            iterator = null;
            currentMedia = null;
            sInstance = null;
        }
    }

}
