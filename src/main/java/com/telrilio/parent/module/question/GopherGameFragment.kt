/*
 * Hosts a whack-a-mole game that runs as a Laya page inside a Tencent X5 web view and passes its
 * answers back to the question flow. First, initLogic configures the web view, registers the
 * JsInterface bridge and loads the game URL. The page reports readiness through onLayaLoaded,
 * which is posted on EventBus. startPlay then stores the question package and fades the view in;
 * when the fade ends, it serializes the resource URLs into a GameSusliksEntity and calls openPage
 * in the page. Answers come back through onGameResult, suspend events map to pauseMole or
 * continueMole, and onDestroy tears the web view down.
 */
package com.telrilio.parent.module.question

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ThreadUtils
import com.telrilio.parent.R
import com.telrilio.parent.common.MyApp
import com.telrilio.parent.event.LayaLoadedEvent
import com.telrilio.parent.module.common.SystemProfileUtils
import com.telrilio.parent.module.game.BaseQuestionFragment
import com.telrilio.parent.module.question.bean.CourseLessonTopicPackage
import com.telrilio.parent.module.question.bean.GameSusliksEntity
import com.telrilio.parent.utils.log.LogUtil
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import kotlinx.android.synthetic.main.fragment_gopher_game.*
import org.greenrobot.eventbus.EventBus

/**
 * 打地鼠
 */
class GopherGameFragment : BaseQuestionFragment() {
    /**
     * Created by the first startPlay and reused after that, so the fade always targets the view
     * that existed at that first call; later calls only swap its listener.
     */
    var mAnimatorSet: AnimatorSet? = null
    override fun getLayoutId(): Int {
        return R.layout.fragment_gopher_game
    }

    /**
     * Settings such as enabled JavaScript are applied before loadLaya starts the load; swapping
     * the calls would start the page under default settings.
     */
    override fun initLogic() {
        initWebView()
        loadLaya()
    }

    /**
     * Exposed to page scripts under the name ishowParent; these methods may be invoked off the
     * main thread, which is why UI work below is posted with ThreadUtils.
     */
    inner class JsInterface {
        @JavascriptInterface
        fun onLayaLoaded(isSuccess: Boolean) {
            LogUtil.d("onLayaLoaded isSuccess=$isSuccess GopherGameFragment")
            // The fragment does not act on load success itself; the outcome reaches other
            // components only through this event.
            EventBus.getDefault().post(LayaLoadedEvent(isSuccess))
        }

        @JavascriptInterface
        fun onGameResult(isCorrect: Boolean, needClose: Boolean) { // isCorrect:是否答对，needClose：是否需要关闭 laya
            LogUtil.d("onGameResult isCorrect=$isCorrect needClose=$needClose")
            // The answer is submitted before any closing, so a result is recorded even when the
            // page asks to close.
            submitAnswer(isCorrect)
            if (needClose) {
                ThreadUtils.runOnUiThread {
                    // exitFragmentNow is handed a block that calls closePage in the page; when
                    // that block runs relative to the exit is up to the base class.
                    exitFragmentNow {
                        webView?.evaluateJavascript("javascript:closePage()", null)
                        LogUtil.d("closePage")
                    }
                }
            }
        }
    }

