/*
 * Runs one check-in task as a chain of steps: it composes two videos with FFmpeg, uploads the
 * composed output, uploads the recording, then sends the check-in request. The same CheckInTask
 * object travels through every step, and its type field is moved forward as each step succeeds.
 * Each step owns a fixed slice of the overall progress fraction. A client that binds through
 * CheckInBind can set progressListener to receive stage starts, progress, success and failure. Any
 * failure other than a CancelException reports to the listener, stops the service and shows a
 * message whose retry button hands the task back to CheckInBroadcastReceiver.
 */
package com.telrilio.parent.module.study

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Binder
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.view.View

import com.arthenica.mobileffmpeg.FFmpeg
import com.blankj.utilcode.util.FileUtils
import com.google.gson.Gson
import com.telrilio.parent.common.Constant
import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.module.checkin.CheckInActionType
import com.telrilio.parent.module.checkin.CheckInBroadcastReceiver
import com.telrilio.parent.module.checkin.bean.CheckInResult
import com.telrilio.parent.module.checkin.bean.CheckInTask
import com.telrilio.parent.module.checkin.model.CheckInModel
import com.telrilio.parent.module.common.UploadType
import com.telrilio.parent.module.common.bean.FileInfo
import com.telrilio.parent.utils.UploadManager
import com.jiongbull.jlog.JLog
import com.melmemex.utils.AppUtils
import com.melmemex.utils.ToastUtil
import com.wizchen.topmessage.TopMessage
import com.wizchen.topmessage.TopMessageManager

import io.reactivex.Observer
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import pub.devrel.easypermissions.EasyPermissions

class CheckInService : Service() {

    companion object {

        /**
         * Puts the parcelable task under the "checkInTask" extra, so onStartCommand dispatches on
         * the task's type.
         */
        fun start(context: Context, checkInTask: CheckInTask) {
            val intent = Intent(context, CheckInService::class.java)
            intent.putExtra("checkInTask", checkInTask)
            context.startService(intent)
        }

        /**
         * Sends only the boolean cancel extra. onStartCommand checks for "checkInTask" first, so
         * this intent reaches the cancel branch.
         */
        fun startCancel(context: Context) {
            val intent = Intent(context, CheckInService::class.java)
            intent.putExtra("checkInTaskCancel", true)
            context.startService(intent)
        }
    }

    /**
     * One binder instance is kept, and every onBind call returns it.
     */
    private val checkInBind = CheckInBind()

    /**
     * Set by a bound client. Every call on it is null-safe, so progress and results are dropped
     * while no client has set it.
     */
    var progressListener: ProgressListener? = null

    override fun onBind(intent: Intent?): IBinder? {
        JLog.e("onServiceConnected", "onBind")
        return checkInBind
    }

    override fun onUnbind(intent: Intent?): Boolean {
        JLog.e("onServiceConnected", "onUnbind")
        return super.onUnbind(intent)
    }

    /**
     * Gives a bound client the running service, so it can set progressListener and call cancel.
     */
    inner class CheckInBind : Binder() {
        fun getService(): CheckInService {
            return this@CheckInService
        }
    }

