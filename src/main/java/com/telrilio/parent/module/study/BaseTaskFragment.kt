/*
 * Shows a paged, pull-to-refresh list whose adapter and loading come from subclasses, with an
 * optional header naming the current class and course. onViewCreated builds the adapter through
 * initListAdapter, sends load-more to getData and swipe refresh to
 * recyclerView.getFirstPage(false), registers with EventBus and then asks for the first page. The
 * selected class is read from the hosting BaseTabActivity captured in onAttach. Subclasses fill
 * the header through initHeadView and stop the spinner through closeRefresh. A ChangeClassEvent
 * drops the header and reloads from the first page.
 */
package com.telrilio.parent.module.study

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.telrilio.parent.R
import com.telrilio.parent.event.ChangeClassEvent
import com.telrilio.parent.module.study.bean.InstClass
import com.melmemex.app.BaseFragment
import com.melmemex.http.RxjavaUtils
import com.melmemex.utils.DisplayUtil
import com.melmemex.utils.SimpleDivider
import com.melmemex.widget.BaseRecyclerAdapter
import com.melmemex.widget.SwipeLayout

import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.frament_todaytask.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

abstract class BaseTaskFragment : BaseFragment() {

    /**
     * Set only when the host context is a BaseTabActivity; otherwise currentClass stays null.
     */
    private var tabActivity: BaseTabActivity? = null
    protected var loadDataDisposable: Disposable? = null
    private var headView: View? = null

    /**
     * Assigned in onViewCreated, so initHeadView and onReceivedChangeClass must not run before the
     * view exists.
     */
    private lateinit var listAdapter: BaseRecyclerAdapter<*, com.melmemex.widget.BaseViewHolder<*>>

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is BaseTabActivity) {
            tabActivity = context
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.frament_todaytask
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listAdapter = initListAdapter()
        recyclerView.adapter = listAdapter
        recyclerView.addItemDecoration(
                SimpleDivider(DisplayUtil.dip2px(context, 10f), true, true))
        // Load-more requests go straight to getData, which subclasses extend.
        recyclerView.setLoadMoreListener { getData() }

        // Registering here lets onReceivedChangeClass receive ChangeClassEvent.
        EventBus.getDefault().register(this)
        swipeLayout.setOnRefreshListener(object : SwipeLayout.OnRefreshListener {
            override fun onRefresh() {
                recyclerView.getFirstPage(false)
            }
        })
        recyclerView.getFirstPage()
    }

    val currentClass: InstClass? get() {
        return tabActivity?.currentClass
    }

    fun initHeadView(list: ArrayList<*>?, instClass: InstClass) {
        if (!list.isNullOrEmpty()) {
            // The header is inflated once and reused on later calls; inflating against
            // recyclerView without attaching gives it that parent's layout params.
            val headView = headView ?: LayoutInflater.from(context)
                    .inflate(R.layout.layout_class_and_course,
                            recyclerView, false)
            this.headView = headView
            val tvClassName = headView.findViewById<TextView>(R.id.tv_title_class_name)
            val tvCourseName = headView.findViewById<TextView>(R.id.tv_course_name)
            val className = instClass.name
            tvClassName.text = className
            tvCourseName.text = instClass.courseName
            val layoutParams = tvCourseName.layoutParams
            if (className.isNullOrEmpty()) {
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                // Cap the course name width at half the screen when the class name is too long
                val cw = DisplayUtil.getDisplayInfo(context).width / 2 - resources
                        .getDimension(R.dimen.margin_horizontal_12)
                // Example: a 1080 px wide screen and a 36 px margin give cw 504, so a class name
                // measuring 600 px caps the course name at 504 px.
                if (tvClassName.paint.measureText(className) > cw) {
                    layoutParams.width = cw.toInt()
                } else {
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
            tvCourseName.layoutParams = layoutParams
            listAdapter.setHeadView(headView)
        } else {
            // A null or empty list clears the stored header, so the next non-empty call inflates a
            // new one.
            headView = null
            listAdapter.setHeadView(null)
        }
    }

    abstract fun initListAdapter(): BaseRecyclerAdapter<*, com.melmemex.widget.BaseViewHolder<*>>

    open fun getData() {
        // Hands the previous loadDataDisposable to RxjavaUtils.disposableRequest; overrides that
        // call super do this before starting their own request.
        RxjavaUtils.disposableRequest(loadDataDisposable)
    }

    fun closeRefresh() {
        swipeLayout.isRefreshing = false
    }

    @Subscribe
    fun onReceivedChangeClass(changeClassEvent: ChangeClassEvent) {
        listAdapter.setHeadView(null)
        recyclerView.getFirstPage()
    }

}
