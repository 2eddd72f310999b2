/*
 * Lazily builds one process-wide ExoPlayer SimpleCache in an audio_cache folder under the app's
 * external cache path, evicting least recently used entries past 512 MB.
 */
package com.telrilio.parent.music;

import android.util.Log;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.PathUtils;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

public class VideoCache {

    private static final String TAG = VideoCache.class.getSimpleName();

    private static SimpleCache sDownloadCache;


    public static SimpleCache getInstance() {
        if (sDownloadCache == null) {
            File cacheFile = new File(PathUtils.getExternalAppCachePath(), "audio_cache");
            FileUtils.createOrExistsDir(cacheFile);
            Log.d(TAG, "PlayerWrapper() cache file:" + cacheFile.getAbsolutePath());
            // Cache up to 512 MB of media
            sDownloadCache = new SimpleCache(cacheFile, new LeastRecentlyUsedCacheEvictor(512L * 1024 * 1024));
        }
        // Every later call returns the same instance, so all callers share one folder and one 512
        // MB limit.
        return sDownloadCache;
    }
}
