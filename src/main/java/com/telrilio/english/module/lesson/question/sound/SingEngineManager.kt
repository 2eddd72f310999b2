/*
 * Wraps one evaluation engine in a process-wide singleton that is also the engine's own listener.
 * init configures the engine on a worker thread. startRecord turns a reference text and evaluation
 * type into a start configuration. The engine's callbacks are forwarded to every registered
 * SingEngineLifecycles listener. onReady sets mIsReady, which gates stop, cancel, playback and
 * release but not startRecord. mCurEvalType travels with each result so a listener can pass both
 * to parseResult. mCanceled keeps the stop that follows a cancel from reaching listeners.
 * Listeners can only be added after init creates the list, and release drops them.
 */
package com.telrilio.english.module.lesson.question.sound

import android.content.Context
import android.util.Log
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.SPUtils
import com.constraint.CoreProvideTypeEnum
import com.constraint.OffLineSourceEnum
import com.constraint.ResultBody
import com.google.gson.Gson
import com.telrilio.english.module.lesson.question.sound.bean.BaseResultModel
import com.telrilio.parent.common.AppStorageHelper
import com.telrilio.parent.module.question.sound.config.EvalTargetType
import com.telrilio.parent.module.question.sound.config.WordConfig
import com.telrilio.parent.module.question.sound.util.JsonUtils
import com.jiongbull.jlog.JLog
import com.xs.BaseSingEngine
import com.xs.SingEngine
import com.xs.impl.OnEndCallback
import org.json.JSONObject

/**
 * Implements the engine's callback interfaces itself, so this one instance receives every engine
 * event and fans it out to mListeners.
 */
