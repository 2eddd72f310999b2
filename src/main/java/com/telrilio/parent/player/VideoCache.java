/*
 * Lazily creates one process-wide SimpleCache in the app's cache directory, which SimplePlayer
 * wraps around network sources so fetched media can be reused.
 */
package com.telrilio.parent.player;

import android.content.Context;

import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

public class VideoCache {

    private static final String TAG = VideoCache.class.getSimpleName();

    private static SimpleCache sDownloadCache;

    public static SimpleCache getInstance(Context context){
        if(sDownloadCache == null) {
            // The evictor removes the least recently used content once the cache exceeds 512 *
            // 1024 * 1024 bytes, that is 512 MiB.
            sDownloadCache = new SimpleCache(context.getCacheDir(), new LeastRecentlyUsedCacheEvictor(512 * 1024 * 1024));
        }
        return sDownloadCache;
    }
}
