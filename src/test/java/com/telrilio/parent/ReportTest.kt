/*
 * Checks the screens that show web reports and share them: the sign-in agreement link, the course
 * report page with its share and try-again buttons, the study report list with its JavaScript
 * bridge, and the poster shared as a PNG. The helpers find the system WebView beneath the tbs
 * view, read its Robolectric shadow, and press buttons in the share dialog once its view exists.
 * Shares are detected by comparing the ShareAction list size before and after, and server state is
 * checked through the fake server's request log.
 */
package com.telrilio.parent

import android.app.AlertDialog
import android.content.pm.PackageInfo
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melmemex.utils.OnPhotoSaveListener
import com.melmemex.utils.getBase64FromWebView
import com.melmemex.utils.saveBase64Image
import com.telrilio.parent.common.Constant
import com.telrilio.parent.common.UserManager
import com.telrilio.parent.common.WebViewActivity
import com.telrilio.parent.module.common.MainActivity
import com.telrilio.parent.module.question.NormalLessonActivity
import com.telrilio.parent.module.share.PosterViewHolder
import com.telrilio.parent.module.share.StudentReportShareDialog
import com.telrilio.parent.module.study.StudentStudyReportFragment
import com.telrilio.parent.module.study.bean.StudentStudyReport
import com.telrilio.parent.module.study.StudyReportActivity
import com.telrilio.parent.module.user.LoginActivity
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.File
import javax.imageio.ImageIO

/**
 * Each test starts from the app's launch or sign-in in the base class and follows the user's
 * clicks.
 */
class ReportTest : AppTest() {

