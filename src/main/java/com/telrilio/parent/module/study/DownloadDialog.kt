/*
 * Shows a progress dialog that downloads the video at the passed entity's URL with OkDownload and
 * then opens RecordingActivity on the saved file. newInstance packs the entity, month test and
 * class into arguments, and onViewCreated reads them back and starts the download. Listener
 * callbacks drive updateDownloadProgress and close the dialog on success or error. The file is
 * first written under the fixed name "temp" in the download directory, then renamed to a name
 * derived from the URL. onDestroyView cancels the held task, and callbacks that arrive after the
 * view is gone return early or find no views.
 */
package com.telrilio.parent.module.study

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.telrilio.parent.R
import com.telrilio.parent.module.common.getCheckInDownloadDir
import com.telrilio.parent.module.media.bean.ResourceVideoEntity
import com.telrilio.parent.module.study.bean.InstClass
import com.telrilio.parent.module.study.bean.MonthTest
import com.jiongbull.jlog.JLog
import com.liulishuo.magicprogresswidget.MagicProgressCircle
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.OkDownload
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.connection.DownloadOkHttp3Connection
import com.liulishuo.okdownload.core.listener.DownloadListener3
import com.melmemex.app.BaseDialogFragment
import com.melmemex.utils.DisplayUtil
import com.melmemex.utils.MD5Utils
import com.melmemex.utils.ToastUtil
import com.melmemex.widget.SpecialTextView
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.TimeUnit

class DownloadDialog : BaseDialogFragment() {

    companion object {
        var TAG = "DownloadDialog"
        /**
         * The bundle keys must match those read in onViewCreated; any of the three values may be
         * null and is passed on to RecordingActivity as is.
         */
        fun newInstance(videoEntity: ResourceVideoEntity?, monthTest: MonthTest?, instClass: InstClass?): DownloadDialog {
            val dialog = DownloadDialog()
            val bundle = Bundle()
            bundle.putParcelable("data", videoEntity)
            bundle.putParcelable("monthTest", monthTest)
            bundle.putParcelable("classId", instClass)
            dialog.arguments = bundle
            return dialog
        }
    }

    private var videoEntity: ResourceVideoEntity? = null
    private var monthTest: MonthTest? = null
    private var instClass: InstClass? = null
    /**
     * Kept so onDestroyView can cancel the running download.
     */
    private var mDownloadTask: DownloadTask? = null
    override fun getLayoutId(): Int {
        return R.layout.dialog_download
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        videoEntity = arguments?.getParcelable("data")
        monthTest = arguments?.getParcelable("monthTest")
        instClass= arguments?.getParcelable("classId")
        val videoUrl = videoEntity?.videoUrl
        OkDownload.Builder(getContext())
                .connectionFactory(
                        DownloadOkHttp3Connection.Factory()
                                .setBuilder(OkHttpClient.Builder()
                                        .connectTimeout((5 * 1000).toLong(), TimeUnit.MILLISECONDS)
                                        .readTimeout((2 * 1000).toLong(), TimeUnit.MILLISECONDS)
                                        .writeTimeout((2 * 1000).toLong(), TimeUnit.MILLISECONDS)))
        // Starts the circle and text at 0% before any progress callback arrives.
        updateDownloadProgress(0F)
        // A null or empty URL gives nothing to download, so the dialog closes at once.
        if (!videoUrl.isNullOrEmpty()) {
            downloadFile(videoUrl)
        } else {
            dismissAllowingStateLoss()
        }
    }

    private fun downloadFile(downloadUrl: String) {
        val context = getContext()
        val downloadDir = getCheckInDownloadDir(context) //目标文件夹
        // The final name comes from MD5Utils.stringToMD5 of the URL and is only applied by the
        // rename in completed.
        val fileName = MD5Utils.stringToMD5(downloadUrl)
        val downloadFile = File(downloadDir, fileName)
        // Every download writes to "temp" in the same directory, and
        // setPassIfAlreadyCompleted(false) makes it download again even when a completed file
        // already exists; progress is reported at most every 50 ms.
        mDownloadTask = DownloadTask.Builder(downloadUrl, downloadDir)
                .setFilename("temp")
                .setMinIntervalMillisCallbackProcess(50) /*等待的时间间隔*/.setPassIfAlreadyCompleted(false).build()
        mDownloadTask?.enqueue(object : DownloadListener3() {
            override fun warn(task: DownloadTask) {
            }

            override fun retry(task: DownloadTask, cause: ResumeFailedCause) {
                JLog.e("DownloadTask", "retry")
            }

            override fun completed(task: DownloadTask) {
                JLog.e("DownloadTask", "completed")
                // A callback queued before the view was destroyed belongs to a closed dialog.
                if (view == null) return

                //重命名文件
                val tempFile = File(downloadDir, "temp")
                // renameTo returns false instead of throwing, so a failed rename shows the failure
                // toast and the recording screen is not opened.
                if (tempFile.renameTo(downloadFile)) {
                    RecordingActivity.start(getContext(), downloadFile.absolutePath, videoEntity,monthTest,instClass)
                } else {
                    ToastUtil.toast(getContext(), "下载失败")
                }
                // Closes the dialog whether or not the rename succeeded.
                dismissAllowingStateLoss()
            }

            override fun connected(task: DownloadTask, blockCount: Int, currentOffset: Long, totalLength: Long) {
                JLog.e("DownloadTask", "connected")
            }

            override fun progress(task: DownloadTask, currentOffset: Long, totalLength: Long) {
                // A total length of zero or less means the size is unknown, so the progress stays
                // at 0 rather than dividing by it; for example, 512 of 2048 bytes gives 0.25.
                if (totalLength > 0) {
                    updateDownloadProgress(currentOffset / totalLength.toFloat())
                } else {
                    updateDownloadProgress(0F)
                }
            }

            override fun error(task: DownloadTask, e: Exception) {
                if (view == null) return
                dismissAllowingStateLoss()
                JLog.e("DownloadTask", "error:$e")
                ToastUtil.toast(getContext(), "下载失败")
            }

            override fun canceled(task: DownloadTask) {
                JLog.e("DownloadTask", "canceled")
            }

            override fun started(task: DownloadTask) {
                JLog.e("DownloadTask", "started")
            }
        })
    }

    /**
     * percent runs from 0 to 1; the text truncates it, so 0.257 shows "25%", while the circle gets
     * the raw fraction.
     */
    private fun updateDownloadProgress(percent: Float) {
        // A callback that arrives after the view is gone finds no view and changes nothing.
        val tv_progress = view?.findViewById<SpecialTextView?>(R.id.tv_progress)
        tv_progress?.let {
            it.text = "${(percent * 100).toInt()}%"
        }
        val progressbar = view?.findViewById<MagicProgressCircle?>(R.id.progressbar)
        progressbar?.setPercent(percent)
    }

    override fun onResume() {
        super.onResume()
        val window = dialog?.window
        if (window != null) {
            val attributes = window.attributes
            val displayInfo = DisplayUtil.getDisplayInfo(context)
            // Integer arithmetic sets the dialog to five sixths of the display width, so a width
            // of 1080 gives 900; the height follows the content.
            attributes.width = 5 * displayInfo.width / 6
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = attributes
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the download when the view goes away; callbacks queued before that find no view.
        mDownloadTask?.cancel()
    }
}
