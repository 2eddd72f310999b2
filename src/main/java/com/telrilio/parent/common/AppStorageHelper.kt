/*
 * Builds per-child storage locations under a userdata directory, using the current child's id, or
 * "nobody" when there is no current child. The cache and class recording directories are tried
 * under external app files first. They fall back to internal app files when the external directory
 * can't be created, and the question json file is placed in the cache directory.
 */
package com.telrilio.parent.common

import android.content.Context
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.Utils
import com.xs.utils.AiUtil
import java.io.File

object AppStorageHelper {

    /**
     * 声音录制的路径
     */
    fun getSoundRecordPath(context: Context): String {
        val currentChild = UserManager.getCurrentChild(context)
        // Unlike the other paths, this one comes from AiUtil's files dir, is returned as a string
        // ending in a slash, and is not created here.
        return AiUtil.getFilesDir(context).path + "/userdata/${currentChild?.id ?: "nobody"}/sound_record/"
    }

    /**
     * 缓存题目资源的目录
     */
    fun getCourseQuestionResFile(): File {
        var file = File(
            PathUtils.getExternalAppFilesPath(),
            "userdata/${UserManager.getCurrentChild(Utils.getApp())?.id ?: "nobody"}/cache_question"
        )
        if (!FileUtils.createOrExistsDir(file)) {
            file = File(
                PathUtils.getInternalAppFilesPath(),
                "userdata/${UserManager.getCurrentChild(Utils.getApp())?.id ?: "nobody"}/cache_question"
            )
        }
        return file
    }

    /**
     * 课程题目的描述文件
     */
    fun getCourseQuestionJsonFile(): File? {
        val courseQuestionResFile = getCourseQuestionResFile()
        var file = File(courseQuestionResFile, "data.json")
        // If data.json can't be made in the chosen directory, it retries under internal storage.
        // Null means that neither the internal directory nor the file there could be created.
        if (!FileUtils.createOrExistsFile(file)) {
            val internalAppFilesPath = File(
                PathUtils.getInternalAppFilesPath(),
                "userdata/${UserManager.getCurrentChild(Utils.getApp())?.id ?: "nobody"}/cache_question"
            )
            if (!FileUtils.createOrExistsDir(internalAppFilesPath)) {
                return null
            }
            file = File(internalAppFilesPath, "data.json")
            if (!FileUtils.createOrExistsFile(file)) {
                return null
            }
        }
        return file
    }

    /**
     * 上课录音存储路径
     */
    fun getClassRecordVoiceFile(): File {
        var file = File(
        PathUtils.getExternalAppFilesPath(),
        "userdata/${UserManager.getCurrentChild(Utils.getApp())?.id ?: "nobody"}/classrecord"
    )
        if (!FileUtils.createOrExistsDir(file)) {
            file = File(
                PathUtils.getInternalAppFilesPath(),
                "userdata/${UserManager.getCurrentChild(Utils.getApp())?.id ?: "nobody"}/classrecord"
            )
        }
        return file
    }

}
