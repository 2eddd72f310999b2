/*
 * Shows the settings screen: the app's cache size and version label, plus sign-out, cache
 * clearing, agreement, app-market and update-check actions. Every background stream is moved off
 * the main thread and bound to the DESTROY event, so its callbacks stop once the screen is
 * destroyed. The cache size is loaded in onCreate and loaded again after a successful clear. The
 * two confirmation dialogs are kept in fields only so that onDestroy can dismiss them.
 */
package com.telrilio.parent.module.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.PathUtils
import com.telrilio.parent.R
import com.telrilio.parent.common.AlterDialog
import com.telrilio.parent.common.UserManager
import com.telrilio.parent.common.WebViewActivity
import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.module.common.Repository
import com.telrilio.parent.module.common.bean.AppVersion
import com.telrilio.parent.module.user.model.UserModel
import com.jiongbull.jlog.JLog
import com.melmemex.app.BaseActivity
import com.melmemex.http.transformer.RxSchedulerHelper
import com.melmemex.utils.IntentUtil
import com.melmemex.utils.ToastUtil
import com.trello.rxlifecycle2.android.ActivityEvent

import io.reactivex.CompletableObserver
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import org.lzh.framework.updatepluginlib.UpdateBuilder

class SettingActivity : BaseActivity() {

    /**
     * Holds the most recently built sign-out dialog; each tap on the logout button replaces it.
     */
    private var loginOutDialog: AlterDialog? = null
    /**
     * Holds the most recently built clear-cache dialog; each successful size lookup replaces it.
     */
    private var clearCacheDialog: AlterDialog? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        JLog.e("SettingActivity", PathUtils.getExternalAppFilesPath())
        setContentViewWithCenterToolbar(R.layout.activity_setting)
        setCenterTitle("设置")
        updateCacheSize()
        val version = AppUtils.getAppVersionName()
        // An empty version name gives a blank label; otherwise "1.2.0" is shown as "V1.2.0".
        findViewById<TextView>(R.id.tv_version).text = if (TextUtils.isEmpty(version)) "" else "V" + version
        findViewById<TextView>(R.id.btn_logout).setOnClickListener({
            loginOutDialog = AlterDialog.Builder(this)
                    .centerTitle(R.string.remind)
                    .message("确定退出?")
                    .positiveText(R.string.confirm)
                    .negativeText(R.string.cancel)
                    .onPositive {
                        // The local sign-out is started from onLoadFinish, while onSuccess and
                        // onFail are left empty here, so the server reply's content is not used.
                        UserModel.userApi.logout().compose(RxSchedulerHelper.io_main())
                                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                                .subscribe(object : BaseSubscriber<Any>(getProgressDialog(false)) {
                                    override fun onLoadFinish() {
                                        super.onLoadFinish()
                                        // The empty lambdas ignore both the result and any error
                                        // of the local sign-out.
                                        UserManager.loginOut(this@SettingActivity)
                                                .subscribe({}, {})
                                    }
                                    override fun onSuccess(t: Any?) {

                                    }

                                    override fun onFail(throwable: Throwable?) {

                                    }
                                })
                    }
                    .show()
        })
    }

    /**
     * Reads the total cache size on the io scheduler and writes it to the label on the main
     * thread.
     */
    private fun updateCacheSize() {
        getTotalCacheSize().subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(object : SingleObserver<Long> {
                    override fun onSuccess(t: Long) {
                        // byte2FitMemorySize turns the raw byte count into a size string with a
                        // unit.
                        findViewById<TextView>(R.id.tv_cache_size).text = ConvertUtils.byte2FitMemorySize(t)
                    }

                    override fun onSubscribe(d: Disposable) {

                    }

                    override
                    fun onError(e: Throwable) {
                        // On failure the label is cleared rather than left showing a stale size.
                        findViewById<TextView>(R.id.tv_cache_size).text = null
                    }
                })
    }

    /**
     * Chooses an action by the clicked view's id; any other id does nothing.
     */
    fun onClick(v: View) {
        when (v.id) {
            R.id.layout_agreement -> {
                WebViewActivity.start(this, "https://www.app-site.example/agreement.html")
            }
            R.id.layout_version -> {
                getUpdateInfo()
            }
            R.id.layout_rate -> {
                IntentUtil.openMarket(this)
            }
            R.id.layout_clear_cache -> {
                // The confirmation dialog is only built after the cache lookup succeeds; a failed
                // lookup shows the failure toast and no dialog.
                getCacheSize(this).subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindUntilEvent(ActivityEvent.DESTROY))
                        .subscribe(object : SingleObserver<List<CacheInfo>> {
                            override fun onSubscribe(d: Disposable) {}

                            override
                            fun onSuccess(list: List<CacheInfo>) {
                                clearCacheDialog =  AlterDialog.Builder(this@SettingActivity)
                                        .centerTitle("提醒")
                                        .message("清除缓存?")
                                        .positiveText("确定")
                                        .negativeText("取消")
                                        .onPositive({
                                            doClearCache()
                                        })
                                        .show()
                            }

                            override
                            fun onError(e: Throwable) {
                                ToastUtil.toast(this@SettingActivity, "清理失败")
                            }
                        })
            }
            else -> { }
        }

    }

    /**
     * Fetches the latest version from the server and compares its versionCode with the installed
     * one.
     */
    fun getUpdateInfo() {
        Repository.commonApi.getAppVertion().compose(RxSchedulerHelper.io_main())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(object : BaseSubscriber<AppVersion>() {
                    override fun onSuccess(ver: AppVersion?) {
                        // A null response ends the check silently, with no toast.
                        ver ?: return
                        // Example: a server code of 12 against an installed 11 starts the update
                        // flow, while 12 against 12 shows the "already latest" toast.
                        if (ver.versionCode > AppUtils.getAppVersionCode()) {
                            UpdateBuilder.create().check()
                        } else {
                            ToastUtil.toast(this@SettingActivity, "已是最新版本")
                        }
                    }
                    override fun onFail(throwable: Throwable?) {
                        ToastUtil.toast(this@SettingActivity, "获取失败，稍后再试...")
                    }

                })
    }

    /**
     * Shows a blocking progress dialog, clears the cache, then dismisses the dialog in both the
     * success path and the error path.
     */
    fun doClearCache() {
        getProgressDialog(false).show()
        clearCache(true)
                .compose(bindUntilEvent<Any>(ActivityEvent.DESTROY))
                .subscribe(object : CompletableObserver {
                    override fun onComplete() {
                        dismissProgressDialog()
                        ToastUtil.toast(this@SettingActivity, "清理成功")
                        // Reloads the size so the label shows the cache after clearing.
                        updateCacheSize()
                    }

                    override
                    fun onSubscribe(d: Disposable) {

                    }

                    override fun onError(e: Throwable) {
                        dismissProgressDialog()
                        ToastUtil.toast(this@SettingActivity, "清理失败")
                    }
                })
    }

    /**
     * Dismisses any open dialog so that no dialog window stays attached to the destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        loginOutDialog?.dismiss()
        clearCacheDialog?.dismiss()
    }

    companion object {
        /**
         * Opens this screen with a plain intent that carries no extras.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingActivity::class.java))
        }
    }
}
