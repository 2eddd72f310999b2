/*
 * Screen that lists the user's children and switches the active one. Each load fetches the whole
 * child list, stores it and highlights the child the server flags as selected. Tapping a different
 * child asks the server to select it. On success the screen saves the returned token, updates the
 * highlight and either raises a login event and opens the main screen or raises a change event and
 * shows a toast, then it closes.
 */
package com.telrilio.parent.module.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import com.telrilio.parent.R
import com.telrilio.parent.common.UserManager
import com.telrilio.parent.event.ChangeChildEvent
import com.telrilio.parent.event.LoginEvent
import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.module.checkin.CheckInBroadcastReceiver
import com.telrilio.parent.module.common.MainActivity
import com.telrilio.parent.module.common.SystemProfileUtils
import com.telrilio.parent.module.user.bean.Child
import com.telrilio.parent.module.user.bean.UserEntity
import com.telrilio.parent.module.user.model.UserModel
import com.melmemex.LoadMoreListener
import com.melmemex.OnItemClickListener
import com.melmemex.app.BaseActivity
import com.melmemex.utils.ButtonUtils
import com.melmemex.utils.SimpleDivider
import com.melmemex.utils.ToastUtil
import com.trello.rxlifecycle2.android.ActivityEvent

import kotlinx.android.synthetic.main.activity_change_student.*

import org.greenrobot.eventbus.EventBus

class ChooseChildActivity : BaseActivity() {
    private lateinit var changeChildAdapter: ChangeChildAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This flag is captured by the click listener and decides which success path selectChild
        // takes.
        val isLogin = intent.getBooleanExtra("isLogin", false)
        setContentViewWithCenterToolbar(R.layout.activity_change_student)
        setCenterTitle("切换机构/学员")
        changeChildAdapter = ChangeChildAdapter()
        changeChildAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(parent: ViewGroup?, view: View?, position: Int) {
                val child = changeChildAdapter.getItem(position)
                if (child != null) {

                    // Taps that ButtonUtils reports as fast repeats are dropped, which avoids
                    // sending duplicate select requests.
                    if (ButtonUtils.isFastDoubleClick()) {
                        return
                    }
                    // This check uses Child equality, while the rows mark selection by id.
                    if (child == changeChildAdapter.selectChild) {
                        return
                    }
                    // Cancellation happens before the request is sent, so it takes effect even if
                    // the switch fails.
                    CheckInBroadcastReceiver.startCancel(this@ChooseChildActivity)
                    selectChild(child, isLogin)
                }

            }

        })
        val dimensionPixelSize = applicationContext.resources.getDimension(R.dimen.divider_change_student).toInt()
        recyclerView.addItemDecoration(SimpleDivider(dimensionPixelSize, true, true))
        recyclerView.setAdapter(changeChildAdapter)
        // The page number is ignored, and every load refetches the full list.
        recyclerView.setLoadMoreListener(object : LoadMoreListener {
            override fun onLoadMore(page: Int) {
                getData()
            }

        })
        recyclerView.getFirstPage()
    }


    private fun getData() {
        // The subscription is disposed on DESTROY, so no callback reaches a destroyed activity.
        UserModel.getChildrenList().compose(bindUntilEvent(ActivityEvent.DESTROY))
            .subscribe(object : BaseSubscriber<ArrayList<Child>>() {
                override fun onSuccess(childList: ArrayList<Child>?) {
                    UserManager.updateChildren(this@ChooseChildActivity, childList)
                    // If no child is flagged, selectChild becomes null and no row is highlighted.
                    val selectChild = childList?.firstOrNull { it.isSelected }
                    changeChildAdapter.selectChild = selectChild
                    recyclerView.handleSuccess(childList)
                }

                override fun onFail(e: Throwable) {
                    super.onFail(e)
                    recyclerView.handleError()
                }

            })
    }

    private fun selectChild(child: Child, isLogin: Boolean) {
        UserModel.selectChild(child.id)
            .compose(bindUntilEvent(ActivityEvent.DESTROY))
            .subscribe(object :
                BaseSubscriber<UserEntity>(getProgressDialog(false)) {
                override fun onSuccess(t: UserEntity?) {
                    val token = t?.token
                    // The token and child id are stored only when a non-empty token arrives. The
                    // highlight still moves and the screen still closes either way.
                    if (!token.isNullOrEmpty()) {
                        SystemProfileUtils.saveCurrentChild(this@ChooseChildActivity, child.id)
                        UserManager.updateToken(this@ChooseChildActivity, token)
                    }
                    changeChildAdapter.selectChild = child
                    changeChildAdapter.notifyDataChanged()
                    if (isLogin) {
                        EventBus.getDefault().post(LoginEvent())
                        MainActivity.start(this@ChooseChildActivity)
                    } else {
                        EventBus.getDefault().post(ChangeChildEvent(child))
                        ToastUtil.toast(this@ChooseChildActivity, "切换学员成功")
                    }
                    // The screen finishes in both branches after a successful response.
                    this@ChooseChildActivity.finish()
                }

            })
    }

    companion object {
        /**
         * When isLogin is false, the in-app switch path runs.
         */
        fun start(context: Context, isLogin: Boolean = false) {
            val intent = Intent(context, ChooseChildActivity::class.java)
            intent.putExtra("isLogin", isLogin)
            context.startActivity(intent)
        }
    }
}
