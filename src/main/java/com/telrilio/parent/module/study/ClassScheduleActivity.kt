/*
 * Shows a course timetable: a collapsible calendar on top and the selected day's course plans in a
 * list below. Each calendar change loads that day's plans through
 * Repository.studyApi.getCoursePlan and, for the shown month, either fetches the days that have
 * courses or reuses them from lruCache. Fetched months are stored in lruCache under a yyyy-MM key,
 * and updateCalenderData merges every cached month into coursePlanCalenderPainter before redrawing
 * the calendar. Each request keeps its Disposable in a field that is passed to
 * RxjavaUtils.disposableRequest before the next request of that kind, and both requests are bound
 * to the activity's DESTROY event.
 */
package com.telrilio.parent.module.study

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.collection.LruCache
import androidx.recyclerview.widget.LinearLayoutManager

import com.telrilio.parent.R
import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.module.common.Repository
import com.telrilio.parent.module.common.bean.CoursePlan
import com.telrilio.parent.module.study.bean.CourseDate
import com.jiongbull.jlog.JLog
import com.necer.calendar.BaseCalendar
import com.necer.enumeration.CalendarState
import com.necer.listener.OnCalendarChangedListener
import com.necer.listener.OnCalendarStateChangedListener
import com.melmemex.EmptyIcon
import com.melmemex.app.BaseActivity
import com.melmemex.http.RxjavaUtils
import com.melmemex.http.transformer.RxSchedulerHelper
import com.melmemex.utils.DataFormatUtil
import com.melmemex.utils.DisplayUtil
import com.melmemex.utils.SimpleDivider
import com.trello.rxlifecycle2.android.ActivityEvent

import io.reactivex.disposables.Disposable

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_class_schedule.*

import org.joda.time.LocalDate

/**
 * 我的课程表
 */
class ClassScheduleActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithCenterToolbar(R.layout.activity_class_schedule)
        setCenterTitle("课程表")
        findViewById<ImageView>(R.id.btn_previous_month).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                calenderView.toLastPager()
            }
        })
        findViewById<ImageView>(R.id.btn_next_month).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                calenderView.toNextPager()
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        coursePlanAdapter = CoursePlanAdapter()
        // The painter must exist before any date change, because the change listener ends in
        // updateCalenderData, which writes into it.
        coursePlanCalenderPainter = CoursePlanCalenderPainter(this, calenderView)
        recyclerView.adapter = coursePlanAdapter
        recyclerView.addItemDecoration(
            SimpleDivider(
                DisplayUtil.dip2px(
                    this,
                    10f
                ), true, true
            )
        )

        calenderView.calendarPainter = coursePlanCalenderPainter
        // The extra holds seconds, not milliseconds, e.g. 1600000000 becomes 1600000000000 ms; 0
        // or a missing extra keeps the current time.
        val dataSecond = intent.getLongExtra("data", 0)
        val calendar = Calendar.getInstance()
        if (dataSecond > 0) {
            calendar.timeInMillis = dataSecond * 1000
        }
        // The selectable range is fixed, and the initially selected day is the chosen time
        // formatted as yyyy-MM-dd.
        calenderView.setDateInterval(
            "2020-01-01",
            "2099-12-31",
            DataFormatUtil.format(calendar.timeInMillis, "yyyy-MM-dd")
        )
        calenderView.setOnCalendarChangedListener(object : OnCalendarChangedListener {
            override fun onCalendarChange(
                baseCalendar: BaseCalendar?,
                year: Int,
                month: Int,
                localDate: LocalDate
            ) {
                // This string is both the header text and the lruCache key, in the same format
                // that getCalenderStatus uses to store results.
                val yearMonth = localDate.toString("yyyy-MM")
                tv_current_day.text = yearMonth

                getCoursePlan(localDate)
                JLog.e("calenderView", "OnCalendarChangedListener")
                // A cache miss fetches the month from the server; a hit only repaints the markers
                // from what is already cached.
                if (lruCache.get(yearMonth) == null) {
                    getCalenderStatus(localDate)
                } else {
                    updateCalenderData()
                }
            }
        })
        calenderView.setOnCalendarStateChangedListener(object : OnCalendarStateChangedListener {
            override fun onCalendarStateChange(calendarState: CalendarState) {
                updateArrowStatus(calendarState)
            }
        })
        // The state listener fires only on changes, so the arrow is set once here for the starting
        // state.
        updateArrowStatus(calenderView.calendarState)
        btn_collapse_calender.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (calenderView.calendarState == CalendarState.MONTH) {
                    calenderView.toWeek()
                } else {
                    calenderView.toMonth()
                }
            }
        })
        // The screen opens collapsed to week view, and the state listener then rotates the arrow
        // to 180 degrees.
        calenderView.toWeek()
    }

    private fun updateArrowStatus(calendarState: CalendarState) {
        if (calendarState == CalendarState.MONTH) {
            btn_collapse_calender.rotation = 0f
        } else {
            btn_collapse_calender.rotation = 180f
        }
    }

    private var coursePlanDisposable: Disposable? = null

    /**
     * Covers one local day: startTime is the day's midnight in seconds and endTime is startTime +
     * 86399, the last second of that day.
     */
    private fun getCoursePlan(localDate: LocalDate) {
        val date = localDate.toDate()
        val startTime = date.time / 1000
        val endTime = startTime + 3600 * 24 - 1

        RxjavaUtils.disposableRequest(coursePlanDisposable)

        Repository.studyApi
            .getCoursePlan(startTime, endTime)
            .compose(RxSchedulerHelper.io_main())
            .compose(bindUntilEvent(ActivityEvent.DESTROY))
            .subscribe(object : BaseSubscriber<ArrayList<CoursePlan>>(getProgressDialog(false)) {

                override fun onSuccess(t: ArrayList<CoursePlan>?) {
                    recyclerView.handleSuccess(
                        t,
                        EmptyIcon(R.drawable.ic_no_data_class_schedule, "暂无课程")
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    super.onSubscribe(d)
                    // Stored so the next call to getCoursePlan can pass it to
                    // RxjavaUtils.disposableRequest.
                    coursePlanDisposable = d
                }

                override fun onFail(e: Throwable) {
                    super.onFail(e)
                    recyclerView.handleError()
                }
            })

    }

    private lateinit var coursePlanAdapter: CoursePlanAdapter
    private lateinit var coursePlanCalenderPainter: CoursePlanCalenderPainter

    /**
     * get at the cache check counts as a use, so when a thirteenth month is put the least recently
     * used month is dropped and its markers vanish from updateCalenderData until that month is
     * shown again.
     */
    val lruCache = LruCache<String, List<LocalDate>>(12)  //最多缓存最近12个月，格式yyyy-MM

    /**
     * Parses the server's dateList strings in getCalenderStatus, so the pattern must match their
     * format.
     */
    var simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    /**
     * 获取日历状态
     */
    var calendarStatusDisposable: Disposable? = null

    private fun getCalenderStatus(localDate: LocalDate) {

        RxjavaUtils.disposableRequest(calendarStatusDisposable)

        val date = localDate.toDate()
        val instance = Calendar.getInstance()
        instance.time = date
        // The range runs from the 1st at the time of day of localDate (midnight) to the last second
        // of the month's last day; e.g. February 2021 uses 1 00:00 through 28 23:59:59.
        instance.set(Calendar.DATE, 1)
        // With the date moved to the 1st, getActualMaximum gives the month's length, e.g. 28 for
        // February 2021 and 29 for February 2024.
        val actualMaximum = instance.getActualMaximum(Calendar.DATE)
        val startSecond = instance.timeInMillis / 1000

        // Calendar is lenient by default, so day 29 of February 2021 rolls over to March 1 at
        // 00:00, and subtracting one second lands on the month's last second.
        instance.set(Calendar.DATE, actualMaximum + 1)
        val endSecond = instance.timeInMillis / 1000 - 1
        // Taken before the request so the response is cached under the requested month even if the
        // user has moved to another one.
        val yearMonth = localDate.toString("yyyy-MM")

        JLog.e("getCalenderStatus", "startSecond:" + startSecond + ",endSecond:" + endSecond)

        Repository.studyApi.getCalenderStatus(startSecond, endSecond)
            .compose(RxSchedulerHelper.io_main())
            .compose(bindUntilEvent(ActivityEvent.DESTROY))
            .subscribe(object : BaseSubscriber<CourseDate>(getProgressDialog(false)) {

                override fun onSuccess(t: CourseDate?) {
                    var arrayList = t?.dateList
                    // A null response or null list is cached as an empty list, so that month
                    // counts as loaded and is not fetched again while it stays in the cache.
                    var courseDateList = if (t == null || arrayList == null) {
                        ArrayList<LocalDate>()
                    } else {
                        arrayList.map { return@map LocalDate.fromDateFields(simpleDateFormat.parse(it)) }
                    }

                    lruCache.put(yearMonth, courseDateList)
                    updateCalenderData()
                }

                override fun onSubscribe(d: Disposable) {
                    super.onSubscribe(d)
                    calendarStatusDisposable = d
                }
            })
    }


    /**
     * Rebuilds the marker list from every cached month, not only the shown one, and skips empty
     * lists; e.g. cached months with 3 and 5 course days give 8 dates.
     */
    fun updateCalenderData() {
        var list = ArrayList<LocalDate>()
        lruCache.snapshot().entries.forEach {
            it.value?.takeIf { dates -> dates.isNotEmpty() }?.let {
                list.addAll(it)
            }
        }
        coursePlanCalenderPainter.setCoursePlanList(list)
        calenderView.notifyCalendar()
    }

    companion object {
        /**
         * time is in seconds since the epoch; leaving it null makes the calendar open on today.
         */
        fun start(context: Context, time: Long? = null) {
            context.startActivity(
                Intent(
                    context,
                    ClassScheduleActivity::class.java
                ).apply {
                    this.putExtra("data", time)
                }
            )
        }
    }


}
