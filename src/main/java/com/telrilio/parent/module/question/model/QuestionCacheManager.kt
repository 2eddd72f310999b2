/*
 * Caches the current question set as a JSON file: saveLastQuestion serializes the entity with Gson
 * and passes the write to the app's executeThread, getLastLearnQuestion reads and parses that same
 * file on the calling thread, and clear empties the directory returned by
 * getCourseQuestionResFile.
 */
package com.telrilio.parent.module.question.model

import android.text.TextUtils

import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.GsonUtils
import com.google.gson.JsonSyntaxException
import com.telrilio.parent.common.AppStorageHelper
import com.telrilio.parent.common.MyApp
import com.telrilio.parent.module.question.bean.QuestionEntity

object QuestionCacheManager {


    /**
     * 在后台线程把答题信息保存到本地json文件
     */
    fun saveLastQuestion(questionEntity: QuestionEntity) {
        MyApp.getInstance().executeThread(Runnable {
            FileIOUtils.writeFileFromString(AppStorageHelper.getCourseQuestionJsonFile(), GsonUtils.toJson(questionEntity))
        })
    }

    /**
     * 获取上次保存的答题
     */
    fun getLastLearnQuestion(): QuestionEntity? {
        val json = FileIOUtils.readFile2String(AppStorageHelper.getCourseQuestionJsonFile())
        var jsonEntity: QuestionEntity? = null
        try {
            // A missing or empty file yields null without attempting a parse.
            jsonEntity = if (TextUtils.isEmpty(json)) {
                null
            } else {
                GsonUtils.fromJson(json, QuestionEntity::class.java)
            }
        } catch (e: JsonSyntaxException) {
            //解析出错
            e.printStackTrace()
        }

        // Stays null if parsing threw, so callers see corrupt JSON the same as having no cache.
        return jsonEntity
    }

    /**
     * 清理缓存的答题文件
     */
    fun clear() {
        FileUtils.deleteAllInDir(AppStorageHelper.getCourseQuestionResFile())
    }
}
