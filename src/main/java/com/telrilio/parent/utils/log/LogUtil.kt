/*
 * Sends app log messages to the logcat console and, above a configurable level, to an Aliyun SLS
 * log store, with each entry tagged with user, child, build and call-site details. init() sets up
 * the SDK's local database and calls updateSLSClient(), which fetches STS credentials, builds
 * mLogClient through setupSLSClient(), sets isInited and then starts postCachedLog(). Until that
 * fetch succeeds, asyncUploadLog() drops every message. Any upload that fails with an
 * "Unauthorized" error code triggers updateSLSClient() again, which rebuilds the client and starts
 * another pass over the cached entries.
 */
package com.telrilio.parent.utils.log

import android.content.Context
import android.util.Log
import com.aliyun.sls.android.sdk.ClientConfiguration
import com.aliyun.sls.android.sdk.LOGClient
import com.aliyun.sls.android.sdk.LogEntity
import com.aliyun.sls.android.sdk.LogException
import com.aliyun.sls.android.sdk.SLSDatabaseManager
import com.aliyun.sls.android.sdk.SLSLog
import com.aliyun.sls.android.sdk.core.auth.CredentialProvider
import com.aliyun.sls.android.sdk.core.auth.PlainTextAKSKCredentialProvider
import com.aliyun.sls.android.sdk.core.auth.StsTokenCredentialProvider
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback
import com.aliyun.sls.android.sdk.model.LogGroup
import com.aliyun.sls.android.sdk.request.PostCachedLogRequest
import com.aliyun.sls.android.sdk.request.PostLogRequest
import com.aliyun.sls.android.sdk.result.PostCachedLogResult
import com.aliyun.sls.android.sdk.result.PostLogResult
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.Utils
import com.telrilio.parent.BuildConfig
import com.telrilio.parent.common.UserManager
import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.http.HttpClient
import com.telrilio.parent.http.NextObserver
import com.telrilio.parent.module.study.model.LogApi
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object LogUtil {
    private const val LOG_TAG = "ParentLog"

    private const val ALIYUN_LOG_END_POINT = "http://cn-hangzhou.sls.aliyuncs.com" // 日志API的域名
    private const val PROJECT_NAME = "ai-class-app" // Project名称
    private const val LOG_STORE_NAME = "ai-class-app" // LogStore名称

    internal var mLogClient: LOGClient? = null
    /**
     * Minimum level whose messages are uploaded; console output is governed separately by
     * mEnableConsole.
     */
    private var mLevel: LogLevel = LogLevel.DEBUG
    private var mEnableConsole: Boolean = true
    /**
     * Shared by every caller thread, and SimpleDateFormat is not thread-safe, so asyncUploadLog
     * formats under a lock on it.
     */
    private val mFormatter: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.SIMPLIFIED_CHINESE)

    fun init(appContext: Context, uploadLevel: LogLevel, enableConsole: Boolean) {
        // This runs before mEnableConsole and mLevel are assigned, so it uses the defaults
        // (console on, DEBUG). Its upload is dropped because isInited is still false.
        d("开始初始化日志系统，No.2")
        mEnableConsole = enableConsole
        mLevel = uploadLevel
        SLSDatabaseManager.getInstance().setupDB(appContext)

        SLSLog.disableLog()

        // Fetches credentials asynchronously, so uploads stay disabled for a while after init
        // returns.
        updateSLSClient(appContext)
    }

    private fun buildTestCredentialProvider(): CredentialProvider {
        return PlainTextAKSKCredentialProvider("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET")
    }

    internal fun buildStsCredentialProvider(accessKeyId: String, accessKeySecret: String, securityToken: String): CredentialProvider {
        return StsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken)
    }

    internal fun updateSLSClient(appContext: Context) {
        // retry(3) allows up to four attempts. Both the request and the callback run on io
        // threads, so mLogClient and isInited are written off the main thread.
        HttpClient.getInstance().createService(LogApi::class.java)
                .getAliYunStsToken()
                .retry(3)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(object : BaseSubscriber<AliYunLogSTSBean>() {
                    override fun onSuccess(t: AliYunLogSTSBean) {
                        setupSLSClient(appContext, buildStsCredentialProvider(t.accessKeyId, t.accessKeySecret, t.securityToken))
                        // Set only after mLogClient exists, because putLogGroup and postCachedLog
                        // dereference the client with !!.
                        isInited = true

                        config("阿里云日志，生成新STS，初始化完成")

                        postCachedLog() //开始上传已缓存日志
                    }
                })
    }

    internal var isInited = false
    /**
     * Each call replaces mLogClient, so a credential refresh swaps the client used by all later
     * uploads.
     */
    internal fun setupSLSClient(appContext: Context, credentialProvider: CredentialProvider) {
        val miniConfiguration = ClientConfiguration()
        miniConfiguration.setConnectionTimeout(15 * 1000) // 连接超时，15秒
        miniConfiguration.setSocketTimeout(15 * 1000) // socket超时，15秒
        miniConfiguration.setMaxConcurrentRequest(10) // 最大并发请求数
        miniConfiguration.setMaxErrorRetry(1) // 失败后最大重试次数
        miniConfiguration.setCachable(true); //Enable persistent caching of exceptions and logs
        miniConfiguration.setConnectType(ClientConfiguration.NetworkPolicy.WWAN_OR_WIFI) // Network Policy: Wi-Fi or mobile network

        mLogClient = LOGClient(appContext, ALIYUN_LOG_END_POINT, credentialProvider, miniConfiguration)
    }

    /**
     * Builds one SLS log item holding the message plus context fields and posts it as a
     * single-item group. Messages arriving before the first successful credential fetch are
     * discarded, not queued.
     */
    fun asyncUploadLog(msg: String?, level: LogLevel) {
        Log.d("WQF","asyncUploadLog Userid=${UserManager.getPhone(Utils.getApp())} child=${UserManager.getCurrentChild(Utils.getApp())?.displayName}")

        if (!isInited) return
        // Group topic and source identify the platform, SDK version code and device model, so
        // every item in the group shares them.
        val logGroup = LogGroup("Android", "code=" + DeviceUtils.getSDKVersionCode() + " " + DeviceUtils.getModel())
        val logItem = com.aliyun.sls.android.sdk.model.Log()
        logItem.PutContent("Message", msg)
        logItem.PutContent("Userid", UserManager.getPhone(Utils.getApp()))
        logItem.PutContent("child", UserManager.getCurrentChild(Utils.getApp())?.displayName)
        logItem.PutContent("CreateTime", synchronized(mFormatter) { mFormatter.format(Date()) })
        logItem.PutContent("Level", level.name)
        logItem.PutContent("Env", BuildConfig.Env)
        logItem.PutContent("Version", BuildConfig.VERSION_NAME)
        logItem.PutContent("VersionCode", BuildConfig.VERSION_CODE.toString())

        val thread = Thread.currentThread()
        val trace = thread.stackTrace
        // Frame 4 is a fixed depth above this method, so the reported Method is the intended
        // caller only when this is reached through exactly one wrapper such as d() or e(). Adding
        // another layer shifts the frame that is reported.
        val ste = trace[4]
        logItem.PutContent("Thread", thread.name)
        logItem.PutContent("Method", ste.methodName + "(" + ste.fileName + ":" + ste.lineNumber + ")")

        logGroup.PutLog(logItem)
        putLogGroup(logGroup)
    }

    private fun putLogGroup(logGroup: LogGroup) {
        try {
            val request = PostLogRequest(PROJECT_NAME, LOG_STORE_NAME, logGroup)
            // The post is asynchronous. Success needs no action, and failure only logs the item
            // and, on an Unauthorized error, refreshes the credentials.
            mLogClient!!.asyncPostLog(request, object : CompletedCallback<PostLogRequest, PostLogResult> {
                override fun onSuccess(request: PostLogRequest, result: PostLogResult) {
                }

                override fun onFailure(request: PostLogRequest, exception: LogException) {
                    Log.e("LogUtil", getLogString("此日志发送失败: ${request.mLogGroup.LogGroupToJsonString()}\nErrorCode=${exception.errorCode}, responseCode=${exception.responseCode}"), exception)

                    // 凭证失效时重新获取STS
                    if ("Unauthorized".equals(exception.errorCode, true)) updateSLSClient(Utils.getApp())
                }
            })
        } catch (e: LogException) {
            e.printStackTrace()
        }

    }

    /**
     * Uses the same fixed frame depth as asyncUploadLog. When called from v(), d() or the other
     * wrappers, frame 4 is the code that called the wrapper.
     */
    fun getLogString(msg: String): String {
        val thread = Thread.currentThread()
        val trace = thread.stackTrace
        val ste = trace[4]
        return "| Thread: " + thread.name + " | Method: " + ste.methodName + "(" + ste.fileName + ":" + ste.lineNumber + ") |\n$msg"
    }

    fun v(logMsg: String) {
        if (mEnableConsole) Log.v(LOG_TAG, getLogString(logMsg))
        // Levels are compared in their declared order, so raising mLevel stops uploads from the
        // lower methods while the console still prints them.
        if (mLevel <= LogLevel.VERBOSE) {
            asyncUploadLog(logMsg, LogLevel.VERBOSE)
        }
    }

    fun d(logMsg: String) {
        if (mEnableConsole) Log.d(LOG_TAG, getLogString(logMsg))
        if (mLevel <= LogLevel.DEBUG) {
            asyncUploadLog(logMsg, LogLevel.DEBUG)
        }
    }

    fun config(logMsg: String) {
        // CONFIG messages share the INFO console priority but are uploaded under their own level
        // name.
        if (mEnableConsole) Log.i(LOG_TAG, getLogString(logMsg))
        if (mLevel <= LogLevel.CONFIG) {
            asyncUploadLog(logMsg, LogLevel.CONFIG)
        }
    }

    fun i(logMsg: String) {
        if (mEnableConsole) Log.i(LOG_TAG, getLogString(logMsg))
        if (mLevel <= LogLevel.INFO) {
            asyncUploadLog(logMsg, LogLevel.INFO)
        }
    }

    /**
     * The console receives tr separately, while the upload embeds its stack trace text after the
     * message. A null tr adds only an empty trace after the colon.
     */
    fun w(logMsg: String, tr: Throwable?) {
        if (mEnableConsole) Log.w(LOG_TAG, getLogString(logMsg), tr)
        if (mLevel <= LogLevel.WARNING) {
            asyncUploadLog("$logMsg: ${Log.getStackTraceString(tr)}", LogLevel.WARNING)
        }
    }

    fun w(logMsg: String) {
        if (mEnableConsole) Log.w(LOG_TAG, getLogString(logMsg))
        if (mLevel <= LogLevel.WARNING) {
            asyncUploadLog(logMsg, LogLevel.WARNING)
        }
    }

    /**
     * Same split as w(logMsg, tr): the throwable goes to logcat as an argument and into the upload
     * as text.
     */
    fun e(logMsg: String, tr: Throwable?) {
        if (mEnableConsole) Log.e(LOG_TAG, getLogString(logMsg), tr)
        if (mLevel <= LogLevel.ERROR) {
            asyncUploadLog("$logMsg: ${Log.getStackTraceString(tr)}", LogLevel.ERROR)
        }
    }

    fun e(logMsg: String) {
        if (mEnableConsole) Log.e(LOG_TAG, getLogString(logMsg))
        if (mLevel <= LogLevel.ERROR) {
            asyncUploadLog(logMsg, LogLevel.ERROR)
        }
    }

    /**
     * Replays entries held in the SDK's local database, one at a time, and deletes each entry only
     * after the server accepts it. The database is read once when the stream is subscribed, so
     * entries cached later wait for the next call.
     */
    internal fun postCachedLog() {
        // zip pairs each entity with an interval tick, so entity n is sent at 30 + 3n seconds. For
        // example, the third entity (n = 2) goes at 36 s. The stream completes when the list runs
        // out.
        Observable.zip(
                Observable.fromIterable<LogEntity>(SLSDatabaseManager.getInstance().queryRecordFromDB()),
                Observable.interval(30, 3, TimeUnit.SECONDS), //延迟30秒后，每3秒上传一条缓存日志
                BiFunction<LogEntity, Long, LogEntity> { t1, t2 -> t1 })
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.io())
                .subscribe(object : NextObserver<LogEntity> {
                    override fun onNext(entity: LogEntity) {
                        try {
                            mLogClient!!.asyncPostCachedLog(PostCachedLogRequest(PROJECT_NAME, LOG_STORE_NAME, entity.jsonString),
                                    object : CompletedCallback<PostCachedLogRequest, PostCachedLogResult> {
                                        override fun onSuccess(postCachedLogRequest: PostCachedLogRequest, postCachedLogResult: PostCachedLogResult) {
                                            // Deleting only on success keeps failed entries in the
                                            // database for a later pass.
                                            SLSDatabaseManager.getInstance().deleteRecordFromDB(entity)
                                        }

                                        override fun onFailure(postCachedLogRequest: PostCachedLogRequest, exception: LogException) {
                                            Log.e("LogUtil", getLogString("此日志(CachedLog)发送失败: ${postCachedLogRequest.mJsonString}"), exception)

                                            // 凭证失效时重新获取STS
                                            if ("Unauthorized".equals(exception.errorCode, true)) updateSLSClient(Utils.getApp())
                                        }
                                    })
                        } catch (e: LogException) {
                            e.printStackTrace()
                        }
                    }
                })
    }

}
