package com.telrilio.parent

import com.aliyun.sls.android.sdk.LOGClient
import com.telrilio.parent.utils.log.LogUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class RemoteLogTest : AppTest() {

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
}