    private fun initWebView() {
        // Every setting is skipped when the synthetic webView reference is null, for example
        // before the layout is inflated.
        webView?.apply {
            // 隐藏滚动条
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            x5WebViewExtension?.setScrollBarFadingEnabled(false)
            //web 设置
            settings?.apply {
                javaScriptEnabled = true
                //允许js打开新窗口
                javaScriptCanOpenWindowsAutomatically = true

                blockNetworkImage = false
                // Neither the HTTP cache nor the app cache is used, so each load fetches the game
                // files afresh; DOM storage and the database stay on for the page's own state.
                cacheMode = WebSettings.LOAD_NO_CACHE
                domStorageEnabled = true
                databaseEnabled = true
                // 设置缓存
                setAppCacheEnabled(false)
                layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
                loadWithOverviewMode = true
                useWideViewPort = false

                setSupportZoom(false)
                // An HTTPS page may not pull in HTTP sub-resources.
                mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW //不允许混合内容
            }
            // Transparent, so whatever is behind the web view shows through until the page paints.
            setBackgroundColor(Color.TRANSPARENT)

            // Lets the game's voice and tones start without a tap; the setter exists only from API
            // 17, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && settings != null)
                settings.mediaPlaybackRequiresUserGesture = false
            // 用以开启chrome://inspect 协议，仅可调试的包开启debug调试h5
            WebView.setWebContentsDebuggingEnabled(AppUtils.isAppDebug());

            webViewClient = object : WebViewClient() {
                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)
                    // The error code and description are read only on API 23 and up; on older
                    // versions the error goes to super and nothing else happens.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        //主机无法解析时跳到空白页
                        if (error?.errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                            // An unresolvable host would otherwise leave an error page showing;
                            // about:blank replaces it with an empty one.
                            view?.loadUrl("about:blank")
                        }
                        LogUtil.e("onReceivedError ${error?.errorCode}  ${error?.description}")
                    }
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    LogUtil.d("onPageStarted url=$url")
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    LogUtil.d("onPageFinished url=$url")
                }

                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?
                ): WebResourceResponse? {
                    // Logs each requested resource URL, then defers to default loading; nothing is
                    // intercepted.
                    Log.d(TAG, "url=${request?.url}")
                    return super.shouldInterceptRequest(view, request)
                }
            }
        }
    }

    private fun isSafeSource(url: String?) =
        url?.startsWith("file:///android_asset") ?: false

    /**
     * Call after the page has loaded, because the end of the fade calls openPage in the page; each
     * call overwrites mPagePacket and mIsLastPage.
     */
    fun startPlay(
        courseLessonTopicPackage: CourseLessonTopicPackage,
        isLastPage: Boolean
    ) {
        mPagePacket = courseLessonTopicPackage
        mIsLastPage = isLastPage
        if (mAnimatorSet == null) {
            mAnimatorSet = AnimatorSet().apply {
                play(ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1f))
                duration = 300L
            }
        } else {
            // Clearing old listeners keeps a repeat call from running openPage once for every
            // earlier startPlay.
            mAnimatorSet?.removeAllListeners()
        }
        mAnimatorSet?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) { //通知laya 加载打地鼠
                // IDs that do not resolve become empty strings rather than null, so these fields
                // are still present in the JSON sent to the page.
                val mole = getResUrlById(mPagePacket.questionImageId) ?: ""
                val voice = getResUrlById(mPagePacket.questionAudioId) ?: ""
                // The success image is the same URL as the mole image.
                val success = mole
                val errorTone = getResUrlById(mPagePacket.wrongPromptAudioId) ?: ""
                val errorList = mutableListOf<String>()
                // One entry per wrong image ID, in order, so errorList matches wrongImageIdList in
                // size; for example, three IDs give three strings even if some resolve to empty.
                for (contrastImgId in mPagePacket.wrongImageIdList) {
                    errorList.add(getResUrlById(contrastImgId) ?: "")
                }
                val isFirst = isFirstEnter()
                val entity =
                    GameSusliksEntity(mole, voice, success, errorList, errorTone, isFirst)
                ThreadUtils.runOnUiThread {
                    val param: String = GsonUtils.getGson().toJson(entity)
                    // param is raw JSON spliced in as the third argument, so openPage receives an
                    // object literal, not a quoted string.
                    webView?.evaluateJavascript("javascript:openPage(\"hit_gopher\",1,$param)", null)
                    // The intro is recorded only after isFirst was captured into the entity, so
                    // this call still sends the first-entry value.
                    if (isFirstEnter()) SystemProfileUtils.saveQuestionIntro(
                        context,
                        mPagePacket.type
                    )
                    LogUtil.d("openpage")
                }
            }

            override fun onAnimationStart(animation: Animator?) {
                // Resets any horizontal offset on the root view as the fade begins, so the game
                // appears in place.
                mRootView?.translationX = 0f
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

        })
        mAnimatorSet?.start()
    }

    //是否首次进入，依据是否看过介绍判断
    fun isFirstEnter(): Boolean {
        // True when the type is empty or no intro was recorded for it; for example, an empty type
        // always counts as a first entry.
        return !(!TextUtils.isEmpty(mPagePacket.type) && SystemProfileUtils.hadListenIntro(
            context,
            mPagePacket.type
        ))
    }

    private fun loadLaya() {
        // Registered before loadUrl so the bridge exists when the page's scripts start and call
        // onLayaLoaded.
        webView?.addJavascriptInterface(JsInterface(), "ishowParent")
        webView?.loadUrl(MyApp.getInstance().mLayaUrl)
        LogUtil.d("loadUrl")
    }

    /**
     * Closes the game page directly, without the fragment exit that onGameResult goes through.
     */
    fun closePage() {
        webView?.evaluateJavascript("javascript:closePage()", null)
        LogUtil.d("closePage")
    }

    override fun onLessonSuspendEvent() {
        Log.d(TAG, "onLessonSuspendEvent suspend=$mProcessSuspend  mNextTaskStep=$mNextTaskStep")
        // mProcessSuspend comes from the base class; true pauses the moles and false resumes them,
        // so the page follows the current suspend state on each event.
        if (mProcessSuspend) {
            webView?.evaluateJavascript("javascript:pauseMole()", null)
        } else {
            webView?.evaluateJavascript("javascript:continueMole()", null)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view is gone by now, so the web view is taken from the kept root view.
        mRootView?.findViewById<WebView>(R.id.webView)?.apply {
            stopLoading() // 停止加载网页
            clearCache(true)//清理缓存
            clearHistory() // 清除 WebView 的浏览历史记录。
            removeAllViewsInLayout()
            removeAllViews()
            // Detaching the client stops page callbacks from reaching this fragment during
            // teardown.
            webViewClient = null
            (parent as ViewGroup?)?.removeView(this)
            // destroy comes last, after the view has left its parent; the web view must not be
            // used afterwards.
            destroy()
        }
    }

    companion object {
        fun newInstance(courseLessonTopicPackage: CourseLessonTopicPackage): GopherGameFragment {
            val args = Bundle().apply {
                // The package travels as a Parcelable argument under entity_bundle, so it survives
                // fragment recreation.
                putParcelable("entity_bundle", courseLessonTopicPackage)
            }
            val fragment = GopherGameFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
