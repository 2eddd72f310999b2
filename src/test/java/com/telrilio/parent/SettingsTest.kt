/*
 * Exercises the settings screen reached through the Me tab: the version label, the cache size and
 * clearing it, the update offer and its hand-off to the package installer, the market and
 * agreement links, and logging out. Each test first prepares files or server data and opens the
 * screen through openSettings. It then checks the dialogs, toasts, started intents, files on disk
 * and the server's request log.
 */
package com.telrilio.parent

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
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
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

class SettingsTest : AppTest() {

    private fun openSettings(): SettingActivity {
        val main = signIn()
        main.findViewById<View>(R.id.navigation_me).performClick()
        main.findViewById<View>(R.id.layout_setting).performClick()
        return startedActivity(SettingActivity::class.java)
    }

    @Test
    fun showsVersionAndCacheSizeThenClearsTheCache() {
        // A 3 MiB file in the external cache should show as a size starting with "3." and ending
        // in "MB". After confirming with "确定", the file is gone and the label leaves the megabyte
        // range.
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
        // The size is measured against a baseline, so files already in the cache folders don't
        // matter. The 2048 bytes in cacheDir plus the 1024 in externalCacheDir give before + 3072,
        // while the 4096 bytes in filesDir and the 512 under userdata are not counted.
        val before = getTotalCacheSize().blockingGet()
        File(app.cacheDir, "a.bin").writeBytes(ByteArray(2048))
        File(app.externalCacheDir, "b.bin").writeBytes(ByteArray(1024))
        val kept = File(app.filesDir, "kept.bin").apply { writeBytes(ByteArray(4096)) }
        val userData = File(PathUtils.getExternalAppFilesPath(), "userdata/u.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(512)) }
        assertEquals(before + 3072, getTotalCacheSize().blockingGet())
        var cleared = false
        clearCache(true).subscribe { cleared = true } // the answer comes on the main thread
        waitFor("cleared") { cleared }
        // Both cache folders now count zero. clearCache(true) has also removed the userdata file
        // while the file in filesDir stays.
        assertEquals(0L, getTotalCacheSize().blockingGet())
        assertFalse(userData.exists())
        assertTrue(kept.exists())
    }

    @Test
    fun offersAHigherVersionAtTheStartAndFromSettingsAndHandsTheDownloadToTheInstaller() {
        // A server versionCode of 9 gets an offer titled with its versionName, while a later 6
        // gets the up-to-date toast. The check therefore sees 9 as newer and 6 as not.
        server.data().getAsJsonObject("appVersion").apply { addProperty("versionCode", 9); addProperty("versionName", "1.2.0") }
        val settings = openSettings()
        waitFor("offer at the start") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val offer = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("发现新版本 V1.2.0", shadowOf(offer).title.toString())
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        settings.findViewById<View>(R.id.layout_version).performClick()
        // The second dialog must be a new instance, not the dismissed start-up offer still being
        // the latest one.
        waitFor("offer from settings") { ShadowAlertDialog.getLatestAlertDialog().let { it != offer && it.isShowing } }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var install: Intent? = null
        waitFor("installer") { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.also { install = it } != null }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertTrue(install!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The download is stored in cacheDir under a name built from versionCode, while the served
        // file's name uses versionName. The installer receives it as a content Uri from the app's
        // FileProvider with a read grant, and its bytes must match the served file.
        val apk = File(app.cacheDir, "update-9.apk")
        assertEquals(FileProvider.getUriForFile(app, "com.telrilio.parent.fileProvider", apk), install!!.data)
        assertTrue(URL(server.url() + "files/apk/parent-1.2.0.apk").readBytes().contentEquals(apk.readBytes()))

        server.data().getAsJsonObject("appVersion").addProperty("versionCode", 6)
        settings.findViewById<View>(R.id.layout_version).performClick()
        waitFor("up to date") { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
    }

    @Test
    fun opensTheMarketAndTheAgreement() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.layout_rate).performClick()
        // The market intent is read right after the click, so it is expected to start without
        // waiting.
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
        // After the logout dialog is confirmed, the server must have received the logout POST and
        // dropped the phone's token, and the local login state must be cleared as well.
        settings.findViewById<View>(R.id.btn_logout).performClick()
        tapText(shownDialog().window!!.decorView, "确定")
        startedActivity(LoginActivity::class.java)
        assertTrue(server.requests().contains("POST /user/logout"))
        assertNull(server.tokenOf(PHONE))
        assertFalse(UserManager.isLogin(app))
    }
}
