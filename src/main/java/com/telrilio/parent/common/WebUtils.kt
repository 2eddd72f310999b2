/*
 * Extension functions that set up and tear down a WebView from the com.tencent.smtt SDK.
 * initDefalt runs the view-level setup in initWebView and then applies the settings in
 * initWebSetting. release takes a view apart before it is discarded.
 */
package com.telrilio.parent.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.ViewGroup
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView

/**
 * Enables JavaScript, DOM storage and geolocation, lets cache-control headers decide between cache
 * and network, and blocks http resources inside https pages.
 */
fun WebSettings.initWebSetting() {

    //支持JavaScript
    javaScriptEnabled = true
    //不加的话  alert 会有问题
    javaScriptCanOpenWindowsAutomatically = true
    //允许加载图片
    blockNetworkImage = false

    //缓存使用
    //根据cache-control决定是否从网络上取数据。
    cacheMode = WebSettings.LOAD_DEFAULT

    layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS

    //设置此属性，可任意比例缩放
    useWideViewPort = true
    //把图片调整到适合WebView的大小
    loadWithOverviewMode = true
    //使用localStorage则必须打开
    domStorageEnabled = true
    //应用可以有缓存
    setAppCacheEnabled(true)
    //设置缓存大小
    setAppCacheMaxSize(java.lang.Long.MAX_VALUE)
    useWideViewPort = true
//    需要支持缩放
    setSupportZoom(true)
    //支持定位
    setGeolocationEnabled(true)

    // http resources are not loaded inside https pages.
    mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW

}


fun WebView.initDefalt(context: Context) {
    this.apply {
        initWebView(context);
        settings.initWebSetting()
    }
}


fun WebView.initWebView(context: Context) {
    // Remote debugging of web contents is switched off explicitly; the version check is there
    // because this call exists only from KitKat onward.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        WebView.setWebContentsDebuggingEnabled(false)
    }

    setHorizontalScrollBarEnabled(false)
    setVerticalScrollBarEnabled(false)
    // The extension is accessed through a null check, so nothing happens when it is absent.
    x5WebViewExtension?.setScrollBarFadingEnabled(false)

    // 下载交给系统浏览器处理
    setDownloadListener { url, _, _, _, _ ->

        val intent = Intent(Intent.ACTION_VIEW)
        // Downloads are not handled in the WebView; the URL is handed to whichever app resolves a
        // browsable VIEW intent.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.data = Uri.parse(url)
        context.startActivity(intent)
    }
}


/**
 * Stops loading, clears history and children, drops the client and detaches the view from its
 * parent, and only then calls destroy().
 */
fun WebView.release() {
    stopLoading()
    clearHistory()
    removeAllViewsInLayout()
    removeAllViews()
    setWebViewClient(null)
    (parent as? ViewGroup)?.apply {
        removeView(this@release)
    }
    destroy()
}
