package com.telrilio.parent.module.share

import android.app.Activity
import com.melmemex.utils.ToastUtil
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import java.io.File

/**
 * Shares to WeChat through Umeng and tells the user how the share went.
 */
object ShareManager {

    /**
     * Whether the platform's app is installed; if not, the user is told so.
     */
    fun checkInstall(activity: Activity, platform: SHARE_MEDIA): Boolean {
        val installed = UMShareAPI.get(activity).isInstall(activity, platform)
        if (!installed) {
            ToastUtil.toast(activity, "请先安装微信")
        }
        return installed
    }

    fun shareImage(activity: Activity, file: File, platform: SHARE_MEDIA) {
        // The outcome reaches the user only as a toast from ShareListener. Nothing is returned to
        // the caller.
        ShareAction(activity)
            .setPlatform(platform)
            .withMedia(UMImage(activity, file))
            .setCallback(ShareListener(activity))
            .share()
    }

    /**
     * Shares a link card; the thumbnail is the image at shareInfo.thumbImage, if any.
     */
    fun shareWebPage(activity: Activity, shareInfo: ShareInfo, platform: SHARE_MEDIA) {
        val web = UMWeb(shareInfo.url)
        web.title = shareInfo.title
        web.description = shareInfo.description
        // A null or empty thumbnail path is skipped, and the card is shared without a thumbnail.
        if (!shareInfo.thumbImage.isNullOrEmpty()) {
            web.setThumb(UMImage(activity, shareInfo.thumbImage))
        }
        ShareAction(activity)
            .setPlatform(platform)
            .withMedia(web)
            .setCallback(ShareListener(activity))
            .share()
    }

    /**
     * Call when the sharing screen goes away, so no pending share calls back into it.
     */
    fun release(activity: Activity) {
        UMShareAPI.get(activity).release()
    }

    /**
     * The activity is held for the toasts until the share ends. release() drops pending callbacks.
     */
    private class ShareListener(private val activity: Activity) : UMShareListener {
        /**
         * Nothing is shown when the share starts. Only the outcome is reported.
         */
        override fun onStart(platform: SHARE_MEDIA) {}

        override fun onResult(platform: SHARE_MEDIA) {
            ToastUtil.toast(activity, "分享成功")
        }

        override fun onError(platform: SHARE_MEDIA, t: Throwable) {
            ToastUtil.toast(activity, "分享失败")
        }

        override fun onCancel(platform: SHARE_MEDIA) {
            ToastUtil.toast(activity, "分享已取消")
        }
    }
}
