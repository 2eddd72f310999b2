package com.telrilio.parent

import com.aliyun.sls.android.sdk.LOGClient
import com.aliyun.sls.android.sdk.SLSDatabaseManager
import com.telrilio.parent.utils.log.LogUtil
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.TimeUnit

class RemoteLogTest : AppTest() {

    /**
     * Each post holds a __logs__ array; its first entry is the line, and the newest match is
     * returned.
     */
    private fun posted(message: String) = LOGClient.postedLogs().map { JSONObject(it).getJSONArray("__logs__").getJSONObject(0) }
            .lastOrNull { it.optString("Message") == message }

    @Test
    fun theAppsLogLinesArePostedWithItsStsTokenAndTheUser() {
        signIn()
        // MyApp's start fetched the STS token, set up the log client and logged that it is ready.
        waitFor("log client ready") { posted("阿里云日志，生成新STS，初始化完成") != null }
        LogUtil.w("step failed")
        waitFor("log posted") { posted("step failed") != null }
        val line = posted("step failed")!!
        assertEquals(listOf(PHONE, "Tom", "WARNING", "1.1.2"), listOf("Userid", "child", "Level", "Version").map { line.getString(it) })
    }

    @Test
    fun aLineRefusedWithAnExpiredTokenIsPostedFromTheCacheOnceANewTokenComesAndLeavesTheCache() {
        // Waits for the client to be set up before the scheduler is swapped.
        waitFor("log client ready") { posted("阿里云日志，生成新STS，初始化完成") != null }
        // the app's clock for the cache's 30 s delay and 3 s steps
        val clock = TestScheduler()
        // From here the cache's delay and retries run only when the test advances the clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        try {
            // the token has expired: the line is refused and cached, and the app fetches a new token
            LogUtil.setupSLSClient(app, LogUtil.buildStsCredentialProvider("id", "secret", ""))
            LogUtil.w("sent while the token was expired")
            // Each check moves the clock 3 s, so the 30 s delay passes after ten checks.
            waitFor("cached line posted") { clock.advanceTimeBy(3, TimeUnit.SECONDS); posted("sent while the token was expired") != null }
            waitFor("cache emptied", 5000) { SLSDatabaseManager.getInstance().queryRecordFromDB().isEmpty() }
        } finally {
            // In finally, so later tests get real schedulers even after a failure.
            RxJavaPlugins.reset()
        }
    }
}
