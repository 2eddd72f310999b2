/*
 * Uploads a file in two steps: it asks the app's API for an upload token and object key for the
 * upload type and file name, then sends the file with the Qiniu SDK to a zone built from the API
 * URL's host. Each call returns an Observable that emits the server's FileInfo once, or an error.
 * The volatile cancel flag is reset by each upload call and read by the SDK, so cancel() affects
 * whichever upload on this instance is running.
 */
package com.telrilio.parent.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telrilio.parent.common.MyApp
import com.telrilio.parent.module.common.Repository
import com.telrilio.parent.module.common.bean.FileInfo
import com.telrilio.parent.module.study.CancelException
import com.jiongbull.jlog.JLog
import com.melmemex.http.APiException
import com.melmemex.http.HttpResult
import com.melmemex.http.transformer.RxSchedulerHelper
import com.qiniu.android.common.FixedZone
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UploadOptions
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import java.io.File
import java.net.URL

class UploadManager {
    /**
     * Volatile so that a write from cancel() on one thread is seen when the SDK checks for
     * cancellation.
     */
    @Volatile
    private var cancelFlag = false

    /**
     * Uses the file's absolute path as the source and its name as the file name sent with the
     * token request.
     */
    fun upload(file: File, uploadType: String, progressListener: ((Double) -> Unit)? = null): Observable<FileInfo> {
        return upload(file.absolutePath, file.name, uploadType, progressListener)
    }

    fun upload(filePath: String, fileName: String, uploadType: String, progress: ((percent: Double) -> Unit)? = null): Observable<FileInfo> {
        // Reset here so a cancel left over from an earlier upload does not stop this one at once.
        cancelFlag = false
        return Repository.commonApi.getQiNiuToken(uploadType, fileName).compose(RxSchedulerHelper.io_main())
                .flatMap { result ->
                    if (result.isSuccess) {
                        val token = result.result?.token
                        // A missing key falls back to an empty string rather than null.
                        val key = result.result?.fileKey ?: ""
                        Observable.create(ObservableOnSubscribe<FileInfo> { emitter ->
                            // The upload host is the API server's (host:port of the app's API setting).
                            val zone = FixedZone(arrayOf(URL(MyApp.getInstance().mApiUrl).authority))
                            // With no progress listener the options are null, so there are no
                            // progress callbacks and the cancel flag is never checked.
                            com.qiniu.android.storage.UploadManager(Configuration.Builder().zone(zone).build()).put(filePath, key, token, { _, info, response ->
                                JLog.e("getQiNiuToken", "\nresponseInfo:$info\nresponse:$response")
                                // A transfer that is OK can still carry a failed business result,
                                // which becomes APiException with the server's code and message.
                                if (info.isOK) {
                                    val r = Gson().fromJson<HttpResult<FileInfo>>(response.toString(),
                                            object : TypeToken<HttpResult<FileInfo>>() {}.type)
                                    if (r.isSuccess) {
                                        emitter.onNext(r.result)
                                    } else {
                                        emitter.onError(APiException(r.code, r.message))
                                    }
                                    // If onError was called just above, this call has no effect
                                    // because the emitter has already terminated.
                                    emitter.onComplete()

                                } else {
                                    // Cancellation becomes CancelException so that callers can
                                    // tell it apart from a real failure.
                                    if (info.isCancelled) {
                                        emitter.onError(CancelException())
                                    } else {
                                        emitter.onError(Exception(info.error))
                                    }
                                }
                            }, if (progress == null) null else UploadOptions(null, null,
                                    false, { _, percent -> progress(percent) }, { cancelFlag }))

                        })
                    } else {
                        // The token request itself returned a failed business result, so the
                        // upload never starts.
                        Observable.error(APiException(result.code, result.message))
                    }
                }.compose(RxSchedulerHelper.io_main())
    }

    fun cancel() {
        cancelFlag = true
    }

}