    /**
     * A null intent only stops the service. A task is run only when videoPath and recordVideoPath
     * are non-empty and videoLength is above zero. This check applies to every type, including the
     * upload and DO_CHECK_IN steps, and a task that fails it is cancelled.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        JLog.e("onServiceConnected", "onStartCommand-->>intent:${intent == null}")
        if (intent != null) {
            when {
                intent.hasExtra("checkInTask") -> {
                    val checkInTask = intent.getParcelableExtra<CheckInTask>("checkInTask")
                    JLog.e("onServiceConnected", "$checkInTask")
                    if (checkInTask != null) {
                        if (!checkInTask.videoPath.isNullOrEmpty() && !checkInTask.recordVideoPath.isNullOrEmpty() && checkInTask.videoLength > 0) {
                            when (checkInTask.type) {
                                CheckInActionType.CANCEL -> {
                                    cancel()
                                }
                                CheckInActionType.VIDEO_COMPOSITION -> {
                                    if (checkInTask.needSaveToAlbum) {
                                        // The scanner connects before composition starts, so it
                                        // can be connected by the time copyVideoToAlbum asks it to
                                        // scan. Its client callbacks only log.
                                        mediaScannerConnection = MediaScannerConnection(applicationContext, object : MediaScannerConnection.MediaScannerConnectionClient {
                                            override fun onScanCompleted(path: String?, uri: Uri?) {
                                                JLog.i("MediaScanner", "onScanCompleted")
                                            }

                                            override fun onMediaScannerConnected() {
                                            }
                                        })
                                        mediaScannerConnection?.connect()
                                    }
                                    doVideoComposition(checkInTask)
                                }
                                // The upload and check-in types resume the chain partway through,
                                // skipping the earlier steps.
                                CheckInActionType.UPLOAD_OUTPUT_FILE -> {
                                    if (!checkInTask.outputFile.isNullOrEmpty()) {
                                        uploadFile(checkInTask)
                                    }
                                }
                                CheckInActionType.UPLOAD_RECORD_FILE -> {
                                    if (!checkInTask.recordVideoPath.isNullOrEmpty()) {
                                        uploadFile(checkInTask)
                                    }
                                }
                                CheckInActionType.DO_CHECK_IN -> {
                                    doCheckIn(checkInTask)
                                }
                            }
                        } else {
                            cancel()
                        }
                    } else {
                        cancel()
                    }
                }
                intent.hasExtra("checkInTaskCancel") -> {
                    cancel()
                }
            }
        } else {
            stopSelf()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * The three weights add up to 0.98. The last 0.02 is reached only when the check-in request
     * succeeds and doCheckIn sends 1.0.
     */
    private val videoCompositionWeight = 0.58f
    private val uploadOutfileWeight = 0.20f
    private val uploadRecordFileWeight = 0.20f

