/*
 * Builds the home screen as a vertical list of cards. A user-info card, a today-task card and a
 * parent-class card are created up front, while the course-plan, check-in and month-test cards are
 * added or removed depending on what their server requests return. getData cancels the requests
 * still running and starts five loads in parallel, and each response updates its own card through
 * the adapter before refreshing the list. Several nullable Boolean flags hold the completion state
 * these responses report; the needShow...Intro checks and showTodayTaskIntro combine them, so the
 * result is the same whatever order the responses arrive in. EventBus events trigger partial
 * reloads, and taps open other screens or claim a coin.
 */
package com.telrilio.parent.module.common

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.telrilio.parent.R
import com.telrilio.parent.common.UserManager
import com.telrilio.parent.event.ChangeAvatarEvent
import com.telrilio.parent.event.ChangeChildEvent
import com.telrilio.parent.event.ChangeNameEvent
import com.telrilio.parent.event.CheckInEvent
import com.telrilio.parent.event.QuestionCompleteEvent
import com.telrilio.parent.event.StudyTimeUpdateEvent
import com.telrilio.parent.event.TaskSummaryUpdateEvent
import com.telrilio.parent.event.UpdateChildEvent
import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.http.EmptySubscriber
import com.telrilio.parent.module.IntroAnim
import com.telrilio.parent.module.checkin.CheckInActivity
import com.telrilio.parent.module.common.bean.CardEntity
import com.telrilio.parent.module.common.bean.CheckInfo
import com.telrilio.parent.module.common.bean.ClassTaskEntity
import com.telrilio.parent.module.common.bean.CoursePlan
import com.telrilio.parent.module.common.bean.TodayTask
import com.telrilio.parent.module.common.bean.TodayTaskEntity
import com.telrilio.parent.module.media.MediaStudyActivity
import com.telrilio.parent.module.parentclass.ParentClassActivity
import com.telrilio.parent.module.question.NormalLessonActivity
import com.telrilio.parent.module.study.ChooseClassDialog
import com.telrilio.parent.module.study.ClassScheduleActivity
import com.telrilio.parent.module.study.TaskType
import com.telrilio.parent.module.study.bean.ClassTask
import com.telrilio.parent.module.study.bean.InstClass
import com.telrilio.parent.module.study.bean.MonthTest
import com.telrilio.parent.module.study.model.StudyModel
import com.telrilio.parent.module.user.UserProfileActivity
import com.telrilio.parent.module.user.bean.Child
import com.telrilio.parent.player.WarnTone
import com.telrilio.parent.utils.PromptWithVoiceUtil
import com.jiongbull.jlog.JLog
import com.melmemex.OnChildClickListener
import com.melmemex.OnItemChildClickListener
import com.melmemex.OnItemClickListener
import com.melmemex.http.RxjavaUtils
import com.melmemex.http.transformer.RxSchedulerHelper
import com.melmemex.utils.SimpleDivider
import com.melmemex.utils.ToastUtil
import com.melmemex.utils.addStatusBarView
import com.melmemex.widget.SwipeLayout
import com.trello.rxlifecycle2.android.FragmentEvent

