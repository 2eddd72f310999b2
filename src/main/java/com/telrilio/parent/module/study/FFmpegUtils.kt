/*
 * Combines a video with a recording into one MP4 and exposes the work as a Single. When
 * subscribed, it sets global FFmpeg log and statistics callbacks, then runs a blocking FFmpeg
 * command that scales and crops both inputs to 720x640, stacks them vertically and mixes both
 * audio tracks. Statistics turn into a progress fraction for the optional listener. The Single
 * emits the output path in external cache on success, CancelException on cancel, and a plain
 * Exception for any other return code.
 */
package com.telrilio.parent.module.study

import android.annotation.SuppressLint
import android.content.Context
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL
import com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS
import com.arthenica.mobileffmpeg.FFmpeg
import com.arthenica.mobileffmpeg.LogMessage
import com.arthenica.mobileffmpeg.Statistics
import com.blankj.utilcode.util.ConvertUtils
import com.jiongbull.jlog.JLog
import io.reactivex.Single
import java.io.File
import java.util.UUID

@SuppressLint("CheckResult")
fun videoComposition(context: Context, videoPath: String, recordVideoPath: String?, videoLength: Int, progressListener: ((Float) -> Unit)? = null): Single<String> {
    // FFmpeg.execute blocks, so the encoding runs on whatever thread subscribes.
    return Single.create<String> {
        JLog.e("FFmpeg", "开始视频合成")
        val currentTimeMillis = System.currentTimeMillis()
        val outputFileName = UUID.randomUUID().toString() + ".mp4"
        val outputFile = File(context.externalCacheDir, outputFileName).absolutePath
        JLog.i("doVideoComposition", "videoPath:" + videoPath + "\nrecordVideoPath:" + recordVideoPath + "\noutputFile:" + outputFile + "\nvideoLength:" + videoLength)
        Config.enableLogCallback { message: LogMessage -> JLog.i("FFmpeg", message.text) }
        // Clears the counters from any earlier run so time restarts at zero for this one.
        Config.resetStatistics()
        Config.enableStatisticsCallback { newStatistics: Statistics? ->
            newStatistics?.apply {
                val time = newStatistics.time
                var videoCompositionPercent = 0f
                // videoLength is in seconds and the statistics time is in milliseconds; with 30 s,
                // a time of 15000 gives 0.5. Values above 1 are reported as 1, and a length of 0
                // leaves the progress at 0.
                val videoLengthMillis = videoLength * 1000
                if (videoLengthMillis > 0) {
                    videoCompositionPercent = time.toFloat() / videoLengthMillis
                }
                JLog.i("FFmpeg", "videoCompositionPercent:$videoCompositionPercent")
                progressListener?.invoke(if (videoCompositionPercent > 1) 1f else videoCompositionPercent)
                JLog.i("FFmpeg", "StatisticsCallback-->>" +
                        "size:" + ConvertUtils.byte2FitMemorySize(size) +
                        ",time:" + time +
                        ",speed:" + speed)
            }
        }
        // The first input is padded to twice its height and the second is overlaid at y = h, which
        // puts it below the first; the output is H.264 at 800k and NTSC frame rate.
        val rc = FFmpeg.execute("-i $videoPath -i $recordVideoPath " + "-c:v libx264 -r ntsc -b:v 800k " + "-filter_complex \"[0:v]scale=720:640:force_original_aspect_ratio=increase,crop=720:640[video1];" + "[1:v]scale=720:640:force_original_aspect_ratio=increase,crop=720:640[video2];" + "[video1]pad=iw:ih*2[a];" + "[a][video2]overlay=0:h[video]" + ";" + "[0:a][1:a]amix=inputs=2[audio]\" -map [video] -map [audio] " + "-bufsize 800k " + "-preset superfast " + " " + outputFile)
        when (rc) {
            RETURN_CODE_SUCCESS -> it.onSuccess(outputFile)
            RETURN_CODE_CANCEL -> it.onError(CancelException())
            else -> it.onError(Exception())
        }
        JLog.i("FFmpeg", "结束视频合成:" + rc + ",耗时:" + (System.currentTimeMillis() - currentTimeMillis) / 1000 + "秒")
    }
}
