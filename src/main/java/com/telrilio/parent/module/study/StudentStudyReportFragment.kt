/*
 * Hosts a web view that loads the app's configured page and bridges callbacks from that page back
 * to native code. When the page reports loading through the "ishowParent" object, the fragment
 * calls the page's openPage with the user's token. When the page asks to share, it opens the share
 * dialog on the host StudyReportActivity. Bridge calls are posted through a Handler, and pending
 * posts are removed before the web view is destroyed.
 */
package com.telrilio.parent.module.study

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.ProgressBar
import com.telrilio.parent.common.MyApp
import com.telrilio.parent.common.UserManager
import com.telrilio.parent.common.initDefalt
import com.telrilio.parent.utils.log.LogUtil
import com.jiongbull.jlog.JLog
import com.melmemex.app.BaseFragment
import com.melmemex.share.R
import com.melmemex.webView.DefaultWebChromeClient
import com.melmemex.webView.DefaultWebViewClient
import com.tencent.smtt.export.external.interfaces.JsResult
import com.tencent.smtt.sdk.WebView

class StudentStudyReportFragment : BaseFragment() {
    private var webView: WebView? = null
    /**
     * This is set only when the host is a StudyReportActivity; otherwise it stays null and share
     * requests do nothing.
     */
    private var studyReportActivity: StudyReportActivity? = null
    private lateinit var progressBar: ProgressBar
    /**
     * JavascriptInterface methods are not called on the UI thread. They post runnables here
     * instead of touching the web view or dialogs directly.
     */
    private val handle = Handler()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is StudyReportActivity) {
            studyReportActivity = context
        }
    }

    override fun getLayoutId(): Int = com.telrilio.parent.R.layout.layout_webview

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView = view.findViewById<WebView>(R.id.webView)
        progressBar = view.findViewById(com.telrilio.parent.R.id.progressBar)
        initSetting()
        webView?.loadUrl(MyApp.getInstance().mLayaUrl)

    }

    private fun initSetting() {
        webView?.initDefalt(context)
        webView?.addJavascriptInterface(JsInterface(), "ishowParent")
        webView?.setWebChromeClient(object : DefaultWebChromeClient(webView, progressBar) {
            // Page alerts are dismissed without showing anything. Returning true marks the alert
            // as handled.
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                result?.cancel()
                return true
            }
        })
        webView?.setWebViewClient(DefaultWebViewClient(context))
    }

    override fun onPause() {
        super.onPause()
        webView?.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    private val loadRunnable = object : Runnable {
        override fun run() {
            // This calls openPage inside the loaded page with the saved token. It is posted only
            // from onLayaLoaded, after the page has reported loading.
            webView?.loadUrl("javascript:openPage('tree',1,{token:'${UserManager.getToken(context)}'})")
        }
    }

    private val shareRunnable = object : Runnable {
        override fun run() {
            studyReportActivity?.showShareDialog()
        }
    }

    inner class JsInterface {
        @JavascriptInterface
        fun onLayaLoaded(isSuccess: Boolean) {
            // isSuccess is only logged; loadRunnable is posted whether loading succeeded or not.
            LogUtil.d("onLayaLoaded isSuccess=$isSuccess StudentStudyReportFragment")
            handle.post(loadRunnable)
        }

        @JavascriptInterface
        fun onSharePoster() {
            handle.post(shareRunnable)
            JLog.e("JsInterface", "onSharePoster")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Queued bridge work is dropped before the web view is cleared and destroyed, and the
        // reference is nulled so later calls through webView do nothing.
        handle.removeCallbacks(loadRunnable)
        handle.removeCallbacks(shareRunnable)
        webView?.clearCache(true)
        webView?.destroy()
        webView = null
    }
}
