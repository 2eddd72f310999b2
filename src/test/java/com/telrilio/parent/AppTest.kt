package com.telrilio.parent

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.telrilio.parent.common.LauncherActivity
import com.telrilio.parent.common.MyApp
import com.telrilio.parent.common.TestMyApp
import com.telrilio.parent.common.UserManager
import android.widget.EditText
import com.melmemex.utils.ButtonUtils
import com.melmemex.widget.LoadMoreRecycler
import com.soldeto.verifyedittext.PhoneCode
import com.telrilio.parent.module.common.MainActivity
import com.telrilio.parent.module.user.ChooseChildActivity
import com.telrilio.parent.module.user.CodeActivity
import com.telrilio.parent.module.user.LoginActivity
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import stubserver.StubServer
import java.time.Instant

/**
 * The host's part for the app's tests: the stand-in server, its URL saved as the app's API setting,
 * a clock at today's time, mounted external storage, and ways to follow the app from screen to screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestMyApp::class)
abstract class AppTest {

    companion object {
        const val PHONE = "13800138000"
        /**
         * Port 0 lets the system choose a free port. The server starts once per test process and
         * is shared by every test class; startHost resets it before each test.
         */
        val server: StubServer by lazy { StubServer.start(0) }
    }

    val app: MyApp get() = RuntimeEnvironment.getApplication() as MyApp

    @Before
    fun startHost() {
        // Robolectric's clock starts at a fixed time. Moving it to the host's time keeps the times
        // the app reads in step with the real clock that the tests use for deadlines and "today".
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
        // Tests edit the server's data directly, so each test starts again from the initial data.
        server.reset()
        // the device's external storage is mounted (Robolectric starts with it removed), so the app's files stay in its folders
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // statics live on between tests in Robolectric, not between app starts: clear the last tap time
        ButtonUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0)
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    fun waitFor(what: String = "condition", timeoutMs: Long = 30000, condition: () -> Boolean) {
        // The timeout uses the host's clock because idle() runs queued tasks without moving
        // Robolectric's clock.
        val end = Instant.now().toEpochMilli() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (Instant.now().toEpochMilli() > end) throw AssertionError("timed out waiting for $what")
            // Gives the threads waiting on the network time to post their answers before the next
            // idle.
            Thread.sleep(20)
        }
    }

    /** Creates and resumes the activity that the app started last, as the system would. */
    fun <T : Activity> startedActivity(type: Class<T>): T = started(type).get()

    /** The same, keeping the screen's life cycle in hand so that it can be left. */
    fun <T : Activity> started(type: Class<T>): ActivityController<T> = Robolectric.buildActivity(type, startIntent(type)).setup()

    /** The intent with which the app started the screen (the starts before it are passed over). */
    fun startIntent(type: Class<*>): Intent {
        var intent: Intent? = null
        waitFor("start of ${type.simpleName}") {
            // nextStartedActivity removes the intent from the queue, so starts of other screens
            // before the wanted one are dropped for good.
            intent = shadowOf(app).nextStartedActivity
            intent != null && intent!!.component?.className == type.name
        }
        return intent!!
    }

    /**
     * Signs in from the app's start as a user does: phone number, the SMS code the server sent, and the
     * first child when the server has none selected. Returns the main screen.
     */
    fun signIn(): MainActivity {
        launch()
        val login = startedActivity(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.et_phone).setText(PHONE)
        login.findViewById<View>(R.id.btn_sendCode).performClick()
        val code = startedActivity(CodeActivity::class.java)
        // Only the code is filled in, and no button is pressed; the login is then awaited.
        code.findViewById<PhoneCode>(R.id.et_code).editText.setText(server.lastSmsCode(PHONE))
        waitFor("login") { UserManager.isLogin(app) }
        var next: Intent? = null
        // This peeks rather than takes the intent, so startedActivity below still finds the same
        // start.
        waitFor("next screen") { shadowOf(app).peekNextStartedActivity()?.also { next = it } != null }
        if (next!!.component?.className == ChooseChildActivity::class.java.name) {
            val choose = startedActivity(ChooseChildActivity::class.java)
            val list = choose.findViewById<LoadMoreRecycler>(R.id.recyclerView)
            // Waits for a row that has its name view bound, not just for the list to exist.
            waitFor("children") { list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.tv_child_name) != null }
            list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        }
        return startedActivity(MainActivity::class.java)
    }

    /** Opens the app as the launcher icon does. */
    fun launch(): Activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()

    /**
     * Collects the non-empty text of every visible TextView in depth-first order. A view that is
     * not visible hides its whole subtree.
     */
    fun texts(view: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return out
    }
}