    private fun doVideoComposition(checkInTask: CheckInTask) {
        checkInTask.type = CheckInActionType.VIDEO_COMPOSITION
        JLog.e("onServiceConnected", "progressListener:${progressListener == null}")
        progressListener?.onStart(checkInTask, 0.0f)
        // Divides by 1000 and truncates to Int, so a videoLength of 15500 gives 15.
        val videoLength = (checkInTask.videoLength / 1000).toInt()
        // Set before the work is subscribed, so a cancel during composition reaches FFmpeg.cancel.
        isProgressing = true
        // Each callback value is scaled into the composition slice, so 0.5 becomes 0.29. The value
        // is posted through handler so the listener is called on the main thread.
        videoComposition(this, checkInTask.videoPath, checkInTask.recordVideoPath, videoLength) {
            val progress = it * videoCompositionWeight
            handler.post {
                onProgress(progress)
            }
        }
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<String> {
                    // The string t is used as the output file path. The upload is started first,
                    // and the album copy follows it on the same main-thread call.
                    override fun onSuccess(t: String) {
                        isProgressing = false
                        onProgress(videoCompositionWeight)
                        JLog.i("videoComposition", "视频合成成功")
                        val file = File(t)
                        checkInTask.outputFile = t
                        checkInTask.type = CheckInActionType.UPLOAD_OUTPUT_FILE
                        uploadFile(checkInTask)
                        if (checkInTask.needSaveToAlbum) {
                            copyVideoToAlbum(file)
                        }

                    }

                    override fun onSubscribe(d: Disposable) {
                    }

                    // A CancelException is ignored here, so a user cancel shows no error and does
                    // not call the listener's onFail.
                    override fun onError(e: Throwable) {
                        isProgressing = false
                        JLog.i("videoComposition", "视频合成失败")
                        if (e !is CancelException) {
                            showFailMsg(checkInTask, "视频合成失败", "点击右侧按钮重试")
                            onCheckInFail(e)
                        }
                    }
                })
    }

    /**
     * Chooses the file and the progress window from the task type. For UPLOAD_RECORD_FILE the
     * window starts at 0.78 and spans 0.20, so an upload progress of 0.5 reports 0.88.
     */
    private fun uploadFile(checkInTask: CheckInTask) {
        val type: String
        val file: File?
        var startWeight = 0.0f
        var weight = 0.0f
        // Only UPLOAD_OUTPUT_FILE and UPLOAD_RECORD_FILE name a file. Any other type returns before
        // any upload starts.
        when (checkInTask.type) {
            CheckInActionType.UPLOAD_OUTPUT_FILE -> {
                type = "合成视频"
                startWeight = videoCompositionWeight
                weight = uploadOutfileWeight
                file = File(checkInTask.outputFile)
            }
            CheckInActionType.UPLOAD_RECORD_FILE -> {
                type = "录制视频"
                startWeight = videoCompositionWeight + uploadOutfileWeight
                weight = uploadRecordFileWeight
                file = File(checkInTask.recordVideoPath)
            }
            else -> {
                file = null
                type = "文件"
            }
        }
        if (file == null) return
        progressListener?.onStart(checkInTask, startWeight)
        // Any earlier upload is cancelled and replaced, so uploadManager holds only the current
        // upload for cancel to reach.
        uploadManager?.cancel()
        uploadManager = null
        uploadManager = UploadManager()
        uploadManager?.upload(file, UploadType.CHECK_IN_VIDEO) {
            onProgress(startWeight + it.toFloat() * weight)
        }?.subscribe(object : Observer<FileInfo> {
            override fun onComplete() {
            }

            override fun onSubscribe(d: Disposable) {
            }

            override fun onNext(t: FileInfo) {
                JLog.i("uploadOutFile", "上传${type}成功:$t")
                // Outside debug builds, the uploaded file is deleted once the server returns its
                // FileInfo.
                if (!AppUtils.isDebug(applicationContext)) {
                    file.delete()
                }
                onProgress(startWeight + weight)
                // A successful upload advances the task: after the output file it moves to
                // UPLOAD_RECORD_FILE and uploads the recording, and after the recording it moves to
                // DO_CHECK_IN and sends the check-in request.
                when (checkInTask.type) {
                    CheckInActionType.UPLOAD_OUTPUT_FILE -> {
                        checkInTask.outputFileInfo = t
                        checkInTask.type = CheckInActionType.UPLOAD_RECORD_FILE
                        uploadFile(checkInTask)
                    }
                    CheckInActionType.UPLOAD_RECORD_FILE -> {
                        checkInTask.recordFileInfo = t
                        checkInTask.type = CheckInActionType.DO_CHECK_IN
                        doCheckIn(checkInTask)
                    }
                }
            }

            override fun onError(e: Throwable) {
                JLog.e("uploadOutFile", "上传${type}失败:${e.message}")
                if (e !is CancelException) {
                    onCheckInFail(e)
                    showFailMsg(checkInTask, "上传${type}失败", "点击右侧按钮重试")
                }
            }

        })
    }

    /**
     * Starts the final stage at 0.98. On success it reports 1.0 and onSuccess, shows the success
     * message and stops the service.
     */
    private fun doCheckIn(checkInTask: CheckInTask) {
        progressListener?.onStart(checkInTask, videoCompositionWeight + uploadOutfileWeight + uploadRecordFileWeight)
        CheckInModel.doCheckIn(checkInTask)
                .subscribe(object : BaseSubscriber<CheckInResult>() {
                    override fun onSuccess(result: CheckInResult) {
                        onProgress(1.0f)
                        progressListener?.onSuccess(checkInTask)
                        JLog.i("doCheckIn", "打卡接口请求成功-->>${Gson().toJson(checkInTask)}")
                        TopMessageManager.showSuccess("可以去手机相册查看打卡视频哦！", "打卡成功", TopMessage.DURATION.MEDIUM)
                        stopSelf()
                    }

                    override fun onFail(throwable: Throwable) {
                        super.onFail(throwable)
                        JLog.e("doCheckIn", "打卡接口请求失败:$throwable")
                        onCheckInFail(throwable)
                        showFailMsg(checkInTask, "打卡失败", "点击右侧按钮重试")
                    }

                })
    }

    /**
     * The retry button passes the same task object to the receiver, with its type and any results
     * from finished steps. Retry therefore resumes at the step that failed. The callback uses
     * applicationContext, so it does not depend on this service, which has already stopped.
     */
    private fun showFailMsg(checkInTask: CheckInTask, title: String, message: String) {
        TopMessageManager.showError(message, title, object : TopMessage.RetryOrCancelCallback {
            override fun onCancelClick(self: View?) {
                //取消点击,无需要处理
            }

            override fun onRetryClick(self: View?) {
                //重试点击
                CheckInBroadcastReceiver.start(applicationContext, checkInTask)
            }

        })
    }

    /**
     * True only from the start of composition until its onSuccess or onError. It is read by
     * cancel.
     */
    private var isProgressing = false

    /**
     * FFmpeg is only cancelled while isProgressing (composing) is set. An upload in flight is
     * cancelled whatever the flag, and the service always stops.
     */
    fun cancel() {
        uploadManager?.cancel()
        if (isProgressing) {
            isProgressing = false
            FFmpeg.cancel()
        }
        stopSelf()
    }

    /**
     * Public so progress can be forwarded from the composition callback and from the upload
     * callbacks through the same listener.
     */
    fun onProgress(progress: Float) {
        progressListener?.onProgress(progress)
    }

    /**
     * Notifies the listener and then stops the service. Callers show the retry message after this
     * call returns.
     */
    private fun onCheckInFail(throwable: Throwable) {
        progressListener?.onFail(throwable)
        stopSelf()
    }

    private var uploadManager: UploadManager? = null

    private var mediaScannerConnection: MediaScannerConnection? = null

    /**
     * Copies the file into the public DCIM directory under the same file name, then asks the
     * scanner to index it with its MIME type. Without storage permission, or if the copy fails,
     * only a toast is shown.
     */
    private fun copyVideoToAlbum(file: File) {
        if (EasyPermissions.hasPermissions(this, *Constant.Permission.STORAGE_PERMISSION)) {
            val newFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), file.name)
            val copySuccess = FileUtils.copy(file, newFile)
            if (copySuccess) {
                JLog.i("MediaScanner", "复制文件成功")
                mediaScannerConnection?.scanFile(newFile.absolutePath, com.melmemex.utils.FileUtils.getMimeType(newFile))
            } else {
                JLog.i("MediaScanner", "复制文件失败")
                ToastUtil.toast(this, "保存到系统相册失败")
            }
        } else {
            ToastUtil.toast(this, "保存到系统相册失败,请到设置里面手动允许app访问存储空间")
        }
    }

    /**
     * Created with the no-argument constructor while the service is being constructed, which
     * happens on the main thread, so posted work runs on the main looper.
     */
    val handler = Handler()

    /**
     * Releases the scanner connection opened for saving to the album, if one was opened.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mediaScannerConnection != null) {
            mediaScannerConnection!!.disconnect()
            mediaScannerConnection = null
        }
    }

    /**
     * onStart receives the progress fraction at which a stage begins: 0 for composition, 0.58 for
     * the output upload, 0.78 for the recording upload and 0.98 for the check-in request.
     */
    interface ProgressListener {
        fun onStart(checkInTask: CheckInTask, progress: Float)
        fun onProgress(progress: Float)
        fun onSuccess(checkInTask: CheckInTask)
        fun onFail(exception: Throwable)
    }
}
