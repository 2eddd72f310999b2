/*
 * Shows the current class's lesson tasks, each as a group holding a listen step and a watch step,
 * and routes taps on a step to study, review or a prompt according to its status. getData fetches
 * the tasks, wraps each one in a LessTaskEntity with exactly two steps, builds the header and
 * hands the list to the recycler. onReceiveEvent later edits that same adapter data in place when
 * listening finishes, so the watch step unlocks without another request. The lesson adapter is
 * created in initListAdapter, and the event handler reads it.
 */
package com.telrilio.parent.module.study

import android.view.View
import android.view.ViewGroup

import com.telrilio.parent.R
import com.telrilio.parent.event.TaskSummaryUpdateEvent
import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.module.common.Repository
import com.telrilio.parent.module.media.MediaReviewActivity
import com.telrilio.parent.module.media.MediaStudyActivity
import com.telrilio.parent.module.study.bean.LessTaskEntity
import com.telrilio.parent.module.study.bean.LessonTask
import com.telrilio.parent.module.study.bean.LessonTaskStep
import com.telrilio.parent.player.WarnTone
import com.telrilio.parent.utils.PromptWithVoiceUtil
import com.melmemex.EmptyIcon
import com.melmemex.OnChildClickListener
import com.melmemex.http.transformer.RxSchedulerHelper
import com.melmemex.utils.ToastUtil
import com.melmemex.widget.BaseRecyclerAdapter
import com.melmemex.widget.BaseViewHolder
import com.melmemex.widget.LoadMoreRecycler
import com.trello.rxlifecycle2.android.FragmentEvent

import io.reactivex.disposables.Disposable

import org.greenrobot.eventbus.Subscribe

class TodayTaskFragment: BaseTaskFragment() {
    private lateinit var lessonAdapter: LessonAdapter

    override fun initListAdapter(): BaseRecyclerAdapter<*, BaseViewHolder<*>> {
        lessonAdapter = LessonAdapter()
        lessonAdapter.onChildClickListener = (object : OnChildClickListener {
            // Returns true only when both the group item and the child step exist; any other tap
            // is reported as unhandled.
            override fun onChildClick(parent: ViewGroup, view: View, groupPosition: Int, childPosition: Int): Boolean {
                lessonAdapter.getItem(groupPosition)?.let { item ->
                    item.taskStepList.getOrNull(childPosition)?.let { step ->
                        when (StudyStatus.parse(step.status)) {
                            StudyStatus.STUDY ->         // 去学习
                                when (step.type) {
                                    "听" -> MediaStudyActivity.start(context, currentClass?.id ?: 0, step.type, item.lessonTask.instClassLessonId)
                                    "看" ->
                                        if (item.lessonTask.status == StudyStatus.STUDY.value && item.lessonTask.listenCompletedFlag == false) {
                                            item.lessonTask.goalListenDuration?.let {
                                                // A null or zero goal shows nothing. The goal is
                                                // shown as it / 60 with integer division, so 1500
                                                // becomes 25 and 90 becomes 1.
                                                if (it > 0) {
                                                    PromptWithVoiceUtil.Builder(context)
                                                        .prompt("听满${it / 60}分钟课堂录音，才可以看原版动画哦~")
                                                        .voiceAssertName(WarnTone.TODAY_TASK_NOT_FINISHED_LISTEN)
                                                        .build().show()
                                                }
                                            }
                                        } else {
                                            MediaStudyActivity.start(context, currentClass?.id ?: 0, step.type, item.lessonTask.instClassLessonId)
                                        }
                                }
                            // Review passes the task's id rather than instClassLessonId, and uses
                            // the FORMAL lesson type when lessonType is null.
                            StudyStatus.REVIEW ->        // 去复习
                                when (step.type) {
                                    "听" -> MediaReviewActivity.start(context, currentClass?.id ?: 0, step.type, item.lessonTask.lessonType ?: LessonType.FORMAL.value, item.lessonTask.id)
                                    "看" -> MediaReviewActivity.start(context, currentClass?.id ?: 0, step.type, item.lessonTask.lessonType ?: LessonType.FORMAL.value, item.lessonTask.id)
                                }
                            StudyStatus.NOT_STARTED ->
                                ToastUtil.toast(context, "任务还未开始，先去复习吧")
                        }
                        return true
                    }
                }
                return false
            }
        })
        return lessonAdapter as BaseRecyclerAdapter<*, BaseViewHolder<*>>
    }

    override fun getData() {
        super.getData()
        // Nothing is requested when no class is selected.
        currentClass?.let { instClass ->
            Repository.studyApi.getLessonTaskByClass(instClass.id).compose(RxSchedulerHelper.io_main())
                .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(object : BaseSubscriber<ArrayList<LessonTask>>() {
                    override fun onSuccess(t: java.util.ArrayList<LessonTask>?) {
                        // A null response yields an empty list, which shows the empty-state icon.
                        val list = arrayListOf<LessTaskEntity>()
                        t?.forEach { lessonTask ->
                            val stepList = arrayListOf<LessonTaskStep>()
                            // Step order matters: index 0 is listen and index 1 is watch, and
                            // onReceiveEvent writes to both indexes. Null or empty titles fall
                            // back to fixed labels.
                            stepList.add(
                                LessonTaskStep(
                                    lessonTask.listenTitle?.takeIf { it.isNotEmpty() } ?: "课堂录音",
                                    "听", lessonTask.status, lessonTask.statusText))
                            // Only the watch step receives listenCompletedFlag at construction.
                            stepList.add(
                                LessonTaskStep(
                                    lessonTask.watchTitle?.takeIf { it.isNotEmpty() } ?: "原版动画",
                                    "看", lessonTask.status, lessonTask.statusText,
                                    lessonTask.listenCompletedFlag))
                            list.add(LessTaskEntity(lessonTask, stepList))
                        }
                        initHeadView(list, instClass)
                        view!!.findViewById<LoadMoreRecycler>(R.id.recyclerView).handleSuccess(
                                list,
                                EmptyIcon(R.drawable.ic_no_data_task_list, "暂无每日任务"))
                    }

                    override fun onSubscribe(d: Disposable) {
                        super.onSubscribe(d)
                        // Kept so that the base fragment can reach the running load through
                        // loadDataDisposable.
                        loadDataDisposable = d
                    }

                    override fun onFail(throwable: Throwable?) {
                        super.onFail(throwable)
                        view!!.findViewById<LoadMoreRecycler>(R.id.recyclerView).handleError()
                    }

                    override fun onLoadFinish() {
                        super.onLoadFinish()
                        closeRefresh()
                    }
                })
        }
    }


    /**
     * -1 means the event carries no lesson. Only the first entity whose instClassLessonId matches
     * is updated, and only in memory. Setting the flag on the task clears the watch lock in the
     * click listener, and the steps get it for display before the adapter redraws.
     */
    @Subscribe
    fun onReceiveEvent(taskSummaryUpdateEvent: TaskSummaryUpdateEvent) {
        // 听的回调
        taskSummaryUpdateEvent.instClassLessonId.takeIf { it != -1 }?.let { lessonId ->
            // 只更新本地数据并刷新列表
            val showIndex = lessonAdapter.data.indexOfFirst { it.lessonTask.instClassLessonId == lessonId }
            if (showIndex > -1) {
                lessonAdapter.data[showIndex].run {
                    lessonTask.listenCompletedFlag = true
                    // Indexes 0 and 1 exist because getData adds two steps to every entity.
                    taskStepList[0].listenCompletedFlag = true
                    taskStepList[1].listenCompletedFlag = true
                }

                lessonAdapter.notifyDataChanged()
            }
        }
    }
}
