package com.telrilio.parent.music;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's audio player: one playlist of songs played one at a time on ExoPlayer, in the
 * background while screens come and go. Songs from the network are read through the audio cache.
 * Callbacks, progress ticks and the notification run on the main thread.
 * <p>
 * States follow the MediaPlayer life cycle: -1 error, 0 idle, 2 preparing, 3 prepared, 4 started,
 * 5 paused, 6 stopped, 7 completed, 8 released.
 */
public class PlayManager {

    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_PREPARED = 3;
    public static final int STATE_STARTED = 4;
    public static final int STATE_PAUSED = 5;
    public static final int STATE_STOPPED = 6;
    public static final int STATE_COMPLETED = 7;
    public static final int STATE_RELEASED = 8;

    /**
     * dispatch action: play the song, going on where it is if it is already the current song.
     */
    public static final String ACTION_START = "start";
    /**
     * dispatch action: play the song from its start.
     */
    public static final String ACTION_LOAD = "load";

    /**
     * Ticks come several times a second, so a listener counting whole seconds sees each one.
     */
    private static final long PROGRESS_INTERVAL = 250;

    /**
     * Told the position and the length of the current song, both in milliseconds, while it plays.
     */
    public interface ProgressCallback {
        void onProgress(int progress, int duration);
    }

    /**
     * volatile makes the double-checked lock publish a fully built instance.
     */
    private static volatile PlayManager sInstance;

