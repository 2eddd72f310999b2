/*
 * Shows a web page in a WebView, either a plain link passed under the NORMAL_HTML extra or a
 * course report page built from student, class and lesson ids. onCreate picks the layout from the
 * "courseReport" extra, wires the page clients in initSetting, then loads the page. When a report
 * page finishes loading, the control row appears, a heart animation starts on the share button and
 * coins animate if a positive count was passed. Sharing goes through a dialog that calls back
 * onShare, which fetches report data and shares the report URL. The lifecycle overrides pause,
 * resume and tear down the animation and WebView along with the activity.
 */
package com.telrilio.parent.common

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.telrilio.parent.R
import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.module.common.CoinAnim
import com.telrilio.parent.module.question.NormalLessonActivity
import com.telrilio.parent.module.question.bean.CourseReport
import com.telrilio.parent.module.question.model.QuestionModel
import com.telrilio.parent.module.share.ShareInfo
import com.telrilio.parent.module.share.ShareManager
import com.telrilio.parent.module.share.StudentReportShareDialog
import com.telrilio.parent.utils.getHeartAnim
import com.melmemex.app.BaseActivity
import com.melmemex.http.transformer.RxSchedulerHelper
import com.melmemex.utils.switchVisible
import com.melmemex.webView.DefaultWebChromeClient
import com.melmemex.webView.DefaultWebViewClient
import com.melmemex.widget.SpecialTextView
import com.tencent.smtt.sdk.WebView
import com.trello.rxlifecycle2.android.ActivityEvent
import com.umeng.socialize.bean.SHARE_MEDIA

class WebViewActivity : BaseActivity(), StudentReportShareDialog.OnShareListener {

    private var courseLessonId: Int = 0
    private var classId: Int = 0
    var courseReporterUrl = ""
    private var webView: WebView? = null
    private lateinit var progressBar: ProgressBar
    private var mIsCourseReport = false
    private var heartAnim: Animator? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be read before the layout is set because it selects the layout, and onPageFinished
        // reads it later to decide whether to show the report controls.
        mIsCourseReport = intent.getBooleanExtra("courseReport", false)

        if (mIsCourseReport) {
            setContentViewWithCenterToolbar(R.layout.activity_course_report)
        } else {
            setContentViewWithCenterToolbar(R.layout.layout_webview)
        }

        // Both layouts need a view with this id; the later calls go through ?., so they do nothing
        // if it is absent.
        webView = findViewById(com.melmemex.share.R.id.webView)
        progressBar = findViewById(R.id.progressBar)

