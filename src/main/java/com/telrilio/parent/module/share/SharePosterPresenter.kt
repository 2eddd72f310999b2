/*
 * Builds a study-report poster image and hands it to ShareManager for a chosen platform. share
 * checks the target app first, then getShareData loads the student's report and renders it through
 * a PosterViewHolder. The holder's ready callback passes the bitmap to doGeneratePosterImage,
 * which writes it to a File off the main thread and then shares that file. One progress dialog
 * covers the whole chain. release disposes the stored subscriptions and frees ShareManager, so the
 * host should call it when it goes away.
 */
package com.telrilio.parent.module.share

import android.graphics.Bitmap

import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.module.common.Repository
import com.telrilio.parent.module.study.bean.StudentStudyReport
import com.melmemex.app.BaseActivity
import com.melmemex.http.RxjavaUtils
import com.melmemex.http.transformer.RxSchedulerHelper
import com.melmemex.utils.ToastUtil
import com.melmemex.widget.ProgressDialog
import com.umeng.socialize.bean.SHARE_MEDIA

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

class SharePosterPresenter(private val context: BaseActivity) {

    /**
     * Stored so release can cancel poster-file generation still in flight.
     */
    private var generatePosterImageDisposable: Disposable? = null
    private var generateQcodeDisposable: Disposable? = null
    internal var networkDisposable: Disposable? = null
    internal var progressDialog: ProgressDialog? = null

    /**
     * If ShareManager reports the app is not installed, nothing happens and no dialog is shown.
     */
    fun share(platform: SHARE_MEDIA) {
        val isInstall = ShareManager
                .checkInstall(context, platform)
        if (isInstall) {
            getShareData(platform)
        }
    }

    private fun getShareData(platform: SHARE_MEDIA) {
        // Created once and reused on later shares.
        if (progressDialog == null) {
            progressDialog = context.getProgressDialog(false)
        }
        progressDialog?.show()
        // The dialog stays up through both the fetch and poster rendering. Only a fetch failure, a
        // finished file or a generation error dismisses it.
        Repository.studyApi.getStudentStudyReport()
                .compose(RxSchedulerHelper.io_main())
                .subscribe(object : BaseSubscriber<StudentStudyReport>() {
                    override fun onSuccess(t: StudentStudyReport?) {
                        run {
                            // A fresh holder on each success. The listener is set before init, so
                            // the rendered bitmap is routed to doGeneratePosterImage with the same
                            // platform.
                            val poster = PosterViewHolder(context)
                            poster.posterImageListener = (object : PosterViewHolder.PosterImageListener {
                                override fun onPosterImageReady(bitmap: Bitmap) {
                                    doGeneratePosterImage(bitmap, platform)
                                }
                            })
                            // The report may be null and is passed on unchanged.
                            poster.init(t)
                        }
                    }

                    override fun onFail(e: Throwable) {
                        super.onFail(e)
                        progressDialog?.dismiss()
                    }

                    override fun onSubscribe(d: Disposable) {
                        super.onSubscribe(d)
                        // Kept so release can cancel the request.
                        networkDisposable = d
                    }
                })
    }

    internal fun doGeneratePosterImage(bitmap: Bitmap, platform: SHARE_MEDIA) {
        // File writing runs on the io scheduler and results arrive on the main thread, where the
        // dialog and share calls happen.
        generatePosterImage(context, bitmap)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<File> {
                    override fun onSuccess(file: File) {
                        progressDialog?.dismiss()
                        ShareManager.shareImage(context, file, platform)
                    }

                    override fun onSubscribe(d: Disposable) {
                        generatePosterImageDisposable = d
                    }

                    override fun onError(e: Throwable) {
                        progressDialog?.dismiss()
                        // On failure the user sees a toast and nothing is shared.
                        ToastUtil.toast(context, "生成海报失败") }
                })
    }

    /**
     * Safe order is dialog first, then subscriptions, then ShareManager, each for this presenter's
     * context.
     */
    fun release() {
        progressDialog?.dismiss()
        RxjavaUtils.disposableRequest(networkDisposable)
        RxjavaUtils.disposableRequest(generateQcodeDisposable)
        RxjavaUtils.disposableRequest(generatePosterImageDisposable)
        ShareManager.release(context)
    }
}
