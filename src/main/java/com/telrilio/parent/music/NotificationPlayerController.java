/*
 * Keeps a single playback notification under a fixed ID, so each show call replaces the last one
 * and cancel removes it. Its only action is a broadcast carrying a play/pause key-up event, and
 * isPlaying picks the action's icon and label.
 */
package com.telrilio.parent.music;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.telrilio.parent.R;

/**
 * The playback notification of PlayManager: the song's name and a play/pause button, which sends
 * the media key to RemoteControlReceiver.
 */
public class NotificationPlayerController {

    /**
     * On Android 8.0 and later, creating a channel with an existing ID makes no new channel, so
     * show can create it on every call.
     */
    private static final String CHANNEL_ID = "play_control";
    /**
     * show and cancel share this ID, so they act on the same notification.
     */
    private static final int NOTIFICATION_ID = 0x504d;

    public void show(Context context, Song song, boolean isPlaying) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "播放控制", NotificationManager.IMPORTANCE_LOW));
        }
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setClass(context, RemoteControlReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent that already
        // exists. FLAG_IMMUTABLE exists from API 23 on, and Android 12 and later require every
        // PendingIntent to state its mutability.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent toggleIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
        // setOnlyAlertOnce stops the repeated notify calls on each play/pause change from alerting
        // again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(song.getSongName())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                // While playing it cannot be swiped away.
                .setOngoing(isPlaying)
                .addAction(isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        isPlaying ? "暂停" : "播放", toggleIntent);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    public void cancel(Context context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }
}
