/*
 * Shows the stage tests for the current class and sends a tap on a row or its start button to the
 * check-in screen. getData loads the list for currentClass's id and passes it to initHeadView and
 * to the LoadMoreRecycler. The list is loaded again each time a CheckInEvent reaches
 * onReceivedEvent. getCheckInClass chooses which classes CheckInActivity gets: for the current
 * task it asks the server, and otherwise it passes the current class alone. Both requests are
 * bound to DESTROY_VIEW, so their callbacks stop once the view is destroyed.
 */
package com.telrilio.parent.module.study

import android.view.View
import android.view.ViewGroup

import com.telrilio.parent.R
import com.telrilio.parent.event.CheckInEvent
import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.module.checkin.CheckInActivity
import com.telrilio.parent.module.common.Repository
import com.telrilio.parent.module.study.bean.InstClass
import com.telrilio.parent.module.study.bean.MonthTest
import com.melmemex.EmptyIcon
import com.melmemex.OnItemChildClickListener
import com.melmemex.OnItemClickListener
import com.melmemex.http.transformer.RxSchedulerHelper
import com.melmemex.utils.ButtonUtils
import com.melmemex.utils.ToastUtil
import com.melmemex.widget.BaseRecyclerAdapter
import com.melmemex.widget.LoadMoreRecycler
import com.trello.rxlifecycle2.android.FragmentEvent

import io.reactivex.disposables.Disposable

import org.greenrobot.eventbus.Subscribe

class MonthTestFragment : BaseTaskFragment() {
    /**
     * Set in initListAdapter, and read by both click listeners, so it has to be assigned before
     * any row can be clicked.
     */
    private lateinit var monthTestAdapter: MonthTestAdapter


    /**
     * Builds the adapter and sends both click paths to getCheckInClass. The cast widens it to the
     * adapter type the parent class expects.
     */
    override fun initListAdapter(): BaseRecyclerAdapter<*, com.melmemex.widget.BaseViewHolder<*>> {
        monthTestAdapter = MonthTestAdapter().apply {
            setOnItemChildClickListener(object : OnItemChildClickListener {
                override fun onItemChildClick(parent: ViewGroup, view: View, position: Int): Boolean {
                    // Only the start button is handled here and reported as consumed. Any other
                    // child view returns false.
                    if (view.id == R.id.btn_start) {
                        val monthTest = monthTestAdapter.getItem(position)
                        // If getItem gives null for the position, the tap does nothing, but it
                        // still counts as handled.
                        if (monthTest != null) {
                            getCheckInClass(monthTest)
                        }
                        return true
                    }
                    return false
                }

            })
            // A tap anywhere on the row acts the same as tapping the start button.
            setOnItemClickListener(object : OnItemClickListener {
                override fun onItemClick(parent: ViewGroup, view: View, position: Int) {
                    val monthTest = monthTestAdapter.getItem(position)
                    if (monthTest != null) {
                        getCheckInClass(monthTest)
                    }
                }

            })
        }
        return monthTestAdapter as BaseRecyclerAdapter<*, com.melmemex.widget.BaseViewHolder<*>>
    }

    private fun getCheckInClass(monthTest: MonthTest) {
        // Drops a tap that comes too soon after the last one, so repeated taps can't send several
        // requests or open several screens.
        if (ButtonUtils.isFastDoubleClick()) {
            return
        }
        // 获取排课信息和当前需要打卡的排课
        val instClass = currentClass
        if (instClass != null) {
            // For the current task the server supplies the classes that can check in, and an empty
            // result shows a toast instead of opening the screen. For any other test the current
            // class is the only entry.
            if (monthTest.isCurrentTask) {
                Repository.checkInApi.getCheckInClass().compose(RxSchedulerHelper.io_main())
                    .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                    .subscribe(object : BaseSubscriber<ArrayList<InstClass>>(
                        getProgressDialog("\u8bf7\u7a0d\u5019")
                    ) {
                        override fun onSuccess(t: ArrayList<InstClass>) {
                            if (t.isNotEmpty()) {
                                CheckInActivity.start(context, monthTest, instClass.id, t)
                            } else {
                                ToastUtil.toast(context, "\u6682\u65e0\u53ef\u4ee5\u6253\u5361\u4efb\u52a1")
                            }
                        }

                    })
            } else {
                CheckInActivity.start(context, monthTest, instClass.id, arrayListOf(instClass))
            }
        }
    }

    override fun getData() {
        super.getData()
        val instClass = currentClass
        if (instClass != null) {
            // On success the result fills both the header and the list. An empty list shows the
            // no-data icon and text.
            Repository.studyApi.getMonthTestListByClass(instClass.id)
                .compose(RxSchedulerHelper.io_main())
                .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(object : BaseSubscriber<ArrayList<MonthTest>>() {
                    override fun onSuccess(bean: ArrayList<MonthTest>) {
                        initHeadView(bean, instClass)
                        requireView().findViewById<LoadMoreRecycler>(R.id.recyclerView)
                            .handleSuccess(
                                bean, EmptyIcon(
                                    R.drawable.ic_no_data_task_list,
                                    "\u6682\u65e0\u9636\u6bb5\u6d4b\u8bd5\u4efb\u52a1"
                                )
                            )
                    }

                    override fun onFail(e: Throwable) {
                        super.onFail(e)
                        requireView().findViewById<LoadMoreRecycler>(R.id.recyclerView)
                            .handleError()
                    }

                    override fun onSubscribe(d: Disposable) {
                        super.onSubscribe(d)
                        // Keeps the subscription in the inherited loadDataDisposable field.
                        loadDataDisposable = d
                    }

                    // Calls closeRefresh after the parent's onLoadFinish.
                    override fun onLoadFinish() {
                        super.onLoadFinish()
                        closeRefresh()
                    }
                })
        }


    }

    /**
     * Any CheckInEvent reloads the list, so the statuses show the latest check-in.
     */
    @Subscribe
    fun onReceivedEvent(checkInEvent: CheckInEvent) {
        getData()
    }

}
