/*
 * Hosts the main screen: a bottom navigation bar whose home and me items each map to a fragment in
 * a ViewPager that switches without animation. fragmentList pairs menu items with fragments, and
 * its index is the pager position, so tab taps, changeTab and the ChangeChildEvent handler all
 * look up that index. Fragments also use this activity as a shared helper: getTaskClass loads the
 * class list before opening the task screen, and the share dialog reports the chosen platform back
 * to a lazily created SharePosterPresenter that onDestroy releases.
 */
package com.telrilio.parent.module.common

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.annotation.IdRes
import com.telrilio.parent.R
import com.telrilio.parent.event.ChangeChildEvent
import com.telrilio.parent.event.DismissTopMessageEvent
import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.module.share.SharePosterPresenter
import com.telrilio.parent.module.share.StudentReportShareDialog
import com.telrilio.parent.module.study.TaskListActivity
import com.telrilio.parent.module.study.TaskType
import com.telrilio.parent.module.study.bean.InstClass
import com.telrilio.parent.music.PlayManager
import com.melmemex.app.BaseActivity
import com.melmemex.http.RxjavaUtils
import com.melmemex.http.transformer.RxSchedulerHelper
import com.melmemex.statusbar.StatusBarCompat
import com.melmemex.utils.SystemUIUtils
import com.melmemex.utils.ToastUtil
import com.trello.rxlifecycle2.android.ActivityEvent
import com.umeng.socialize.bean.SHARE_MEDIA
import com.wizchen.topmessage.TopMessageManager
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.lzh.framework.updatepluginlib.UpdateBuilder

class MainActivity : BaseActivity(), StudentReportShareDialog.OnShareListener {

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Holds the subscription of the latest getTaskClass request; onSubscribe sets it, and it is
     * handed to RxjavaUtils.disposableRequest when the next request starts.
     */
    var taskListDisposable: Disposable? = null
    val fragmentList = arrayListOf<MenuEntity>()
    private var mainAdapter: MainAdapter? = null
    private var sharePosterPresenter: SharePosterPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        EventBus.getDefault().register(this)
        // A null tint makes the navigation icons draw in their own drawable colors instead of the
        // view's tint.
        navigationView.itemIconTintList = null
        val itemSize = navigationView.menu.size()
        (0 until itemSize).forEach { index ->
            val menuItem = navigationView.menu.getItem(index)
            // Only the home and me ids get a page, and they are added in menu order, so a list
            // index equals the pager position.
            when (menuItem.itemId) {
                R.id.navigation_home -> fragmentList.add(MenuEntity(menuItem, IndexFragment()))
                R.id.navigation_me -> fragmentList.add(MenuEntity(menuItem, MeFragment()))
            }
        }
        mainAdapter = MainAdapter(supportFragmentManager, fragmentList)
        viewPager.adapter = mainAdapter
        // Keeps up to five pages on each side alive, so switching tabs does not recreate the
        // fragments or lose their state.
        viewPager.offscreenPageLimit = 5
        // Finds the tapped item's page by matching it against fragmentList; returning true marks
        // the item as selected.
        navigationView.setOnNavigationItemSelectedListener { item ->
            viewPager.setCurrentItem(fragmentList.indexOfFirst { it.menuItem == item }, false)
            true
        }
        UpdateBuilder.create().check()
    }

    override fun initStateBar() {
        super.initStateBar()
        SystemUIUtils.setLayoutFullScreen(this)
        StatusBarCompat.setStatusBarDarkMode(this, false)
        StatusBarCompat.setStatusBarColor(this, Color.TRANSPARENT)
    }


    /**
     * Sets both the navigation selection and the pager by item id, so callers outside the bar can
     * switch tabs.
     */
    fun changeTab(@IdRes itemId: Int) {
        navigationView.selectedItemId = itemId
        viewPager.setCurrentItem(fragmentList.indexOfFirst { it.menuItem.itemId == itemId }, false)
    }

    @Subscribe
    fun onReceivedEvent(dismissTopMessageEvent: DismissTopMessageEvent) {
        TopMessageManager.hideMessage(this)
    }


    @Subscribe
    fun onReceiveEvent(changeChildEvent: ChangeChildEvent) {
        changeTab(R.id.navigation_home)
    }

    fun getTaskClass(taskType: TaskType, instClassId: Int? = null) {
        // Passes the previous request's subscription to RxjavaUtils.disposableRequest before a new
        // load starts.
        RxjavaUtils.disposableRequest(taskListDisposable)
        Repository.studyApi.getAllClass()
                .compose(RxSchedulerHelper.io_main())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(
                        object : BaseSubscriber<ArrayList<InstClass>>(getProgressDialog(false)) {
                            override fun onSuccess(t: ArrayList<InstClass>?) {
                                // A null or empty class list shows a toast instead of opening
                                // TaskListActivity, which receives the task type, the whole list
                                // and the optional class id.
                                if (t == null || t.isEmpty()) {
                                    ToastUtil.toast(this@MainActivity, "班级列表为空")
                                } else {
                                    TaskListActivity.start(this@MainActivity, taskType, t, instClassId)
                                }
                            }

                            override fun onSubscribe(d: Disposable) {
                                super.onSubscribe(d)
                                taskListDisposable = d
                            }
                        }
                )
    }

    fun showShareDialog() {
        val dialog = StudentReportShareDialog.newInstance()
        dialog.onShareListener = this
        dialog.show(supportFragmentManager, StudentReportShareDialog.TAG)
    }

    /**
     * Creates the presenter on the first share and reuses it afterwards until onDestroy releases
     * it.
     */
    override fun onShare(platform: SHARE_MEDIA) {
        if (sharePosterPresenter == null) {
            sharePosterPresenter = SharePosterPresenter(this)
        }
        sharePosterPresenter?.share(platform)
    }

    override fun onBackPressed() {
        // exitTime starts at 0, so the first press always shows the toast. For example, a press at
        // 10000 ms stores that time; a second press at 11500 ms (gap 1500) exits, but one at 12500
        // ms (gap 2500) shows the toast again and restarts the window.
        if (System.currentTimeMillis() - exitTime > 2000) {
            ToastUtil.toast(this, "再按一次返回键退出")
            exitTime = System.currentTimeMillis()
        } else {
            super.onBackPressed()
        }
    }

    private var exitTime: Long = 0

    override fun onDestroy() {
        super.onDestroy()
        sharePosterPresenter?.release()
        sharePosterPresenter = null
        PlayManager.getInstance(this).release()
    }
}