        initSetting()
        // A NORMAL_HTML extra takes precedence over report mode; with neither present, no page is
        // loaded.
        if (intent.hasExtra(NORMAL_HTML)) {
            webView?.loadUrl(intent.getStringExtra(NORMAL_HTML))

        } else if (mIsCourseReport) {
            initCourseReport()
        }

    }

    /**
     * A missing or non-positive coin_num shows nothing; this runs from onPageFinished, so it runs
     * on every finished load in report mode.
     */
    fun handleCoinAnim() {
        val coinNum = intent.getIntExtra("coin_num", 0)
        if (coinNum > 0) {
            val coinAnim = CoinAnim(this)
            coinAnim.showAnim(coinNum)
        }
    }

    private fun initSetting() {
        webView?.initDefalt(this)
        // Titles are taken both here and in onPageFinished; an empty title leaves the previous
        // toolbar title in place.
        webView?.webChromeClient = object : DefaultWebChromeClient(webView, progressBar) {
            override fun onReceivedTitle(view: WebView, title: String) {
                if (!TextUtils.isEmpty(title)) {
                    setCenterTitle(title)
                }
            }
        }
        webView?.webViewClient = object : DefaultWebViewClient(this) {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                val title = view.title
                if (!TextUtils.isEmpty(title)) {
                    setCenterTitle(title)
                }
                // In report mode the controls stay hidden until the report has finished loading.
                if (mIsCourseReport) {
                    val layout_control = findViewById<LinearLayout>(R.id.layout_control)
                    layout_control.switchVisible(true)
                    heartAnim = getHeartAnim(findViewById<SpecialTextView>(R.id.btn_share))
                    heartAnim?.start()
                    handleCoinAnim()
                }

            }

        }
    }

    private fun initCourseReport() {
        val btn_try_again = findViewById<View>(R.id.btn_try_again)
        val btn_share = findViewById<View>(R.id.btn_share)
        // Missing extras default to 0 and still go into the URL.
        val studentId = intent.getIntExtra("studentId", 0)
        classId = intent.getIntExtra("classId", 0)
        courseLessonId = intent.getIntExtra("lessonId", 0)

        // Example: studentId 5, classId 12, lessonId 34 give the COURSE_REPORTER path followed by
        // ?instStudentId=5&instClassId=12&courseLessonId=34.
        courseReporterUrl = Uri.Builder().encodedPath(Constant.StaticHtml.COURSE_REPORTER)
                .appendQueryParameter("instStudentId", "" + studentId)
                .appendQueryParameter("instClassId", "" + classId)
                .appendQueryParameter("courseLessonId", "" + courseLessonId).toString()


        // The URL is kept in a field because getCourseReport reuses it as the shared link.
        webView?.loadUrl(courseReporterUrl)
        btn_share.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                StudentReportShareDialog.newInstance().apply {
                    onShareListener = this@WebViewActivity
                    show(supportFragmentManager, StudentReportShareDialog.TAG)
                }
            }

        })


        btn_try_again.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Closes this report, then reopens the same class and lesson in
                // NormalLessonActivity.
                finish()
                NormalLessonActivity.start(this@WebViewActivity, classId, courseLessonId, true)
            }
        })
    }


    override fun onShare(platform: SHARE_MEDIA) {
        // Nothing happens if the chosen platform's app is not installed.
        if (ShareManager.checkInstall(this, platform)) {
            getCourseReport(platform)
        }
    }

    private fun getCourseReport(platform: SHARE_MEDIA) {
        // Report data is fetched on IO and delivered on the main thread; binding to DESTROY drops
        // results that arrive after the activity is destroyed.
        QuestionModel.questionApi
                .getReport(classId, courseLessonId)
                .compose(RxSchedulerHelper.io_main())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(object : BaseSubscriber<CourseReport>(getProgressDialog(false)) {
                    override fun onSuccess(t: CourseReport?) {
                        // A null report skips sharing.
                        t ?: return
                        // The share text cites practice count, speaking count and listening time,
                        // with studyDuration divided by 60 to express minutes.
                        val content = "宝宝在本课练习了${t.topicCount}次，开口了${t.speakCount}" +
                                "次，听了${t.studyDuration / 60}分钟的" +
                                "英文音频，快来点个赞吧~"
                        ShareManager.shareWebPage(this@WebViewActivity, ShareInfo(
                                "孩子的《${t.courseLessonName}》英语课程学习报告，快来看看吧！",
                                content,
                                courseReporterUrl,
                                2,
                                t.instStudentAvatarUrl
                        ), platform)
                    }


                })
    }


    override fun onBackPressed() {
        // Back first walks the WebView's history and only leaves the activity when no earlier page
        // remains.
        if (webView?.canGoBack() == true) {
            webView?.goBack()
        } else {
            super.onBackPressed()
        }

    }

    override fun onPause() {
        super.onPause()
        // Pausing the heart animation and WebView with the activity keeps them idle while it is in
        // the background.
        heartAnim?.pause()
        webView?.onPause()

    }

    override fun onResume() {
        super.onResume()
        heartAnim?.resume()
        webView?.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The animation is cancelled and the share manager released before the WebView is cleared
        // and destroyed; nulling the field makes any later ?. calls no-ops.
        heartAnim?.cancel()
        heartAnim = null
        ShareManager.release(this)
        webView?.clearCache(true)
        webView?.destroy()
        webView = null
    }

    companion object {
        /**
         * Exposes the extra key so other classes can build intents for this activity.
         */
        fun getNORMAL_HTML(): String {
            return NORMAL_HTML
        }

        private var NORMAL_HTML = "normal_html"
        fun start(context: Context, linkUrl: String?) {
            val intent = Intent(context, WebViewActivity::class.java)
            // A null or empty link returns without starting anything.
            if (linkUrl.isNullOrEmpty()) {
                return
            }
            intent.putExtra(NORMAL_HTML, linkUrl)
            context.startActivity(intent)
        }

        /**
         * Unlike start, this does not check the link for emptiness.
         */
        fun startActivityForResult(activity: Activity, linkUrl: String, requestCode: Int) {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra(NORMAL_HTML, linkUrl)
            activity.startActivityForResult(intent, requestCode)
        }

        fun startCourseReport(context: Context, classId: Int, courseLessonId: Int, coinNum: Int = 0) {
            // Nothing starts when there is no current child; the child's id becomes the studentId
            // extra.
            UserManager.getCurrentChild(context)?.run {

                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("studentId", id)
                intent.putExtra("classId", classId)
                intent.putExtra("lessonId", courseLessonId)
                intent.putExtra("coin_num", coinNum)
                intent.putExtra("courseReport", true)

                context.startActivity(intent)

            }
        }
    }
}