class SingEngineManager private constructor() : BaseSingEngine.OnRealTimeResultListener, BaseSingEngine.AudioErrorCallback,
        OnEndCallback, BaseSingEngine.EvalReturnTokenIdCallback {

    private val TAG = "SingEngineManager"
    /**
     * Null before init and after release; while null, adding, removing and every notification
     * silently do nothing.
     */
    private var mListeners: MutableList<SingEngineLifecycles>? = null
    private var mSingEngine: SingEngine? = null
    /**
     * Set true only by onReady; nothing in this class sets it back to false.
     */
    private var mIsReady: Boolean = false
    /**
     * Maps a symbol's inner text to the refText sent for ALPHA evaluation; filled by getSymbolsMap
     * during init.
     */
    private lateinit var mAlphaMap: MutableMap<String, String>
    /**
     * Type of the last recording that started without error; handed to listeners with every
     * result.
     */
    private var mCurEvalType: Int? = 1
    /**
     * True from cancel until the next onRecordStop, onBegin, onReady or playBack.
     */
    private var mCanceled: Boolean = false

    companion object {
        private var mInstance: SingEngineManager? = null

        /**
         * Creates the instance on the first call and returns that same instance afterwards.
         */
        fun get(): SingEngineManager {
            if (mInstance == null)
                mInstance = SingEngineManager()
            return mInstance ?: throw NullPointerException()
        }
    }

    init {
        mAlphaMap = mutableMapOf()
    }

    /**
     * Replaces the listener list on every call, dropping listeners added earlier, but builds an
     * engine only while none exists.
     */
    fun init(context: Context) {
        mListeners = mutableListOf()
        if (mSingEngine == null) {
            // Engine creation runs on a background thread, so mSingEngine may still be null right
            // after init returns; startRecord before that fails inside its try and tells the
            // listeners as for a cancel.
            Thread(Runnable {
                try {
                    // Every setter below runs on the new engine before createEngine at the end;
                    // any exception is only printed, and mSingEngine may then be set without a
                    // created engine.
                    mSingEngine = SingEngine.newInstance(context)
                    mSingEngine!!.setListener(this)
                    mSingEngine!!.setOnEndCallback(this)
                    mSingEngine!!.setAudioErrorCallback(this)
                    mSingEngine!!.setEvalReturnTokenIdCallback(this)
                    mSingEngine!!.setServerType(CoreProvideTypeEnum.CLOUD)
                    mSingEngine!!.setWavPath(AppStorageHelper.getSoundRecordPath(context))
                    // Voice activity detection is turned on with a front timeout of 3000 ms; the
                    // matching onFrontVadTimeOut callback below stops the recording.
                    mSingEngine!!.setOpenVad(true, "vad.0.1.bin")
                    mSingEngine!!.setFrontVadTime(3000L)
                    mSingEngine!!.setOpenWriteLog(true)
                    // Debug builds get the trial server and key pair, other builds the production
                    // ones; either way the built JSON is applied later by setNewCfg.
                    val initJson = if (AppUtils.isAppDebug()) {
                        // 设置测试申请到的 ServerApi 地址
                        mSingEngine!!.setServerAPI("ws://trial.cloud.ssapi.cn:8080")
                        // 设置测试申请到的 AppKey 和 SecretKey
                        mSingEngine!!.buildInitJson(
                                "YOUR_TEST_APP_KEY", "YOUR_TEST_SECRET_KEY")
                    } else {
                        mSingEngine!!.setServerAPI("wss://api.cloud.ssapi.cn")
                        mSingEngine!!.buildInitJson(
                                "YOUR_APP_KEY", "YOUR_SECRET_KEY")
                    }

                    // 设置离线语言为英文
                    mSingEngine!!.setOffLineSource(OffLineSourceEnum.SOURCE_EN)

                    mSingEngine!!.setNewCfg(initJson)
                    mSingEngine!!.createEngine()

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }).start()

            // Runs on the calling thread right after the worker starts, so the symbol map is
            // filled before any startRecord call.
            getSymbolsMap()

        }
    }

    /**
     * 开始录音
     * @param originText 录音对应的正确文本内容
     * @param evalTargetType 评测的种类：1 句子，2 音标，3 单词
     * */
    fun startRecord(originText: String, evalTargetType: Int?) {
        try {
            val json = JSONObject()
            when (evalTargetType) {
                EvalTargetType.ALPHA -> {
                    // This one symbol skips the alpha core: it is scored as a word with the fixed
                    // refText "abc" and a phones entry for that text.
                    if (originText.trim() == "/ɔr/") {
                        val phones = JSONObject()
                        phones.put("abc", "ao r")
                        json.put("coreType", "en.word.score").put("refText", "abc")
                                .put("typeThres", 2.0f)
                                .put("precision", 1)
                                .put("attachAudioUrl", 1)
                                .put("userId", "test")
                                .put("phones", phones)
                                .put("rank", 100)
                    } else {
                        // Other symbols are looked up without their first and last characters,
                        // e.g. "/ə/" as "ə"; an unknown symbol gives an empty refText.
                        json.put("coreType", "en.alpha.score")
                                .put("typeThres", 2.0f)
                                .put("refText", getSymbolText(originText.trim()))
                                .put("rank", 100)
                    }
                }
                EvalTargetType.WORD -> {
                    json.put("coreType", "en.word.score")
                            .put("refText", originText.trim())
                            .put("typeThres", 2.0f)
                            .put("typeThres", 0)
                            .put("phdet", 1)
                            .put("syldet", 1)
                            .put("rank", 100)
                }
                EvalTargetType.SENTENCE -> {
                    json.put("coreType", "en.sent.score")
                            .put("refText", originText.trim())
                            .put("rank", 100)
                            .put("symbol", 1)
                            .put("typeThres", 2.0f)
                            .put("feedback", false)
                }
                else -> {
                    // Any other type, including null, is scored like a sentence but still stored
                    // as given in mCurEvalType, so parseResult later fills only originText for it.
                    json.put("coreType", "en.sent.score").put("refText", originText.trim())
                            .put("typeThres", 2.0f)
                            .put("rank", 100)
                            .put("symbol", 1)
                            .put("feedback", false)
                }
            }

            val startJson = mSingEngine!!.buildStartJson("guest", json)
            mSingEngine!!.setStartCfg(startJson)
            mSingEngine!!.start()
            // Assigned only after start returns, so a failed start keeps the previous type for any
            // late result.
            mCurEvalType = evalTargetType
        } catch (e: Exception) {
            e.printStackTrace()
            // No recording runs, so the listeners are told as for a cancel.
            mListeners?.forEach { it.onCancel() }
        }

        // Logged whether or not the start succeeded.
        JLog.w(TAG, "startRecord originText=${originText} evalTargetType =${evalTargetType}")
    }


    /**
     * 停止录音
     * */
    fun stopRecord() {
        // Before onReady this and the other gated controls do nothing.
        if (mIsReady) {
            mSingEngine?.stop()
            JLog.w(TAG, "stopRecord")
        }
    }


    /**
     * 取消录音
     * */
    fun cancel() {
        if (mIsReady) {
            // Set before cancelQuiet so an onRecordStop triggered by the cancel sees the flag and
            // is not forwarded; listeners get onCancel directly here instead.
            mCanceled = true
            mSingEngine?.cancelQuiet()
            mListeners?.forEach {
                it.onCancel()
            }
            JLog.w(TAG, "cancel")
        }
    }

    /**
     * 点击播放按钮后，播放录音片段
     * */
    fun playBack() {
        if (mIsReady) {
            mSingEngine?.playback()
            JLog.w(TAG, "playBack")
            // Clears a leftover cancel flag so the next stop is reported again.
            mCanceled = false
        }
    }

    /**
     * 获取录音保存的文件地址
     * */
    fun getWavePath(): String? {
        // Null before the engine exists or after release.
        return mSingEngine?.wavPath
    }


    /**
     * 停止回放
     * */
    fun stopPlayBack() {
        if (mIsReady) {
            mSingEngine?.stopPlayBack()
            JLog.w(TAG, "stopPlayBack")
        }
    }

    /**
     * 终止当前播放，直接开启录音
     * */
    fun playWithInterrupt() {
        if (mIsReady) {
            mSingEngine?.playWithInterrupt()
            JLog.w(TAG, "playWithInterrupt")
        }
    }

    /**
     * 主动释放资源
     * */
    fun release() {
        // An engine that never became ready is neither deleted nor cleared, so a later init keeps
        // and reuses it.
        if (mIsReady) {
            mSingEngine?.deleteSafe()
            mSingEngine = null
        }
        // Listeners are dropped even when not ready; until init runs again, add and remove have no
        // effect.
        mListeners?.clear()
        mListeners = null
        mCanceled = false
    }


    override fun onBegin() {
        JLog.w(TAG, "onBegin")
        mListeners?.forEach {
            it.onRecordBegin()
        }
        // Clears the cancel flag after listeners are told, so a stop in this recording is reported
        // normally.
        mCanceled = false
    }

    /**
     * Caches any token first, then gives the raw result to each listener together with the type of
     * the recording that produced it.
     */
    override fun onResult(jsonObject: JSONObject) {
        JLog.w(TAG, "onResult = $jsonObject")

        setTokenToCache(jsonObject)

        mListeners?.forEach {
            it.onResult(jsonObject, mCurEvalType)
        }

    }

    /**
     * 评测结果中带有 tokenId 时缓存到本地
     * */
    private fun setTokenToCache(result: JSONObject) {
        try {
            // Only the latest token is kept, since each one overwrites the same preference key.
            if (result.has("tokenId")) {
                var tokenId = result.getString("tokenId")
                Log.e("tokenid", tokenId)
                SPUtils.getInstance().put("cloud_sentece1", tokenId)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * 解析评测结果数据
     * @param result 评测结果
     * @param evalType 评测类型
     * **/
    fun parseResult(result: JSONObject, evalType: Int?): BaseResultModel {
        // Always returns a model; on a parse error the fields set before the failure stay and the
        // rest keep their defaults.
        val resultModel = BaseResultModel()
        try {
            // A payload without a result key yields a model with nothing filled, not even
            // originText.
            if (result.has("result")) {
                //原文
                resultModel.originText = JsonUtils.getString(result, "refText")
                when (evalType) {
                    EvalTargetType.WORD -> {
                        //处理单词
                        val resultObject = JsonUtils.getJsonObject(result, "result")
                        if (resultObject != null) {
                            resultModel.score = JsonUtils.getDouble(resultObject, "overall")
                        }
                    }
                    EvalTargetType.ALPHA -> {
                        //处理音标
                        val overallObject = result.optJSONObject("result")
                        if (overallObject != null) {
                            // Unlike the WORD branch, getDouble throws here if overall is missing;
                            // the outer catch absorbs it and score stays unset.
                            resultModel.score = overallObject.getDouble("overall")
                        }
                    }
                    EvalTargetType.SENTENCE -> {
                        //处理句子
                        resultModel.originText = resultModel.originText.replace("’", "'")

                        val resultObject = JsonUtils.getJsonObject(result, "result")
                        if (resultObject != null) {
                            //整句总分
                            resultModel.score = JsonUtils.getDouble(resultObject, "overall")
                            //发音
                            resultModel.pronounce = JsonUtils.getDouble(resultObject, "pron")
                            //流利度
                            resultModel.fluency = JsonUtils.getJsonObject(resultObject, "fluency").getDouble("overall")

                            //单词得分
                            val detailsArray = JsonUtils.getJsonArray(resultObject, "details")
                            val length = detailsArray.length()

                            // For an empty details array the range 0..-1 is empty, so no word
                            // scores are added.
                            for (i in 0..(length - 1)) {
                                val item = detailsArray.getJSONObject(i)
                                val word = JsonUtils.getString(item, "char")
                                // Periods and commas are dropped and curly apostrophes
                                // straightened, e.g. "don’t," becomes "don't".
                                val wordText = word.replace(".", "")
                                        .replace(",", "")
                                        .replace("’", "'")
                                resultModel.scores.add(BaseResultModel.SingleResultModel(wordText, JsonUtils.getDouble(item, "score")))
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return resultModel


    }


    override fun onEnd(code: Int, message: String) {
        JLog.w(TAG, "onEnd  code = $code  message = $message")
    }

    override fun onAudioError(code: Int) {
    }

    override fun onFrontVadTimeOut() {
        JLog.w(TAG, "onFrontVadTimeOut")
        // Stops the recording through stopRecord, so this only acts once the engine is ready.
        stopRecord()
    }

    override fun onGetEvalTokenId(tokenId: String?) {
    }

    override fun onBackVadTimeOut() {
        JLog.w(TAG, "onBackVadTimeOut")
    }

    override fun onRecordLengthOut() {
        JLog.w(TAG, "onRecordLengthOut")
        // Handled like the front timeout: the recording is stopped through the ready-gated
        // stopRecord.
        stopRecord()
    }

    override fun onReady() {
        JLog.w(TAG, "onReady")
        // The only place mIsReady becomes true, which enables the gated controls.
        mIsReady = true
        mCanceled = false
    }

    override fun onPlayCompeleted() {
        JLog.w(TAG, "onPlayCompeleted")
        mListeners?.forEach {
            it.onRecordPlayOver()
        }
    }

    override fun onRecordStop() {
        JLog.w(TAG, "onRecordStop  mCanceled = $mCanceled")
        // A stop after a cancel is not forwarded and clears the flag once; with no listener list
        // the flag is cleared too.
        if (mListeners != null && !mCanceled)
            mListeners?.forEach {
                it.onRecordStop()
            }
        else mCanceled = false
    }

    override fun onEnd(resultBody: ResultBody) {
        JLog.w(TAG, "onEnd")
    }

    /**
     * 录音的生命周期监听
     * */
    fun addOnResultListener(listener: SingEngineLifecycles) {
        // Duplicates are ignored; before init or after release the list is null and the listener
        // is not stored.
        if (mListeners?.contains(listener) == true)
            return
        mListeners?.add(listener)
    }

    fun removeOnResultListener(listener: SingEngineLifecycles) {
        if (mListeners?.contains(listener) == true) {
            mListeners?.remove(listener)
        }
    }


    override fun onUpdateVolume(volume: Int) {

    }

    override fun onRealTimeEval(jsonObject: JSONObject) {
    }

    private fun getSymbolsMap() {
        // Round-trips WordConfig's JSON object through Gson into a map and copies each key and
        // value as strings; an existing key is overwritten.
        val alphaMap = Gson().fromJson(WordConfig.getMapJSONObject().toString(), LinkedHashMap::class.java)
        alphaMap.keys.forEach { key ->
            mAlphaMap[key.toString()] = alphaMap[key].toString()
        }
    }

    /**
     * 去掉音标两端的符号，得到对应文本
     * @param soundName :/ə/ 类的音标
     * */
    private fun getSymbolText(soundName: String): String? {
        // Expects at least two characters, e.g. "/ə/" gives "ə"; a shorter string makes substring
        // throw, which startRecord's catch absorbs.
        val s = soundName.substring(1, soundName.length - 1)

        return if (mAlphaMap.containsKey(s))
            // An unknown symbol yields an empty string rather than null.
            mAlphaMap[s]
        else ""
    }

    override fun onRecordingBuffer(bytes: ByteArray, length: Int) {
    }
}
