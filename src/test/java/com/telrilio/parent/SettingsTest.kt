package com.telrilio.parent

import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.PathUtils
import com.telrilio.parent.common.UserManager
import com.telrilio.parent.common.WebViewActivity
import com.telrilio.parent.module.user.LoginActivity
import com.telrilio.parent.module.user.SettingActivity
import com.telrilio.parent.module.user.clearCache
import com.telrilio.parent.module.user.getTotalCacheSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

class SettingsTest : AppTest() {

    /** The device's external storage is mounted (Robolectric starts with it removed). */
    @Before
    fun mountStorage() = ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)

    private fun openSettings(): SettingActivity {
        val main = signIn()
        main.findViewById<View>(R.id.navigation_me).performClick()
        main.findViewById<View>(R.id.layout_setting).performClick()
        return startedActivity(SettingActivity::class.java)
    }

    @Test
    fun showsVersionAndCacheSizeThenClearsTheCache() {
        val cached = File(app.externalCacheDir, "big.bin").apply { writeBytes(ByteArray(3 * 1024 * 1024)) }
        val settings = openSettings()
        val size = settings.findViewById<TextView>(R.id.tv_cache_size)
        assertEquals("V1.1.2", settings.findViewById<TextView>(R.id.tv_version).text.toString())
        waitFor("cache size") { size.text.startsWith("3.") && size.text.endsWith("MB") }
        settings.findViewById<View>(R.id.layout_clear_cache).performClick()
        waitFor("confirmation") { runCatching { shownDialog() }.isSuccess }
        tapText(shownDialog().window!!.decorView, "确定")
        waitFor("cleared") { ShadowToast.getTextOfLatestToast() == "清理成功" }
        assertFalse(cached.exists())
        waitFor("new size") { !size.text.endsWith("MB") }
    }

    @Test
    fun cacheSizeCountsTheCacheFoldersAndClearingAlsoDropsUserData() {
        val before = getTotalCacheSize().blockingGet()
        File(app.cacheDir, "a.bin").writeBytes(ByteArray(2048))
        File(app.externalCacheDir, "b.bin").writeBytes(ByteArray(1024))
        val kept = File(app.filesDir, "kept.bin").apply { writeBytes(ByteArray(4096)) }
        val userData = File(PathUtils.getExternalAppFilesPath(), "userdata/u.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(512)) }
        assertEquals(before + 3072, getTotalCacheSize().blockingGet())
        var cleared = false
        clearCache(true).subscribe { cleared = true } // the answer comes on the main thread
        waitFor("cleared") { cleared }
        assertEquals(0L, getTotalCacheSize().blockingGet())
        assertFalse(userData.exists())
        assertTrue(kept.exists())
    }

    @Test
    fun checksForAnUpdate() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.layout_version).performClick()
        waitFor("up to date") { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
        server.data().getAsJsonObject("appVersion").addProperty("versionCode", 7)
        ShadowLog.clear()
        settings.findViewById<View>(R.id.layout_version).performClick()
        waitFor("update check") { ShadowLog.getLogsForTag("UpdateBuilder").isNotEmpty() }
        assertEquals(2, server.requests().count { it == "GET /app/version/getLatest" })
    }

    @Test
    fun opensTheMarketAndTheAgreement() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.layout_rate).performClick()
        val market = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals("market://details?id=com.telrilio.parent", market.dataString)
        settings.findViewById<View>(R.id.layout_agreement).performClick()
        val page = startedActivity(WebViewActivity::class.java)
        assertEquals("https://www.app-site.example/agreement.html",
                page.findViewById<com.tencent.smtt.sdk.WebView>(com.melmemex.share.R.id.webView).url)
    }

    @Test
    fun logsOutOnTheServerThenLocally() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.btn_logout).performClick()
        tapText(shownDialog().window!!.decorView, "确定")
        startedActivity(LoginActivity::class.java)
        assertTrue(server.requests().contains("POST /user/logout"))
        assertNull(server.tokenOf(PHONE))
        assertFalse(UserManager.isLogin(app))
    }
}
