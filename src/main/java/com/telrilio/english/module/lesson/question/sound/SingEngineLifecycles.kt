/*
 * Declares the callbacks a recording session reports to listeners: start, evaluation result with
 * its type, playback end, stop and cancel. OnSingEngineAdapter gives all five empty bodies, so a
 * listener overrides only what it needs.
 */
package com.telrilio.english.module.lesson.question.sound

import org.json.JSONObject

/**
 * 录音的生命周期接口
 * */
interface SingEngineLifecycles {

    /**
     * 录音开始
     * */
    fun onRecordBegin()

    /**
     * 返回结果
     * */
    fun onResult(jsonObject: JSONObject, evalType: Int? = 1)

    /**
     * 回放结束
     * */
    fun onRecordPlayOver()

    /**
     * 录音停止
     * */
    fun onRecordStop()

    /**
     * 录音被取消
     * */
    fun onCancel()

    abstract class OnSingEngineAdapter : SingEngineLifecycles {
        override fun onRecordBegin() {
        }

        override fun onResult(jsonObject: JSONObject, evalType: Int?) {
        }

        override fun onRecordPlayOver() {
        }

        override fun onRecordStop() {
        }

        override fun onCancel() {
        }
    }
}
