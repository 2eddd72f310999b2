package com.telrilio.parent.common

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melmemex.http.HttpResult
import com.melmemex.webview.TecentBrower
import com.telrilio.parent.BuildConfig
import com.telrilio.parent.module.common.bean.AppVersion
import com.telrilio.parent.utils.AppBackgroundMonitor
import com.telrilio.parent.utils.log.LogLevel
import com.telrilio.parent.utils.log.LogUtil
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.lzh.framework.updatepluginlib.Update
import org.lzh.framework.updatepluginlib.UpdateConfig

open class MyApp : Application() {

    /**
     * The environment picked in SwitchEnv wins over the build's address; an empty saved value means
     * none was picked.
     */
    val mApiUrl: String get() = SwitchEnv().getCurApiUrl(this).ifEmpty { BuildConfig.SERVER_URL }
    val mLayaUrl: String get() = SwitchEnv().getCurLayaUrl(this).ifEmpty { BuildConfig.LAYA_URL }
    lateinit var mBackgroundMonitor: AppBackgroundMonitor

    // One worker, so background jobs (file writes) run in the order they were handed in.
    private val mExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onCreate() {
        super.onCreate()
        instance = this
        Utils.init(this)
        mBackgroundMonitor = AppBackgroundMonitor()
        registerActivityLifecycleCallbacks(mBackgroundMonitor)
        TecentBrower.init(this)
        LogUtil.init(this, if (isRelease()) LogLevel.INFO else LogLevel.DEBUG, !isRelease())
        // The update plug-in asks the API setting's latest version and reads the HttpResult envelope.
        UpdateConfig.getConfig().setUrl(mApiUrl + "app/version/getLatest").setUpdateParser { response ->
            val version = Gson().fromJson<HttpResult<AppVersion>>(response, object : TypeToken<HttpResult<AppVersion>>() {}.type).result
            Update().apply {
                versionCode = version.versionCode
                versionName = version.versionName
                updateContent = version.updateContent
                updateUrl = version.downloadUrl
            }
        }
    }

    fun executeThread(runnable: Runnable) {
        mExecutor.execute(runnable)
    }

    companion object {
        private lateinit var instance: MyApp

        @JvmStatic
        fun getInstance(): MyApp = instance

        @JvmStatic
        fun isRelease(): Boolean = BuildConfig.BUILD_TYPE == "release"
    }
}