    /**
     * Only the first caller's context is used. Later calls ignore their argument.
     */
    public static PlayManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (PlayManager.class) {
                if (sInstance == null) {
                    sInstance = new PlayManager(context);
                }
            }
        }
        return sInstance;
    }

    private final Context context;
    /**
     * Progress ticks run on the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<PlayerCallback> callbacks = new ArrayList<>();
    private final List<ProgressCallback> progressCallbacks = new ArrayList<>();
    private final List<Song> songs = new ArrayList<>();
    private final Rule rule = new ListLoopRule();
    private SimpleExoPlayer player;
    private Song currentSong;
    private int state = STATE_IDLE;
    private NotificationPlayerController notificationAgent;

    private PlayManager(Context context) {
        // Only the application context is kept, as the singleton outlives every screen.
        this.context = context.getApplicationContext();
    }

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            updateState();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            updateState();
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // An error goes straight to STATE_ERROR. resume() then prepares the song again.
            setState(STATE_ERROR);
        }
    };

    /**
     * Buffering keeps the state as it is, so a seek while playing stays "started".
     */
    private void updateState() {
        if (player == null) {
            return;
        }
        switch (player.getPlaybackState()) {
            case Player.STATE_READY:
                if (player.getPlayWhenReady()) {
                    setState(STATE_STARTED);
                } else if (state == STATE_PREPARING || state == STATE_PREPARED) {
                    // Ready but not playing right after a load counts as prepared. In any other
                    // state it counts as paused.
                    setState(STATE_PREPARED);
                } else {
                    setState(STATE_PAUSED);
                }
                break;
            case Player.STATE_ENDED:
                // STATE_ENDED may be reported more than once. The guard loads the next song only
                // once.
                if (state != STATE_COMPLETED) {
                    setState(STATE_COMPLETED);
                    // The loop rule wraps, so a non-empty list never stops at its end. For
                    // example, the last of three songs loads the first.
                    Song next = rule.next(currentSong, songs, false);
                    if (next != null) {
                        load(next, true);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void setState(int newState) {
        // Repeated states are dropped, so the notification and callbacks fire once per change.
        if (state == newState) {
            return;
        }
        state = newState;
        if (state == STATE_STARTED) {
            // Removing before posting keeps a single tick loop running.
            handler.removeCallbacks(progressRunnable);
            handler.post(progressRunnable);
        } else {
            handler.removeCallbacks(progressRunnable);
        }
        updateNotification();
        // Each list is copied before dispatch, so a callback may unregister itself while being
        // told.
        for (PlayerCallback callback : new ArrayList<>(callbacks)) {
            callback.onPlayStateChanged(state, currentSong);
        }
    }

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (player == null || currentSong == null) {
                return;
            }
            long duration = player.getDuration();
            int progress = (int) player.getCurrentPosition();
            // While ExoPlayer has no length yet, the song's own duration is reported.
            int length = duration == C.TIME_UNSET ? currentSong.getSongDuration() : (int) duration;
            for (ProgressCallback callback : new ArrayList<>(progressCallbacks)) {
                callback.onProgress(progress, length);
            }
            // The tick re-posts itself every 250 ms until setState leaves STARTED and removes it.
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    private void updateNotification() {
        if (notificationAgent == null) {
            return;
        }
        // Preparing, prepared, completed and error leave the notification as it was.
        switch (state) {
            case STATE_STARTED:
                notificationAgent.show(context, currentSong, true);
                break;
            case STATE_PAUSED:
                notificationAgent.show(context, currentSong, false);
                break;
            // Stop and release remove the notification. A pause keeps it, unswipeable no longer.
            case STATE_STOPPED:
            case STATE_RELEASED:
                notificationAgent.cancel(context);
                break;
            default:
                break;
        }
    }

    private SimpleExoPlayer getPlayer() {
        if (player == null) {
            // The player is built on first use, and again after release() has set it to null.
            player = new SimpleExoPlayer.Builder(context).build();
            player.addListener(playerListener);
        }
        return player;
    }

    private MediaSource buildMediaSource(Song song) {
        Uri uri = Uri.parse(song.getSongUrl());
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context,
                Util.getUserAgent(context, "double_teacher"));
        String scheme = uri.getScheme();
        // Only http and https go through the cache. Local files and other schemes are read
        // directly.
        if ("http".equals(scheme) || "https".equals(scheme)) {
            // A cache that cannot be used (no external storage) is skipped instead of failing.
            dataSourceFactory = new CacheDataSource.Factory()
                    .setCache(VideoCache.getInstance())
                    .setUpstreamDataSourceFactory(dataSourceFactory)
                    .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        }
        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
    }

    /**
     * Makes song the current one and prepares it from its start.
     */
    private void load(Song song, boolean playWhenReady) {
        currentSong = song;
        SimpleExoPlayer player = getPlayer();
        // Media keys reach RemoteControlReceiver while this player is in use.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerMediaButtonEventReceiver(new ComponentName(context, RemoteControlReceiver.class));
        // PREPARING is set before prepare, so the READY that follows maps to STARTED or PREPARED,
        // not PAUSED.
        setState(STATE_PREPARING);
        player.setMediaSource(buildMediaSource(song));
        player.setPlayWhenReady(playWhenReady);
        player.prepare();
    }

    private boolean isCurrent(Song song) {
        // Songs match by ID, not by instance.
        return currentSong != null && song != null && currentSong.getSongId().equals(song.getSongId());
    }

    private boolean isLoaded() {
        // Stopped, completed, error and released count as not loaded, so ACTION_START then plays
        // the song from its start.
        return player != null && (state == STATE_PREPARING || state == STATE_PREPARED
                || state == STATE_STARTED || state == STATE_PAUSED);
    }

    /**
     * Replaces the playlist; the current song keeps playing. Registered callbacks and the given
     * one are told the new list.
     */
    public void setDatas(List<Song> songs, PlayerCallback callback) {
        this.songs.clear();
        if (songs != null) {
            this.songs.addAll(songs);
        }
        rule.clear();
        List<Song> list = new ArrayList<>(this.songs);
        // A callback that is not registered is told once here. A registered one hears it in the
        // loop below, so none hears it twice.
        if (callback != null && !callbacks.contains(callback)) {
            callback.onPlayListPrepared(list);
        }
        for (PlayerCallback playerCallback : new ArrayList<>(callbacks)) {
            playerCallback.onPlayListPrepared(list);
        }
    }

    public Song getCurrentSong() {
        return currentSong;
    }

    public boolean isPlaying() {
        return state == STATE_STARTED;
    }

    /**
     * Position in the current song in milliseconds; it is kept after stop().
     */
    public int getPosition() {
        return player == null ? 0 : (int) player.getCurrentPosition();
    }

    /**
     * Play/pause toggle; with no current song it starts the first of the list.
     */
    public void dispatch() {
        // With no current song and an empty list, nothing happens.
        if (currentSong == null) {
            if (!songs.isEmpty()) {
                load(songs.get(0), true);
            }
            return;
        }
        // Preparing with playWhenReady counts as playing, so a tap while loading pauses it.
        if (player != null && player.getPlayWhenReady() && (state == STATE_STARTED || state == STATE_PREPARING)) {
            pause();
        } else {
            resume();
        }
    }

    /**
     * Plays song: {@link #ACTION_START} goes on with the current song where it is while it is
     * loaded, {@link #ACTION_LOAD} (or another song, or one stopped) plays it from its start.
     */
    public void dispatch(Song song, String action) {
        if (ACTION_START.equals(action) && isCurrent(song) && isLoaded()) {
            resume();
        } else {
            load(song, true);
        }
    }

    /**
     * Prepares song without playing it, unless it is already the loaded song.
     */
    public void prepare(Song song) {
        if (!(isCurrent(song) && isLoaded())) {
            load(song, false);
        }
    }

    public void pause() {
        pause(false);
    }

    /**
     * Pauses playback, also a song still preparing to play. hideNotification also removes the
     * playback notification, for screens that take over the sound themselves.
     */
    public void pause(boolean hideNotification) {
        // Only playWhenReady changes here. The new state comes from the player listener.
        if (player != null && player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
        }
        // The state is left as it is, so the next state change can show the notification again.
        if (hideNotification && notificationAgent != null) {
            notificationAgent.cancel(context);
        }
    }

    /**
     * Plays the current song on: after a pause where it is, after stop() or an error it is
     * prepared again at the position it had.
     */
    public void resume() {
        if (currentSong == null) {
            return;
        }
        if (player == null) {
            load(currentSong, true);
            return;
        }
        switch (state) {
            // Already playing, so there is nothing to do.
            case STATE_STARTED:
                break;
            case STATE_PREPARING:
            case STATE_PREPARED:
            case STATE_PAUSED:
                player.setPlayWhenReady(true);
                break;
            case STATE_STOPPED:
            case STATE_ERROR:
                // After stop or an error the media source set by load stays on the player, so
                // prepare() alone loads the same song again.
                setState(STATE_PREPARING);
                player.setPlayWhenReady(true);
                player.prepare();
                break;
            default:
                // Idle or completed: the song is loaded again from its start.
                load(currentSong, true);
                break;
        }
    }

    /**
     * Stops playback and removes the notification; the song and its position are kept.
     */
    public void stop() {
        if (player == null) {
            return;
        }
        player.stop();
        player.setPlayWhenReady(false);
        // updateState ignores the player's idle state, so STOPPED has to be set here.
        setState(STATE_STOPPED);
    }

    public void next() {
        Song song = rule.next(currentSong, songs, true);
        if (song != null) {
            load(song, true);
        }
    }

    public void previous() {
        Song song = rule.previous(currentSong, songs, true);
        if (song != null) {
            load(song, true);
        }
    }

    /**
     * @param position milliseconds into the current song
     */
    public void seekTo(int position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    /**
     * Frees the player; the playlist and the callbacks stay, and a later play builds a new player.
     */
    public void release() {
        // A second release does nothing.
        if (state == STATE_RELEASED) {
            return;
        }
        if (player != null) {
            // The listener is removed first, so the teardown sends no player events to
            // updateState.
            player.removeListener(playerListener);
            player.release();
            player = null;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.unregisterMediaButtonEventReceiver(new ComponentName(context, RemoteControlReceiver.class));
        // The released state stops the ticks and cancels the notification before callbacks hear
        // onShutdown.
        setState(STATE_RELEASED);
        for (PlayerCallback callback : new ArrayList<>(callbacks)) {
            callback.onShutdown();
        }
    }

    public void registerCallback(PlayerCallback callback) {
        // Registering twice is ignored, so each callback hears each event once.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(PlayerCallback callback) {
        callbacks.remove(callback);
    }

    public void registerProgressCallback(ProgressCallback callback) {
        if (!progressCallbacks.contains(callback)) {
            progressCallbacks.add(callback);
        }
    }

    public void unregisterProgressCallback(ProgressCallback callback) {
        progressCallbacks.remove(callback);
    }

    /**
     * Sets who shows the playback notification, and shows it now if a song is playing or paused.
     */
    public void setNotificationAgent(NotificationPlayerController notificationAgent) {
        this.notificationAgent = notificationAgent;
        // The notification shows only for started or paused. Other states leave it as it is.
        updateNotification();
    }

    /**
     * Goes through the list in order and starts again at its head after the last song.
     */
    private static class ListLoopRule implements Rule {

        private static int indexOf(Song current, List<Song> sources) {
            // A null current song has no position, so next gives the head and previous gives the
            // last song.
            if (current == null) {
                return -1;
            }
            for (int i = 0; i < sources.size(); i++) {
                if (sources.get(i).getSongId().equals(current.getSongId())) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public Song next(Song current, List<Song> sources, boolean force) {
            if (sources.isEmpty()) {
                return null;
            }
            // The next index is (index + 1) mod size. With three songs, index 2 gives 0, and a
            // song not in the list (-1) also gives 0.
            return sources.get((indexOf(current, sources) + 1) % sources.size());
        }

        @Override
        public Song previous(Song current, List<Song> sources, boolean force) {
            if (sources.isEmpty()) {
                return null;
            }
            int index = indexOf(current, sources);
            // At the head, or when not found, this wraps to the last song. With three songs, index
            // 0 or -1 gives 2.
            return sources.get(index <= 0 ? sources.size() - 1 : index - 1);
        }

        @Override
        public void clear() {
            // The rule keeps no state between calls.
        }
    }
}
