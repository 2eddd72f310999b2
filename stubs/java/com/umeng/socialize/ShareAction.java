// Stand-in for the Umeng share SDK (com.umeng.socialize): one share of an image or web page to a target; no share service is reached: each share is recorded (sharedActions(), for tests) and its listener answered on the main thread.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareAction {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<ShareAction> SHARED = Collections.synchronizedList(new ArrayList<ShareAction>());
    private static final List<ShareAction> PENDING = new ArrayList<>();

    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMImage image;
    private UMWeb web;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.image = image;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public SHARE_MEDIA getPlatform() {
        return platform;
    }

    public UMImage getImage() {
        return image;
    }

    public UMWeb getWeb() {
        return web;
    }

    /** The shares made so far, oldest first. */
    public static List<ShareAction> sharedActions() {
        synchronized (SHARED) {
            return new ArrayList<>(SHARED);
        }
    }

    /**
     * Shares to the platform: fails (onError) without a platform, without media or when the
     * platform's app is not installed; otherwise the share is recorded and onResult follows onStart.
     */
    public void share() {
        final Throwable failure = check();
        if (failure == null) {
            SHARED.add(this);
        }
        synchronized (PENDING) {
            PENDING.add(this);
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                UMShareListener listener;
                synchronized (PENDING) {
                    if (!PENDING.remove(ShareAction.this)) {
                        return;
                    }
                    listener = callback;
                }
                if (listener == null) {
                    return;
                }
                listener.onStart(platform);
                if (failure == null) {
                    listener.onResult(platform);
                } else {
                    listener.onError(platform, failure);
                }
            }
        });
    }

    private Throwable check() {
        if (platform == null) {
            return new IllegalStateException("no platform set");
        }
        if (image == null && web == null) {
            return new IllegalStateException("nothing to share");
        }
        if (!UMShareAPI.get(activity).isInstall(activity, platform)) {
            return new IllegalStateException(platform + " is not installed");
        }
        return null;
    }

    static void releasePending() {
        synchronized (PENDING) {
            PENDING.clear();
        }
    }
}
