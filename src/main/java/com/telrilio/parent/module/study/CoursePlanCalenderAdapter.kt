/*
 * Supplies the day cells for the calendar view: each cell is inflated from item_calender_day and
 * then filled according to the kind of day. Today shows a fixed label instead of its number, and
 * days from the adjacent months are faded. Any date contained in coursePlanList shows its marker
 * image. Only today and days of the current month or week get the checked background when
 * selected.
 */
package com.telrilio.parent.module.study

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.telrilio.parent.R
import com.necer.painter.CalendarAdapter
import com.melmemex.utils.switchVisible
import org.joda.time.LocalDate

class CoursePlanCalenderAdapter : CalendarAdapter() {
    /**
     * Dates that show the course plan marker; null hides every marker.
     */
    var coursePlanList: List<LocalDate>? = null

    override fun getCalendarItemView(context: Context?): View {
        return LayoutInflater.from(context).inflate(R.layout.item_calender_day, null)
    }

    override fun onBindToadyView(calendarItemView: View, localDate: LocalDate, selectedDateList: List<LocalDate>) {
        val dayView = calendarItemView.findViewById<TextView>(R.id.tv_calender_day)
        dayView.text = "今"
        initCoursePlan(calendarItemView, localDate)
        initSelectDay(calendarItemView, localDate, selectedDateList)
    }

    override fun onBindCurrentMonthOrWeekView(calendarItemView: View, localDate: LocalDate, selectedDateList: List<LocalDate>) {
        val dayView = calendarItemView.findViewById<TextView>(R.id.tv_calender_day)
        dayView.text = localDate.dayOfMonth.toString()
        initCoursePlan(calendarItemView, localDate)
        initSelectDay(calendarItemView, localDate, selectedDateList)
    }

    override fun onBindLastOrNextMonthView(calendarItemView: View, localDate: LocalDate, selectedDateList: List<LocalDate>) {
        val dayView = calendarItemView.findViewById<TextView>(R.id.tv_calender_day)
        dayView.text = localDate.dayOfMonth.toString()
        // Fades the cell to half opacity; these cells skip initSelectDay, so no checked background
        // is set on them.
        dayView.alpha = 0.5f
        initCoursePlan(calendarItemView, localDate)
    }

    private fun initCoursePlan(view: View, localDate: LocalDate) {
        // contains compares by LocalDate equality, so a plan date matches its cell whatever the
        // list order; a null list counts as no plan.
        view.findViewById<View>(R.id.image).switchVisible(coursePlanList?.contains(localDate)?: false)
    }

    private fun initSelectDay(view: View, localDate: LocalDate, selectedDateList: List<LocalDate>) {
        val dayView = view.findViewById<TextView>(R.id.tv_calender_day)
        if (selectedDateList.contains(localDate)) {
            ViewCompat.setBackground(dayView, ContextCompat.getDrawable(view.context, R.drawable.bg_calendar_checked))
        } else {
            ViewCompat.setBackground(dayView, null)
        }
    }
}
