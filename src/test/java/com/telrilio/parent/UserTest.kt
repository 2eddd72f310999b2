package com.telrilio.parent

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonParser
import com.melmemex.widget.AuthCodeButton
import com.melmemex.widget.LoadMoreRecycler
import com.soldeto.verifyedittext.PhoneCode
import com.telrilio.parent.common.LauncherActivity
import com.telrilio.parent.common.SwitchEnv
import com.telrilio.parent.common.UserManager
import com.telrilio.parent.module.common.MainActivity
import com.telrilio.parent.module.common.MeFragment
import com.telrilio.parent.module.common.SystemProfileUtils
import com.telrilio.parent.module.user.ChooseChildActivity
import com.telrilio.parent.module.user.CodeActivity
import com.telrilio.parent.module.user.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.security.Permission
import java.time.Duration

/** Sign-in rules, the environment switch, choosing the child, logout on token expiry. */
class UserTest : AppTest() {

    private fun requests(path: String) = server.requests().count { it.startsWith("POST /$path") }

    @Test
    fun loginRefusesBadPhoneNumbersAndTheCodeScreenResendsAndRefusesAWrongCode() {
        launch()
        val login = startedActivity(LoginActivity::class.java)
        assertEquals(View.GONE, login.findViewById<View>(R.id.env_layout).visibility)
        val phone = login.findViewById<EditText>(R.id.et_phone)
        val send = login.findViewById<View>(R.id.btn_sendCode)
        send.performClick()
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast())
        phone.setText("1380013800")
        send.performClick()
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast())
        assertEquals(0, requests("user/login/send/captcha"))

        phone.setText(PHONE)
        send.performClick()
        val codeScreen = startedActivity(CodeActivity::class.java)
        val firstCode = server.lastSmsCode(PHONE)
        val resend = codeScreen.findViewById<AuthCodeButton>(R.id.authCodeButton)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(resend.isEnabled)
        assertTrue(resend.text.endsWith("秒后重新发送"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("重新发送", resend.text.toString())
        resend.performClick()
        waitFor("second code") { requests("user/login/send/captcha") == 2 }
        waitFor("countdown again") { !resend.isEnabled }

        val code = codeScreen.findViewById<PhoneCode>(R.id.et_code)
        val wrong = if (firstCode == server.lastSmsCode(PHONE)) "%04d".format((firstCode.toInt() + 1) % 10000) else firstCode
        code.editText.setText(wrong)
        waitFor("refusal") { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertEquals("", code.editText.text.toString())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(UserManager.isLogin(app))
        code.editText.setText(server.lastSmsCode(PHONE))
        waitFor("login") { UserManager.isLogin(app) }
    }

    @Test
    fun aParentWithNoChildBoundIsRefused() {
        val phone = "13900139000"
        synchronized(server) {
            server.data().getAsJsonArray("parents")
                .add(JsonParser.parseString("""{"mobile":"$phone","studentIds":[],"selectedStudentId":null}"""))
        }
        launch()
        val login = startedActivity(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.et_phone).setText(phone)
        login.findViewById<View>(R.id.btn_sendCode).performClick()
        val codeScreen = startedActivity(CodeActivity::class.java)
        codeScreen.findViewById<PhoneCode>(R.id.et_code).editText.setText(server.lastSmsCode(phone))
        waitFor("refusal") { ShadowToast.getTextOfLatestToast() == "登录失败,您还没有绑定的孩子" }
        assertFalse(UserManager.isLogin(app))
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun debuggableBuildSwitchesTheServerEnvironment() {
        // A debug build's package is debuggable: the host marks the installed app so.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.flags =
            app.applicationInfo.flags
        launch()
        val login = startedActivity(LoginActivity::class.java)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.env_layout).visibility)
        assertEquals(server.url(), login.findViewById<TextView>(R.id.env_url).text.toString())
        val prompt = login.findViewById<TextView>(R.id.env_prompt)
        prompt.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        assertEquals(listOf("dev", "uat", "release"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        // The app relaunches itself and ends its process; the host refuses the process's exit.
        refusingExit { list.performItemClick(null, 1, 1) }

        assertEquals("当前环境: uat", prompt.text.toString())
        val env = SwitchEnv()
        assertEquals("http://parent-api-uat.parentapp.example/", env.getCurApiUrl(app))
        assertEquals("http://parent-web-uat.parentapp.example", env.getCurWebUrl(app))
        assertEquals("http://laya-app-uat.parentapp.example", env.getCurLayaUrl(app))
        assertEquals("http://parent-api-uat.parentapp.example/", app.mApiUrl)
        val relaunch = shadowOf(app).nextStartedActivity
        assertEquals(LauncherActivity::class.java.name, relaunch.component?.className)
        assertTrue(relaunch.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun switchesTheChildFromTheMeTab() {
        val main = signIn()
        assertEquals(101, SystemProfileUtils.getCurrentChild(app))
        val firstToken = UserManager.getToken(app)
        main.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_me
        main.findViewById<View>(R.id.layout_change_student).performClick()
        val choose = startedActivity(ChooseChildActivity::class.java)
        val list = choose.findViewById<LoadMoreRecycler>(R.id.recyclerView)
        waitFor("children") { list.findViewHolderForAdapterPosition(1) != null }
        assertEquals(listOf("王小明", "王小红"), (0..1).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tv_child_name).text.toString()
        })
        // the current child's row stands out
        assertEquals(listOf(0xFFBFE3FB.toInt(), Color.WHITE), (0..1).map {
            (list.findViewHolderForAdapterPosition(it)!!.itemView.background.current as ColorDrawable).color
        })
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        waitFor("switch") { choose.isFinishing }
        assertEquals("切换学员成功", ShadowToast.getTextOfLatestToast())
        assertEquals(102, SystemProfileUtils.getCurrentChild(app))
        assertNotEquals(firstToken, UserManager.getToken(app))
        assertEquals(server.tokenOf(PHONE), UserManager.getToken(app))
        assertEquals(102, server.data().getAsJsonArray("parents")[0].asJsonObject["selectedStudentId"].asInt)
        val me = main.supportFragmentManager.fragments.filterIsInstance<MeFragment>().single()
        assertEquals("王小红宝宝", me.requireView().findViewById<TextView>(R.id.tv_name).text.toString())
        // the ChangeChildEvent reloads the home tab for the other child and switches to it
        waitFor("home of the other child") {
            main.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId == R.id.navigation_home &&
                texts(main.findViewById(R.id.recyclerView)).contains("王小红宝宝")
        }
    }

    @Test
    fun anExpiredTokenLogsOutOnceToTheLoginScreen() {
        signIn()
        server.reset() // the server forgets every session: the stored token is now unknown to it
        val toasts = ShadowToast.shownToastCount()
        launch()
        val main = startedActivity(MainActivity::class.java)
        waitFor("logout") { !UserManager.isLogin(app) }
        // the home tab's calls are all in flight and all come back expired
        waitFor("home calls") { server.requests().count { it.startsWith("GET /home/") } >= 4 }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        val logins = generateSequence { shadowOf(app).nextStartedActivity }.filter { it.component?.className == LoginActivity::class.java.name }.toList()
        assertEquals(1, logins.size)
        assertTrue(logins[0].flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(main.isFinishing)
        assertEquals(1, ShadowToast.shownToastCount() - toasts)
        assertEquals(app.getString(R.string.tokenInvalid), ShadowToast.getTextOfLatestToast())
    }

    private class ExitRefused : SecurityException()

    private fun refusingExit(block: () -> Unit) {
        val before = System.getSecurityManager()
        @Suppress("DEPRECATION")
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(status: Int) = throw ExitRefused()
        })
        try {
            block()
        } catch (e: ExitRefused) {
        } finally {
            @Suppress("DEPRECATION")
            System.setSecurityManager(before)
        }
    }
}
