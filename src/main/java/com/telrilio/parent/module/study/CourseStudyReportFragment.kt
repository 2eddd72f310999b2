/*
 * Lists the current class's per-lesson check-ins and lets the user open a lesson's course report.
 * initListAdapter creates the adapter and handles taps on each row's start button. A lesson in
 * STUDY or REVIEW status opens its report if one exists. Otherwise a voice prompt offers to go to
 * the lesson, and lessons in any other status get a "not yet" voice prompt. getData loads the
 * class's check-ins off the main thread, feeds the result to the header and the recycler, stops
 * the refresh when loading ends, and stops receiving results once the view is destroyed.
 */
package com.telrilio.parent.module.study

import android.view.View
import android.view.ViewGroup
import com.telrilio.parent.R
import com.telrilio.parent.common.WebViewActivity
import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.module.common.Repository
import com.telrilio.parent.module.question.NormalLessonActivity
import com.telrilio.parent.module.study.bean.CourseCheckIn
import com.telrilio.parent.module.study.bean.InstClass
import com.telrilio.parent.player.WarnTone
import com.telrilio.parent.utils.OnPromptListener
import com.telrilio.parent.utils.PromptWithVoiceUtil
import com.melmemex.EmptyIcon
import com.melmemex.OnItemChildClickListener
import com.melmemex.http.transformer.RxSchedulerHelper
import com.melmemex.widget.BaseRecyclerAdapter
import com.melmemex.widget.BaseViewHolder
import com.melmemex.widget.LoadMoreRecycler
import com.trello.rxlifecycle2.android.FragmentEvent

class CourseStudyReportFragment : BaseTaskFragment() {
    /**
     * Assigned in initListAdapter before the click listener that reads it can fire.
     */
    private lateinit var courseCheckInAdapter: CourseCheckInAdapter
    override fun initListAdapter(): BaseRecyclerAdapter<*, BaseViewHolder<*>> {
        courseCheckInAdapter = CourseCheckInAdapter()
        courseCheckInAdapter.setOnItemChildClickListener(object : OnItemChildClickListener {
            // Returns true only for a start-button tap that finds both an item and a current
            // class. Any other child view, a null item or no class leaves the tap unconsumed.
            override fun onItemChildClick(parent: ViewGroup, view: View, position: Int): Boolean {
                when (view.id) {
                    R.id.btn_start -> {
                        val item = courseCheckInAdapter.getItem(position)
                        if (item != null) {
                            // With no class selected, the tap is not consumed and no prompt or
                            // page opens.
                            val id = currentClass?.id ?: return false
                            when (CourseCheckInStatus.parse(item.status)) {
                                CourseCheckInStatus.STUDY,
                                CourseCheckInStatus.REVIEW -> {
                                    // Opens the report only when the item says one exists.
                                    // Otherwise the prompt asks the user to finish the check-in
                                    // task first.
                                    if (item.hasReport) {
                                        WebViewActivity.startCourseReport(context, id, item.courseLessonId)
                                    } else
                                    PromptWithVoiceUtil.Builder(context)
                                            .prompt("完成闯关打卡任务才有课程报告哦")
                                            .voiceAssertName(WarnTone.REPORTER_AFTER_TASK)
                                            .positiveText("去打卡")
                                            .voicePlayListener(object : OnPromptListener {
                                                override fun onCliclAction() {
                                                    // currentClass is read again when the action is
                                                    // clicked, so if it has become null by then nothing
                                                    // opens. The lesson id comes from the tapped item.
                                                    val currentClass = this@CourseStudyReportFragment.currentClass ?: return
                                                    NormalLessonActivity.start(context, currentClass.id, item.courseLessonId)
                                                }
                                            })
                                            .build().show()


                                }
                                else -> {
                                    // Every status other than STUDY and REVIEW gets this prompt,
                                    // which has only a voice and no action.
                                    PromptWithVoiceUtil.Builder(context)
                                            .prompt("别着急，还没学到这一课呢")
                                            .voiceAssertName(WarnTone.DONT_WORRY_NOT_YET)
                                            .build().show()
                                }
                            }
                            // Both status branches count as handled.
                            return true
                        }
                    }
                }
                return false
            }
        })
        // Cast to the adapter type the base fragment's signature expects.
        return courseCheckInAdapter as BaseRecyclerAdapter<*, BaseViewHolder<*>>
    }

    override fun getData() {
        // Without a current class, no request is made.
        val instClass = currentClass ?: return
        Repository.studyApi.getCourseReportByClass(instClass.id)
                .compose(RxSchedulerHelper.io_main())
                .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(object : BaseSubscriber<ArrayList<CourseCheckIn>>() {
                    override fun onSuccess(t: ArrayList<CourseCheckIn>?) {
                        // The header gets the same, possibly null, list that the recycler
                        // receives.
                        initHeadView(t, instClass)
                        // The recycler shows its empty icon and message when there are no
                        // check-ins. The non-null view depends on the bindUntilEvent above ending
                        // delivery when the view is destroyed.
                        view!!.findViewById<LoadMoreRecycler>(R.id.recyclerView).handleSuccess(t,
                                EmptyIcon(R.drawable.ic_no_data_task_list, "暂无课程报告"))
                    }

                    override fun onLoadFinish() {
                        super.onLoadFinish()
                        // Closes the refresh state after the base class's finish handling.
                        closeRefresh()
                    }

                    override fun onFail(e: Throwable) {
                        super.onFail(e)
                        // On failure only the recycler shows its error state. The header is left
                        // as it was.
                        view!!.findViewById<LoadMoreRecycler>(R.id.recyclerView).handleError()
                    }
                })

    }


}