    /**
     * Registers a package with WeChat's package name, which the app checks before sharing there.
     */
    private fun installWeChat() =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })

    /** The system WebView the tbs WebView falls back to, as Robolectric's shadow sees it. */
    private fun systemWebView(v: View): android.webkit.WebView? = v as? android.webkit.WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { systemWebView(g.getChildAt(it)) }.firstOrNull() }

    /**
     * Fails with a null error if no system WebView is found under root.
     */
    private fun page(root: View): ShadowWebView = shadowOf(systemWebView(root)!!)

    /**
     * Selects the "me" tab and opens the study report screen from it.
     */
    private fun studyReport(main: MainActivity): StudyReportActivity {
        // Changing the selected item makes the "me" page show, including the study report entry.
        main.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_me
        main.findViewById<View>(R.id.layout_study_report).performClick()
        return startedActivity(StudyReportActivity::class.java)
    }

    /**
     * Waits until the share dialog fragment has created its view, then presses the given button in
     * it.
     */
    private fun shareVia(activity: FragmentActivity, button: Int) {
        // The dialog is looked up by its tag, and its view is only present after it has been
        // created.
        waitFor("share dialog") { activity.supportFragmentManager.findFragmentByTag(StudentReportShareDialog.TAG)?.view != null }
        activity.supportFragmentManager.findFragmentByTag(StudentReportShareDialog.TAG)!!.requireView().findViewById<View>(button).performClick()
    }

    /**
     * The link is a ClickableSpan in the login screen's agreement text, not a view of its own.
     */
    @Test
    fun signInAgreementLinkOpensThePage() {
        // the settings link is in SettingsTest
        launch()
        val login = startedActivity(LoginActivity::class.java)
        val text = login.findViewById<TextView>(R.id.tv_agreement).text as Spanned
        // Calls the first span's onClick as a tap on the text would.
        text.getSpans(0, text.length, ClickableSpan::class.java)[0].onClick(login.findViewById(R.id.tv_agreement))
        val web = startedActivity(WebViewActivity::class.java)
        // The WebViewActivity that opens loads the agreement page's address.
        assertEquals("https://www.parentapp.example/agreement.html", page(web.window.decorView).lastLoadedUrl)
    }

    /**
     * The course report loads a URL built from class 1, lesson 1101 and student 101, and shows the
     * 20 coins passed in. WeChat sharing uses a title and description taken from the lesson's
     * report, and "try again" restarts the lesson and closes the report.
     */
    @Test
    fun courseReportShowsCoinsSharesTheLessonNumbersAndTriesAgain() {
        val main = signIn()
        installWeChat()
        val before = ShareAction.sharedActions().size
        WebViewActivity.startCourseReport(main, 1, 1101, 20)
        val report = startedActivity(WebViewActivity::class.java)
        val page = page(report.window.decorView)
        // The URL is the report page plus the student, class and lesson ids.
        assertEquals(Constant.StaticHtml.COURSE_REPORTER + "?instStudentId=101&instClassId=1&courseLessonId=1101", page.lastLoadedUrl)
        assertTrue(Constant.StaticHtml.COURSE_REPORTER.startsWith(BuildConfig.WEB_URL))
        // The report WebView does not allow mixed content.
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, systemWebView(report.window.decorView)!!.settings.mixedContentMode)

        // Calls the client's page-finished callback, which shows the controls and the coin count.
        page.webViewClient.onPageFinished(systemWebView(report.window.decorView), page.lastLoadedUrl)
        assertEquals(View.VISIBLE, report.findViewById<View>(R.id.layout_control).visibility)
        // The coin count is shown with a plus sign in front of the number passed to
        // startCourseReport.
        assertEquals("+20", report.window.decorView.findViewById<TextView>(R.id.tv_coin_num).text.toString())

        report.findViewById<View>(R.id.btn_share).performClick()
        shareVia(report, R.id.btn_wechat)
        // The share happens after the report is fetched, so the wait is on the list of shared
        // actions growing.
        waitFor("share") { ShareAction.sharedActions().size > before }
        val web = ShareAction.sharedActions().last().web
        assertEquals(SHARE_MEDIA.WEIXIN, ShareAction.sharedActions().last().platform)
        assertEquals("孩子的《Lesson 1 Hello》英语课程学习报告，快来看看吧！", web.title)
        assertEquals("宝宝在本课练习了4次，开口了2次，听了5分钟的英文音频，快来点个赞吧~", web.description)
        assertEquals(page.lastLoadedUrl, web.url)
        // The share text's numbers come from this report request.
        assertTrue(server.requests().any { it.startsWith("GET /lesson/task/report?instClassId=1&courseLessonId=1101") })

        report.findViewById<View>(R.id.btn_try_again).performClick()
        // The try-again button starts the quiz directly with the lesson id and the restart flag.
        val again = shadowOf(app).nextStartedActivity
        assertEquals(NormalLessonActivity::class.java.name, again.component!!.className)
        assertEquals(1101, again.getIntExtra("courselesson_id", 0))
        assertTrue(again.getBooleanExtra("question_restart", false))
        assertTrue(report.isFinishing)
    }

    /**
     * The study report lists lessons. A lesson not yet reached shows an alert, and an unfinished
     * one offers to start it. A finished one opens its course report. The student page loads the
     * Laya page, passes it the user's token, and opens the share dialog.
     */
    @Test
    fun studyReportListsLessonReportsAndHandsThePageTheToken() {
        val report = studyReport(signIn())
        val list = report.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits for a row containing the title, then presses that row's start button.
        fun start(lesson: String) {
            waitFor("lesson $lesson") { (0 until list.childCount).any { texts(list.getChildAt(it)).contains(lesson) } }
            (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(lesson) }
                .findViewById<View>(R.id.btn_start).performClick()
        }
        start("Lesson 4 Animals")
        // The first text in the latest alert is its message.
        assertEquals("别着急，还没学到这一课呢", texts(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView).first())
        start("Lesson 2 Colors")
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("完成闯关打卡任务才有课程报告哦", texts(prompt.window!!.decorView).first())
        // The positive button starts the lesson's quiz.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("去打卡") { shadowOf(app).peekNextStartedActivity() != null }
        // nextStartedActivity also removes the intent from the queue, so later checks see newer
        // starts.
        assertEquals(1102, shadowOf(app).nextStartedActivity.getIntExtra("courselesson_id", 0))
        start("Lesson 1 Hello")
        val course = startedActivity(WebViewActivity::class.java)
        // A finished lesson opens the course report for lesson 1101.
        assertTrue(page(course.window.decorView).lastLoadedUrl!!.endsWith("courseLessonId=1101"))

        // Page 1 of the pager holds StudentStudyReportFragment.
        report.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewpager).currentItem = 1
        waitFor("student page") { report.supportFragmentManager.fragments.any { it is StudentStudyReportFragment && it.view != null } }
        val student = page(report.supportFragmentManager.fragments.first { it is StudentStudyReportFragment }.requireView())
        assertEquals(app.mLayaUrl, student.lastLoadedUrl)
        val js = student.getJavascriptInterface("ishowParent")
        // getJavascriptInterface returns a plain object, so the bridge is called through
        // reflection.
        js.javaClass.getMethod("onLayaLoaded", Boolean::class.java).invoke(js, true)
        // The page is opened by loading a javascript: URL after the load callback.
        waitFor("openPage") { student.lastLoadedUrl!!.startsWith("javascript:") }
        // The call includes the signed-in user's token.
        assertEquals("javascript:openPage('tree',1,{token:'${UserManager.getToken(app)}'})", student.lastLoadedUrl)
        // onSharePoster opens the share dialog, and the close button then dismisses it.
        js.javaClass.getMethod("onSharePoster").invoke(js)
        shareVia(report, R.id.btn_close)
    }

    @Test
    fun aPosterOfSixToNineTopicsShowsABubbleForEach() {
        val topics = arrayListOf("hello", "goodbye", "apple", "dog", "red", "yellow", "banana", "cat")
        val poster = PosterViewHolder(app)
        // The bubble container is private, so it is read by reflection.
        val bubbles = PosterViewHolder::class.java.getDeclaredField("layout_bubble_container").apply { isAccessible = true }.get(poster) as ViewGroup
        // The child count before init, so that only the added bubbles are counted.
        val tree = bubbles.childCount
        poster.init(StudentStudyReport("", 101, "1", null, "王小明", "Tom", 3600, 5, 4, 2, null, topics))
        assertEquals(tree + 8, bubbles.childCount)
    }

    /**
     * NATIVE graphics mode renders the poster as a real bitmap, so the saved PNG has real
     * dimensions.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun homeShareButtonSharesThePosterAsPng() {
        // The first try is made without WeChat installed: it shows a toast and shares nothing.
        val main = signIn()
        val before = ShareAction.sharedActions().size
        main.findViewById<View>(R.id.btn_share_student_report).performClick()
        shareVia(main, R.id.btn_wechat_circle)
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "请先安装微信" }
        // The list size is unchanged, so the share was stopped before it was made.
        assertEquals(before, ShareAction.sharedActions().size)

        installWeChat()
        main.findViewById<View>(R.id.btn_share_student_report).performClick()
        shareVia(main, R.id.btn_wechat_circle)
        // Drawing and saving the poster takes time, so this wait allows up to 30 s.
        waitFor("poster share", 30000) { ShareAction.sharedActions().size > before }
        val shared = ShareAction.sharedActions().last()
        assertEquals(SHARE_MEDIA.WEIXIN_CIRCLE, shared.platform)
        val file = shared.image.file
        assertTrue(file.name.endsWith(".png"))
        val png = ImageIO.read(file)
        // The image is as wide and as tall as the poster's dimension resources.
        assertEquals(app.resources.getDimension(R.dimen.poster_width).toInt(), png.width)
        assertEquals(app.resources.getDimension(R.dimen.poster_height).toInt(), png.height)
        assertTrue(server.requests().any { it.startsWith("GET /inst/student/study/report") })
    }

    /**
     * A base64 image cut short cannot be decoded, so the listener reports failure.
     */
    @Test
    fun aCutOffImageOfThePageIsReportedAsNotSaved() {
        val results = ArrayList<String>()
        // The listener is called before saveBase64Image returns, which is why the result is
        // checked at once.
        saveBase64Image(getBase64FromWebView("data:image/png;base64,iVBORw0KG"), object : OnPhotoSaveListener {
            override fun onPhotoSaveSuccess(path: File) { results.add("saved") }
            override fun onPhotoSaveFail() { results.add("failed") }
        })
        assertEquals(listOf("failed"), results)
    }
}