import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.fragment_index.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class IndexFragment : BaseMainFragment() {

    private lateinit var cardAdapter: CardAdapter

    /**
     * Each request saves its Disposable in onSubscribe, so disposableAllRequest can cancel a load
     * still in flight before getData starts a new one.
     */
    var checkInDisposable: Disposable? = null
    /**
     * Not part of disposableAllRequest, so a refresh does not cancel a check-in class lookup; only
     * the next getCheckInClass call cancels it.
     */
    private var checkInClassDisposable: Disposable? = null
    private var todayTaskDisposable: Disposable? = null
    private var coursePlanDisposable: Disposable? = null
    private var childInfoDisposable: Disposable? = null
    private var monthTestDisposable: Disposable? = null

    /**
     * Child-info flag for the whole day's task. Like the three flags below it, null means the
     * request was reset and has not answered yet. The == true and == false checks in the intro
     * methods therefore treat null as neither state.
     */
    private var hasFinishedTodayTask: Boolean? = null
    /**
     * Set from the loaded class list: true only when every class has its gift.
     */
    private var isCurrentTodayTaskFinished: Boolean? = null
    /**
     * Set true when the check-in request returns no data, false when it returns a CheckInfo.
     */
    private var hasFinishedCheckIn: Boolean? = null
    /**
     * Set true when the month-test request returns no data, false when it returns a MonthTest.
     */
    private var hasFinishedMonthTest: Boolean? = null
    /**
     * False while the course plan is loading. showTodayTaskIntro returns early until onLoadFinish
     * sets this to true.
     */
    private var isCoursePlanLoadComplete = false

    /**
     * Holds the pending intro post so it can be removed before a new post is made, and again in
     * onDestroyView.
     */
    private var todayTaskIntroRunnable: Runnable? = null

    /**
     * Handler() with no arguments uses the looper of the thread that constructs the fragment.
     */
    private val handler = Handler()

    /**
     * Posted by getData to stop the refresh spinner one second later, whether or not the requests
     * have finished. Because it uses view?, it does nothing once the view is gone.
     */
    private val closeSwipeRunnable = Runnable {
        view?.findViewById<SwipeLayout>(R.id.swipeLayout)?.let {
            it.isRefreshing = false
        }
    }
    /**
     * Cleared once the today-task intro is shown. It is set back to true on a child change and in
     * onDestroyView, so the intro can appear again.
     */
    var isFirstShowInApp = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
        layout_title.addStatusBarView()
        val dataList = arrayListOf<CardEntity>()
        // The user card starts with the child from UserManager, so the header has data before
        // getChildInfo returns.
        val cardEntity = CardEntity(CardType.USER_INFO)
        cardEntity.child = UserManager.getCurrentChild(getContext())
        dataList.add(cardEntity)
        dataList.add(CardEntity(CardType.TODAY_TASK, "今日任务", R.drawable.ic_today_task))
        dataList.add(CardEntity(CardType.PARENT_CLASS, "家长课堂", R.drawable.ic_parent_class))
        cardAdapter = CardAdapter()
        cardAdapter.data = dataList
        // A retry on any card reloads every card through getData, not just the one that failed.
        cardAdapter.onItemRetryClickListener = (object : OnItemRetryClickListener {
            override fun onItemRetryClick(recyclerView: ViewGroup?, contentView: View, position: Int) {
                getData()
            }
        })
        cardAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(recyclerView: ViewGroup?, contentView: View, position: Int) {
                // getItem can return null, so a click that does not map to a card is ignored.
                val cardEntity = cardAdapter.getItem(position)
                if (cardEntity != null) {
                    when (cardEntity.type) {
                        CardType.COURSE_PLAN -> {
                            ClassScheduleActivity.start(getContext(), cardEntity.coursePlan?.startTime)
                        }
                        CardType.CHECK_IN -> {
                            val checkInfo = cardEntity.checkInfo
                            // Both ids must be positive to open the lesson; for example,
                            // instClassId 0 shows the toast instead.
                            if (checkInfo != null && checkInfo.instClassId > 0 && checkInfo.courseLessonId > 0) {
                                NormalLessonActivity.start(getContext(), checkInfo.instClassId, checkInfo.courseLessonId)
                            } else {
                                ToastUtil.toast(getContext(), "暂无打卡课程")
                            }
                        }
                        CardType.MONTH_TEST -> {
                            cardEntity.monthTest?.let {
                                // A month-test tap does not open the test directly. It first loads
                                // the check-in classes in getCheckInClass.
                                getCheckInClass(it)
                            }
                        }
                        CardType.PARENT_CLASS -> {
                            ParentClassActivity.start(getContext())
                        }
                    }
                }
            }
        })
        cardAdapter.onChildClickListener = (object : OnChildClickListener {
            // stepPosition is the index of the tapped step in the selected class's step list. The
            // click counts as consumed whenever a card exists, even for card types that are not
            // handled.
            override fun onChildClick(recyclerView: ViewGroup, contentView: View, position: Int, stepPosition: Int): Boolean {
                val cardEntity = cardAdapter.getItem(position)
                if (cardEntity != null) {
                    if (cardEntity.type == CardType.TODAY_TASK) {
                        cardEntity.todayTaskEntity?.selectClassTaskEntity?.let {
                            onItemClickTaskStep(it, stepPosition)
                        }
                    }
                    return true
                }
                return false
            }
        })
        cardAdapter.setOnItemChildClickListener(object : OnItemChildClickListener {

            override fun onItemChildClick(recyclerView: ViewGroup?, contentView: View, position: Int): Boolean {
                val cardEntity = cardAdapter.getItem(position)
                if (cardEntity != null) {
                    // Dispatches on the id of the tapped child view. Most branches also check the
                    // card type, because the same view id can appear in more than one card layout.
                    when (contentView.id) {
                        R.id.layout_change_class -> {
                            if (cardEntity.type == CardType.TODAY_TASK) {
                                showChooseClassDialog()
                            }
                        }
                        R.id.layout_index_user_info -> {
                            if (cardEntity.type == CardType.USER_INFO) {
                                UserProfileActivity.start(getContext())
                            }
                        }
                        R.id.btn_show_more_task -> {
                            when (cardEntity.type) {
                                CardType.TODAY_TASK -> {
                                    // The class id can be null when no class is selected; it is
                                    // passed on as it is.
                                    val classId = cardEntity.todayTaskEntity?.selectClassTaskEntity?.instClass?.id
                                    (mainActivity)?.getTaskClass(TaskType.TODAY_TASK, classId)
                                }
                                CardType.CHECK_IN -> {
                                    (mainActivity)?.getTaskClass(TaskType.COURSE_CHECK_IN, cardEntity.checkInfo?.instClassId)
                                }
                                CardType.MONTH_TEST -> {
                                    (mainActivity)?.getTaskClass(TaskType.MONTH_TEST, cardEntity.monthTest?.instClassId)
                                }
                            }
                        }
                        R.id.btn_start -> {
                            cardEntity.monthTest?.let {
                                getCheckInClass(it)
                            }
                        }
                        R.id.btn_share_student_report -> {
                            if (cardEntity.type == CardType.USER_INFO) {
                                mainActivity?.showShareDialog()
                            }
                        }
                    }
                    // Returns true for any existing card, even when the view id matched no branch.
                    return true
                }
                return false
            }
        })
        cardAdapter.data = dataList
        recyclerView.adapter = cardAdapter
        recyclerView.addItemDecoration(SimpleDivider(resources.getDimension(R.dimen.divider_study_card).toInt(), false, true))
        getData()

        // Pull-to-refresh resets the title fade and the scroll distance along with the reload,
        // because the card list can change size.
        swipeLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                layout_title.alpha = 0f
                onScrollListener.distance = 0
                getData()
            }
        })
        // Added after the first load starts. onScrolled builds the title alpha from the dy values
        // it receives here.
        recyclerView.addOnScrollListener(onScrollListener)

    }

    /**
     * Works on the first TODAY_TASK card and needs both an entity and a current selection. The
     * dialog receives the selected InstClass and the InstClass of every loaded class.
     */
    private fun showChooseClassDialog() {
        val cardEntity = cardAdapter.data.firstOrNull {
            it.type == CardType.TODAY_TASK
        }
        val todayTaskEntity = cardEntity?.todayTaskEntity
        if (todayTaskEntity != null) {
            todayTaskEntity.selectClassTaskEntity?.let { selectClassTaskEntity ->
                ChooseClassDialog.newInstance(
                        selectClassTaskEntity.instClass,
                        todayTaskEntity.classTaskEntityList?.map { it.instClass } as ArrayList<InstClass>?
                ).apply {
                    onChooseClassListener = (object : ChooseClassDialog.OnChooseClassListener {
                        override fun onChooseClass(instClass: InstClass) {
                            // The chosen class is matched with ==, which calls InstClass.equals.
                            // If nothing matches, the selection stays unchanged and the list is
                            // not refreshed.
                            var classTaskEntity: ClassTaskEntity? = null
                            todayTaskEntity.classTaskEntityList?.run {
                                for (entity in this) {
                                    if (entity.instClass == instClass) {
                                        classTaskEntity = entity
                                        break
                                    }
                                }
                            }
                            classTaskEntity?.let {
                                todayTaskEntity.selectClassTaskEntity = it
                                cardAdapter.notifyDataChanged()
                            }
                        }
                    })
                }.show(childFragmentManager, ChooseClassDialog.TAG)
            }
        }
    }

    /**
     * The spinner timeout is posted first, then pending loads are cancelled so late responses from
     * an earlier refresh cannot overwrite cards. Each getter resets its own flag before it
     * subscribes.
     */
    private fun getData() {
        handler.postDelayed(closeSwipeRunnable, 1000)
        disposableAllRequest()
        getChildInfo()
        getCheckInData()
        getCoursePlan()
        getTodayTask()
        getMonthTestData()
    }

    private fun disposableAllRequest() {
        RxjavaUtils.disposableRequest(monthTestDisposable)
        RxjavaUtils.disposableRequest(checkInDisposable)
        RxjavaUtils.disposableRequest(todayTaskDisposable)
        RxjavaUtils.disposableRequest(coursePlanDisposable)
        RxjavaUtils.disposableRequest(childInfoDisposable)
    }

    /**
     * Resets hasFinishedTodayTask to null first, so the intro checks treat it as unknown until
     * this response arrives.
     */
    private fun getChildInfo() {
        hasFinishedTodayTask = null
        Repository.userApi
                .getCurrentChildInfo()
                .compose(RxSchedulerHelper.io_main())
                .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(object : BaseCardSubscriber<Child>(CardType.USER_INFO, cardAdapter) {
                    override fun onSuccess(t: Child?) {
                        t?.let {
                            // Broadcasts the fresh child to other subscribers before this screen
                            // updates itself.
                            EventBus.getDefault().post(UpdateChildEvent(it))
                            hasFinishedTodayTask = it.hasFinishedTodayTask
                            // The check-in and month-test intros depend on hasFinishedTodayTask,
                            // so both cards are checked again as soon as it changes.
                            cardAdapter.getDataByType(CardType.CHECK_IN)?.checkInfo?.needShowAnim = needShowCheckInIntro()
                            cardAdapter.getDataByType(CardType.MONTH_TEST)?.monthTest?.needShowAnim = needShowMonthTestIntro()
                            // An unfinished day triggers an intro attempt. showTodayTaskIntro
                            // still checks the other flags and the course-plan state.
                            if (!it.hasFinishedTodayTask) {
                                showTodayTaskIntro()
                            }
                        }
                        // The user card takes t even when it is null, which clears the child shown
                        // there.
                        item?.child = t
                        cardAdapter.notifyDataChanged()

                    }

                    override fun onSubscribe(d: Disposable) {
                        super.onSubscribe(d)
                        childInfoDisposable = d
                    }
                })
    }

    /**
     * A progress dialog is shown while loading. A non-empty class list opens CheckInActivity with
     * the month test and its class id; a null or empty list shows a toast.
     */
    private fun getCheckInClass(monthTest: MonthTest) {
        RxjavaUtils.disposableRequest(checkInClassDisposable)
        Repository.checkInApi.getCheckInClass()
                .compose(RxSchedulerHelper.io_main())
                .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(object : BaseSubscriber<ArrayList<InstClass>>(getProgressDialog("请稍候")) {
                    override fun onSuccess(t: ArrayList<InstClass>?) {
                        if (t != null && t.isNotEmpty()) {
                            CheckInActivity.start(this@IndexFragment.getContext(), monthTest, monthTest.instClassId, t)
                        } else {
                            ToastUtil.toast(this@IndexFragment.getContext(), "暂无可以打卡任务")
                        }
                    }

                    override fun onSubscribe(d: Disposable) {
                        super.onSubscribe(d)
                        checkInClassDisposable = d
                    }
                })
    }

    /**
     * A null MonthTest is treated as finished: hasFinishedMonthTest becomes true and any existing
     * month-test card is removed.
     */
    private fun getMonthTestData() {
        hasFinishedMonthTest = null
        Repository.studyApi
                .getMonthTestData()
                .compose(RxSchedulerHelper.io_main())
                .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(object : BaseCardSubscriber<MonthTest>(CardType.MONTH_TEST, cardAdapter) {
                    override fun onSuccess(t: MonthTest?) {
                        hasFinishedMonthTest = t == null
                        if (t != null) {
                            // item is null while the card is not in the list. It is created here
                            // and appended once; later loads reuse it.
                            if (item == null) {
                                item = CardEntity(CardType.MONTH_TEST, "阶段测试", R.drawable.ic_month_test)
                                cardAdapter.addItem(item)
                            }
                            // Computed after hasFinishedMonthTest is set above, so the check uses
                            // this response's state.
                            t.needShowAnim = needShowMonthTestIntro()
                            // Uses the same view type value as the loaded check-in, course-plan
                            // and today-task cards.
                            item?.viewType = 2147483641
                            item?.monthTest = t
                        } else {
                            if (item != null) {
                                cardAdapter.removeItem(item)
                                // A card was removed, so the list jumps back to the top and the
                                // title fade starts again from zero distance.
                                resetRecyclerViewScrollStatus()
                            }
                        }
                        cardAdapter.notifyDataChanged()
                    }

                    override fun onSubscribe(d: Disposable) {
                        super.onSubscribe(d)
                        monthTestDisposable = d
                    }
                })
    }

    /**
     * True only when all three flags are known and match. For example, true, true and false gives
     * true; a single null gives false.
     */
    private fun needShowCheckInIntro(): Boolean {
        val needShowAnim = isCurrentTodayTaskFinished == true && hasFinishedTodayTask == true && hasFinishedCheckIn == false
        JLog.i("needShowAnim", "needShowAnim:$needShowAnim,hasFinishedTodayTask:$hasFinishedTodayTask,hasFinishedCheckIn:$hasFinishedCheckIn,isCurrentTodayTaskFinished:$isCurrentTodayTaskFinished")
        return needShowAnim
    }

    private fun needShowMonthTestIntro(): Boolean {
        JLog.i("needShowMonthTestIntro", "hasFinishedTodayTask:$hasFinishedTodayTask,hasFinishedCheckIn:$hasFinishedCheckIn,hasFinishedMonthTest:$hasFinishedMonthTest")
        // Requires hasFinishedCheckIn == true, while the check-in intro requires false. At most
        // one of the two intros can be true at any moment.
        return isCurrentTodayTaskFinished == true && hasFinishedTodayTask == true && hasFinishedCheckIn == true && hasFinishedMonthTest == false
    }

    private fun getCheckInData() {
        hasFinishedCheckIn = null
        Repository.studyApi
                .getCheckInData()
                .compose(RxSchedulerHelper.io_main())
                .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(object : BaseCardSubscriber<CheckInfo>(CardType.CHECK_IN, cardAdapter) {
                    override fun onSuccess(t: CheckInfo?) {
                        // A null CheckInfo means no check-in is left, so the flag is true and the
                        // card is removed below.
                        hasFinishedCheckIn = t == null
                        // The month-test intro depends on hasFinishedCheckIn, so the month-test
                        // card is checked again before this card is updated.
                        cardAdapter.getDataByType(CardType.MONTH_TEST)?.monthTest?.needShowAnim = needShowMonthTestIntro()
                        if (t != null) {
                            if (item == null) {
                                item = CardEntity(CardType.CHECK_IN, "课程打卡", R.drawable.ic_check_in)
                                cardAdapter.addItem(item)
                            }
                            // Computed after hasFinishedCheckIn is set above, so the check uses
                            // this response's state.
                            t.needShowAnim = needShowCheckInIntro()
                            item?.viewType = 2147483641
                            item?.checkInfo = t
                        } else {
                            if (item != null) {
                                cardAdapter.removeItem(item)
                                resetRecyclerViewScrollStatus()
                            }
                        }
                        cardAdapter.notifyDataChanged()
                    }

                    override fun onSubscribe(d: Disposable) {
                        super.onSubscribe(d)
                        checkInDisposable = d
                    }
                })
    }

    private fun getCoursePlan() {
        // Stops showTodayTaskIntro from running until this request reaches onLoadFinish.
        isCoursePlanLoadComplete = false
        Repository.studyApi
                .getCoursePlan()
                .compose(RxSchedulerHelper.io_main())
                .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(object : BaseCardSubscriber<CoursePlan>(CardType.COURSE_PLAN, cardAdapter) {
                    // Adds the course-plan card on the first non-null plan, updates it on later
                    // loads, and removes it when the plan becomes null.
                    override fun onSuccess(t: CoursePlan?) {
                        if (t != null) {
                            if (item == null) {
                                item = CardEntity(CardType.COURSE_PLAN)
                                cardAdapter.addItem(item)
                            }
                            item?.viewType = 2147483641
                            item?.coursePlan = t
                        } else {
                            if (item != null) {
                                cardAdapter.removeItem(item)
                                resetRecyclerViewScrollStatus()
                            }
                        }
                        cardAdapter.notifyDataChanged()
                    }

                    override fun onSubscribe(d: Disposable) {
                        super.onSubscribe(d)
                        coursePlanDisposable = d
                    }

                    // onLoadFinish is a hook of the base subscriber. Here it marks the plan as
                    // loaded and retries the intro, which may have returned early while the flag
                    // was false.
                    override fun onLoadFinish() {
                        super.onLoadFinish()
                        isCoursePlanLoadComplete = true
                        showTodayTaskIntro()
                    }
                })
    }

    private fun getTodayTask(afterReceivedCoin: Boolean = false) {
        // Reset so the intro checks wait for this response. With a null or empty class list it
        // stays null.
        isCurrentTodayTaskFinished = null
        Repository.studyApi
                .getTodayTask()
                .compose(RxSchedulerHelper.io_main())
                .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(object : BaseCardLoadingSubscriber<TodayTask>(CardType.TODAY_TASK, cardAdapter) {
                    override fun onSuccess(t: TodayTask?) {
                        super.onSuccess(t)
                        val instClassList = t?.instClassTaskList
                        if (instClassList?.isNotEmpty() == true) {
                            // For example, if one of two classes has received its gift, the result
                            // is false.
                            isCurrentTodayTaskFinished = instClassList.all {
                                it.isReceivedGift
                            }
                            // After a coin is claimed, the server-side today-task flag is copied
                            // from the fresh class list. Completion is uploaded right away, once
                            // every class has its gift, so the intro checks see the new state.
                            if (afterReceivedCoin) {
                                hasFinishedTodayTask = isCurrentTodayTaskFinished
                                if (isCurrentTodayTaskFinished == true) uploadTodayTaskFinish()
                            }
                        }
                        // Both dependent intros are checked again with the new
                        // isCurrentTodayTaskFinished, even when the class list is empty.
                        cardAdapter.getDataByType(CardType.CHECK_IN)?.checkInfo?.needShowAnim = needShowCheckInIntro()
                        cardAdapter.getDataByType(CardType.MONTH_TEST)?.monthTest?.needShowAnim = needShowMonthTestIntro()
                        // With no classes, the card only switches to a different view type. Its
                        // existing todayTaskEntity is not touched.
                        if (instClassList.isNullOrEmpty()) {
                            item?.viewType = 2147483638
                            cardAdapter.notifyDataChanged()
                        } else {
                            val size = instClassList.size
                            val classTaskEntityList = arrayListOf<ClassTaskEntity>()
                            instClassList.forEach {
                                classTaskEntityList.add(ClassTaskEntity.from(it, size))
                            }
                            // Reuses the card's existing entity so the user's selected class
                            // survives a reload.
                            val todayTaskEntity = item?.todayTaskEntity ?: TodayTaskEntity()
                            val selectClassTaskEntity = todayTaskEntity.selectClassTaskEntity
                            if (selectClassTaskEntity != null) {
                                // The previous class is matched by instClass equality. For
                                // example, with B selected, a new list [A, B] keeps B, but [A, C]
                                // falls back to A.
                                todayTaskEntity.selectClassTaskEntity = classTaskEntityList.firstOrNull {
                                    it.instClass == selectClassTaskEntity.instClass
                                } ?: classTaskEntityList[0]
                            } else todayTaskEntity.selectClassTaskEntity = classTaskEntityList[0]
                            todayTaskEntity.classTaskEntityList = classTaskEntityList
                            todayTaskEntity.todayTask = t
                            item?.todayTaskEntity = todayTaskEntity
                            item?.viewType = 2147483641
                            cardAdapter.notifyDataChanged()
                            // Tried again here because the step list the intro needs has only now
                            // been bound to the card.
                            showTodayTaskIntro()
                        }
                    }

                    override fun onSubscribe(d: Disposable) {
                        super.onSubscribe(d)
                        // Qualified with this@IndexFragment so the fragment's field is the one
                        // assigned.
                        this@IndexFragment.todayTaskDisposable = d
                    }

                })
    }

    /**
     * Called after child info, after the course plan finishes and after the today task loads, so
     * whichever finishes last gets through these guards.
     */
    private fun showTodayTaskIntro() {
        JLog.i("showTodayTaskIntro", "isFirstShowInApp:$isFirstShowInApp,hasFinishedTodayTask:$hasFinishedTodayTask,isCoursePlanLoadComplete:$isCoursePlanLoadComplete")
        if (!isFirstShowInApp)
            return
        if (!isCoursePlanLoadComplete)
            return
        // An unknown child state (null) ends the attempt without showing anything.
        val hasFinishedTodayTask = this.hasFinishedTodayTask ?: return
        if (hasFinishedTodayTask) {
            return
        }
        val todayTaskEntity = cardAdapter.getDataByType(CardType.TODAY_TASK)?.todayTaskEntity ?: return
        val classTaskEntity = todayTaskEntity.selectClassTaskEntity ?: return
        if (classTaskEntity.taskStepList.isNullOrEmpty()) {
            return
        }
        // Posted with a delay so the RecyclerView has bound the new today-task data before visible
        // children are searched for the step view. A post still pending is replaced, not added to.
        todayTaskIntroRunnable?.run { handler.removeCallbacks(this) }
        todayTaskIntroRunnable = object : Runnable {
            override fun run() {
                // The intro points at the first step that is still to do. If no step is to do,
                // nothing is shown.
                val pos = classTaskEntity.taskStepList.indexOfFirst { taskStep -> taskStep.isTodo }
                if (pos > -1) {
                    (recyclerView.layoutManager as LinearLayoutManager).run {
                        // Searches only the children the layout manager has attached, looking for
                        // the view holder of the today-task card.
                        for (i in 0..childCount) {
                            getChildAt(i)?.let { childView ->
                                val viewHolder = recyclerView.getChildViewHolder(childView)
                                if (viewHolder is TodayTaskViewHolder) {
                                    // Uses the iv_status view of row pos in the card's step list
                                    // as the animation's anchor. If that row is not attached,
                                    // nothing is shown and the flag stays true, so a later call
                                    // can try again.
                                    val targetView = (viewHolder.list_today_task.getChildAt(pos))?.findViewById<View>(R.id.iv_status)
                                    if (targetView != null) {
                                        // Cleared before the animation is built, so a second post
                                        // cannot show it again in this session.
                                        isFirstShowInApp = false
                                        // Steps 0, 1 and 2 each have their own animation type. For
                                        // index 3 or higher, run returns without showing anything
                                        // and the flag stays cleared.
                                        val introAnimType = when (pos) {
                                            0 -> IntroAnim.TYPE_FINGER_TODAY_TASK_LISTEN
                                            1 -> IntroAnim.TYPE_FINGER_TODAY_TASK_WATCH
                                            2 -> IntroAnim.TYPE_FINGER_TODAY_TASK_COIN
                                            else -> return
                                        }
                                        val introAnim = IntroAnim(getContext(), introAnimType).apply {
                                            setOnClickListener(object : View.OnClickListener {
                                                override fun onClick(v: View) {
                                                    // Tapping the animation does the same as tapping the
                                                    // step it points at.
                                                    onItemClickTaskStep(classTaskEntity, pos)
                                                }
                                            })
                                        }
                                        introAnim.showAnim(targetView)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The 500 ms delay gives the adapter time to bind after notifyDataChanged.
        handler.postDelayed(todayTaskIntroRunnable, 500)
    }

    /**
     * Reports the day's task as finished. The response is ignored, and the request is tied to the
     * view's lifetime.
     */
    private fun uploadTodayTaskFinish() {
        Repository.userApi
                .uploadTodayTaskFinish()
                .compose(RxSchedulerHelper.io_main())
                .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(EmptySubscriber())
    }

    /**
     * getOrNull ignores an out-of-range position, and a missing classTask also makes the tap do
     * nothing.
     */
    fun onItemClickTaskStep(classTaskEntity: ClassTaskEntity, position: Int) {
        classTaskEntity.taskStepList.getOrNull(position)?.also { taskStep ->
            classTaskEntity.classTask?.let {
                when (taskStep.type) {
                    TaskStepType.VIDEO -> {
                        // The video step is locked until listening is complete. The prompt shows
                        // goalListenDuration / 60; for example, 900 becomes 15.
                        if (it.isListenCompleted) {
                            MediaStudyActivity.start(getContext(), it.classId, taskStep.type)
                        } else {
                            PromptWithVoiceUtil.Builder(getContext())
                                    .prompt("听满${(it.goalListenDuration / 60)}分钟课堂录音，才可以看原版动画哦~")
                                    .voiceAssertName(WarnTone.TODAY_TASK_NOT_FINISHED_LISTEN)
                                    .build()
                                    .show()
                        }
                    }
                    // The record step has no precondition.
                    TaskStepType.RECORD -> {
                        MediaStudyActivity.start(getContext(), it.classId, taskStep.type)
                    }
                    TaskStepType.COIN -> {
                        // A coin needs both listening and watching complete, and can be claimed
                        // once: a received gift shows a prompt instead of a request.
                        if (it.isListenCompleted && it.isWatchCompleted) {
                            if (it.isReceivedGift) {
                                PromptWithVoiceUtil.Builder(getContext())
                                        .prompt("今天已经领过了，明天再来吧~")
                                        .voiceAssertName(WarnTone.TODAY_TASK_COIN_RECEIVED)
                                        .build()
                                        .show()
                            } else {
                                getCoin(it)
                            }
                        } else {
                            PromptWithVoiceUtil.Builder(getContext())
                                    .prompt("完成任务才可以领取金币哦~")
                                    .voiceAssertName(WarnTone.TODAY_TASK_NOT_FINISHED)
                                    .build()
                                    .show()
                        }
                    }
                }
            }
        }

    }

    /**
     * On success, it reloads child info and the today task with afterReceivedCoin = true, so
     * hasFinishedTodayTask is copied from the new gift states. It then plays the coin animation
     * with this class's coinQuantity.
     */
    private fun getCoin(classTask: ClassTask) {
        StudyModel
                .submitTodayTaskFinish(classTask.classId)
                .subscribe(object : BaseSubscriber<Any>() {
                    override fun onSuccess(t: Any?) {
                        getChildInfo()
                        getTodayTask(true)
                        CoinAnim(this@IndexFragment.getContext()).showAnim(classTask.coinQuantity)
                    }
                })
    }

    /**
     * Clears the class selection so the new child's first class is chosen. It also allows the
     * intro to show again, returns to the top and reloads every card.
     */
    @Subscribe
    fun onReceiveEvent(changeChildEvent: ChangeChildEvent) {
        cardAdapter.getDataByType(CardType.TODAY_TASK)?.todayTaskEntity?.selectClassTaskEntity = null
        isFirstShowInApp = true
        resetRecyclerViewScrollStatus()
        getData()
    }

    /**
     * Resets the scroll-driven title fade along with the list position; otherwise distance would
     * no longer match the actual offset.
     */
    private fun resetRecyclerViewScrollStatus() {
        layout_title.alpha = 0f
        onScrollListener.distance = 0
        recyclerView.scrollToPosition(0)
    }

    /**
     * Avatar and name changes update the user card from the event's child, with no request.
     */
    @Subscribe
    fun onReceiveEvent(changeAvatarEvent: ChangeAvatarEvent) {
        updateUserInfo(changeAvatarEvent.child)
    }

    @Subscribe
    fun onReceiveEvent(changeNameEvent: ChangeNameEvent) {
        updateUserInfo(changeNameEvent.child)
    }

    /**
     * Reloads child info and the today task. afterReceivedCoin is passed through, so a coin
     * claimed elsewhere also updates the today-task flag.
     */
    @Subscribe
    fun onReceiveEvent(taskSummaryUpdate: TaskSummaryUpdateEvent) {
        getChildInfo()
        getTodayTask(taskSummaryUpdate.afterReceivedCoin)
    }

    /**
     * Study time can change the listen and watch progress, so child info and the today task are
     * reloaded without the coin flag.
     */
    @Subscribe
    fun onReceiveEvent(studyTimeUpdateEvent: StudyTimeUpdateEvent) {
        getChildInfo()
        getTodayTask()
    }

    /**
     * Reloads child info and the month test after a check-in; the check-in card is reloaded only
     * by QuestionCompleteEvent.
     */
    @Subscribe
    fun onReceivedEvent(checkInEvent: CheckInEvent) {
        getChildInfo()
        getMonthTestData()
    }

    @Subscribe
    fun onQuestionCompleteEvent(event: QuestionCompleteEvent) {
        getCheckInData()
    }

    /**
     * Does nothing if there is no user card; otherwise sets the child, even a null one, and
     * refreshes.
     */
    private fun updateUserInfo(child: Child?) {
        cardAdapter.getDataByType(CardType.USER_INFO)?.run {
            this.child = child
            cardAdapter.notifyDataChanged()
        }
    }

    /**
     * distance adds up dy and is not clamped, so scrolling back lowers it. The alpha is distance
     * over max_index_scroll_distance, clamped to 0..1. For example, with a maximum of 200 px, 50
     * gives 0.25 and 300 gives 1.
     */
    private val onScrollListener = object : RecyclerView.OnScrollListener() {
        var distance = 0

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            distance += dy
            var precent = distance.toFloat() / getContext().resources.getDimension(R.dimen.max_index_scroll_distance)
            if (precent >= 1) {
                precent = 1f
            }
            if (precent < 0) {
                precent = 0f
            }
            layout_title.alpha = precent
            JLog.i("changeChildEvent", "distance:$distance,precent:$precent")
        }
    }

    /**
     * Allows the intro again for the next view. It also removes both pending posts, so neither
     * runs against a destroyed view.
     */
    override fun onDestroyView() {
        isFirstShowInApp = true
        todayTaskIntroRunnable?.run {
            handler.removeCallbacks(this)
        }
        todayTaskIntroRunnable = null
        handler.removeCallbacks(closeSwipeRunnable)
        super.onDestroyView()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_index
    }
}
