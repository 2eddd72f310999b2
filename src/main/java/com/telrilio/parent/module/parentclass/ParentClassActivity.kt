/*
 * Shows the parent class list and opens VideoPlayActivity with the title and video URL of the item
 * whose play button is tapped. Data reaches the list only through getData, which the
 * RecyclerView's load-more listener calls. The response goes back to the RecyclerView through
 * handleSuccess, and the refresh spinner is cleared when the request finishes.
 */
package com.telrilio.parent.module.parentclass

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.telrilio.parent.R
import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.module.common.Repository
import com.telrilio.parent.module.common.VideoPlayActivity
import com.telrilio.parent.module.parentclass.bean.ParentClass
import com.melmemex.EmptyIcon
import com.melmemex.LoadMoreListener
import com.melmemex.OnItemChildClickListener
import com.melmemex.app.BaseActivity
import com.melmemex.http.transformer.RxSchedulerHelper
import com.melmemex.utils.DisplayUtil
import com.melmemex.utils.SimpleDivider
import com.trello.rxlifecycle2.android.ActivityEvent
import kotlinx.android.synthetic.main.activity_parent_class.*

class ParentClassActivity : BaseActivity() {


    private lateinit var parentClassAdapter: ParentClassAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithCenterToolbar(R.layout.activity_parent_class)
        setCenterTitle("家长课堂")

        parentClassAdapter = ParentClassAdapter()
        // The position comes from the child click registered for btn_play in the view holder; a
        // null item passes a null title and URL on.
        parentClassAdapter.setOnItemChildClickListener(OnItemChildClickListener { viewGroup, view, position ->
            val item: ParentClass? = parentClassAdapter.getItem(position)
            VideoPlayActivity.start(this@ParentClassActivity, item?.title, item?.videoUrl)
            true
        })

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(
            SimpleDivider(
                DisplayUtil.dip2px(this, 14f),
                true,
                true
            )
        )
        recyclerView.adapter = parentClassAdapter

        // The page number is ignored, so each call requests the same full list.
        recyclerView.setLoadMoreListener(object : LoadMoreListener {
            override fun onLoadMore(page: Int) {
                getData()
            }
        })
        recyclerView.getFirstPage()

        // Refreshing goes through the RecyclerView's first-page path rather than calling getData
        // directly.
        swipeLayout.setOnRefreshListener {
            recyclerView.getFirstPage(false)
        }
    }

    private fun getData() {
        Repository.studyApi.getParentClassList().compose(RxSchedulerHelper.io_main())
            .compose(bindUntilEvent(ActivityEvent.DESTROY))
            .subscribe(object : BaseSubscriber<ArrayList<ParentClass>>() {
                override fun onSuccess(t: ArrayList<ParentClass>?) {
                    // Hands the list to the RecyclerView together with the EmptyIcon for the
                    // no-data state.
                    recyclerView.handleSuccess(t, EmptyIcon(message = "暂无数据"))
                }

                override fun onLoadFinish() {
                    super.onLoadFinish()
                    // Stops the pull-to-refresh spinner once the subscriber reports that loading
                    // has finished.
                    swipeLayout.isRefreshing = false
                }
            })
    }


    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, ParentClassActivity::class.java))
        }
    }
}
