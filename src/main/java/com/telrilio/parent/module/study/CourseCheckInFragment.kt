/*
 * Loads the course check-in tasks of the current class and shows them in a list with a start
 * button on each row. getData requests the list for currentClass, fills the header through
 * initHeadView and hands the rows to the LoadMoreRecycler, which also shows the empty or error
 * state. Tapping a row's button opens the lesson for review or study, or shows a toast for a task
 * that has not started. A QuestionCompleteEvent from the event bus triggers the same reload, so
 * rows refresh after a lesson is finished.
 */
package com.telrilio.parent.module.study

import com.telrilio.parent.R
import com.telrilio.parent.event.QuestionCompleteEvent
import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.module.common.Repository
import com.telrilio.parent.module.question.NormalLessonActivity
import com.telrilio.parent.module.study.bean.CourseCheckIn
import com.melmemex.EmptyIcon
import com.melmemex.http.transformer.RxSchedulerHelper
import com.melmemex.utils.ToastUtil
import com.melmemex.widget.BaseRecyclerAdapter
import com.melmemex.widget.BaseViewHolder
import com.melmemex.widget.LoadMoreRecycler
import com.trello.rxlifecycle2.android.FragmentEvent
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.Subscribe

class CourseCheckInFragment : BaseTaskFragment() {
    private lateinit var courseCheckInAdapter: CourseCheckInAdapter

    override fun initListAdapter(): BaseRecyclerAdapter<*, BaseViewHolder<*>> {
        courseCheckInAdapter = CourseCheckInAdapter()
        // Returns true only when the start button of an existing row was tapped, which marks the
        // click as handled; any other child view or a missing item falls through to false.
        courseCheckInAdapter.setOnItemChildClickListener { parent, view, position ->
            if (view.id == R.id.btn_start) {
                val item = courseCheckInAdapter.getItem(position)

                if (item != null) {
                    // parse maps null or unknown status values to NOT_STARTED, so these three
                    // branches cover every row.
                    val status = CourseCheckInStatus.parse(item.status)
                    when (status) {
                        CourseCheckInStatus.REVIEW,
                        CourseCheckInStatus.STUDY -> {
                            // Nothing opens while no class is selected.
                            currentClass?.let {
                                NormalLessonActivity.start(context, it.id, item.courseLessonId)
                            }
                        }
                        CourseCheckInStatus.NOT_STARTED -> {
                            ToastUtil.toast(context, "任务还未开始，先去复习吧")
                        }
                    }
                    return@setOnItemChildClickListener true
                }
            }
            return@setOnItemChildClickListener false
        }
        return courseCheckInAdapter as BaseRecyclerAdapter<*, BaseViewHolder<*>>
    }

    @Subscribe
    fun onQuestionCompleteEvent(event: QuestionCompleteEvent) {
        currentClass?.let {
            getData()
        }
    }

    override fun getData() {
        super.getData()
        currentClass?.let { item ->
            val subscriber = object : BaseSubscriber<ArrayList<CourseCheckIn>>() {
                override fun onSuccess(t: ArrayList<CourseCheckIn>) {
                    initHeadView(t, item)
                    view!!.findViewById<LoadMoreRecycler>(R.id.recyclerView).handleSuccess(t,EmptyIcon(R.drawable.ic_no_data_task_list,"暂无课程打卡任务"))
                }

                override fun onFail(e: Throwable) {
                    super.onFail(e)
                    view!!.findViewById<LoadMoreRecycler>(R.id.recyclerView).handleError()
                }

                override fun onSubscribe(d: Disposable) {
                    super.onSubscribe(d)
                    loadDataDisposable = d
                }

                override fun onLoadFinish() {
                    super.onLoadFinish()
                    closeRefresh()
                }
            }
            // The io_main transformer runs the request off the main thread and delivers the result
            // on it; binding until DESTROY_VIEW ends the stream once the fragment's view is gone.
            Repository.studyApi
                    .getCourseCheckInByClass(item.id)
                    .compose(RxSchedulerHelper.io_main())
                    .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                    .subscribe(subscriber)
        }
    }
}
