// Stand-in for NCalendar (com.necer): the week page: Sunday to Saturday, paging by week.
package com.necer.calendar;

import android.content.Context;

import org.joda.time.LocalDate;

import java.util.ArrayList;
import java.util.List;

public class WeekCalendar extends BaseCalendar {

    WeekCalendar(Context context, int rowHeight) {
        super(context, rowHeight);
    }

    @Override
    protected LocalDate pageOf(LocalDate date) {
        // Weeks always start on Sunday here, while NCalendar lets a layout attribute choose
        // Monday.
        return weekStart(date);
    }

    @Override
    protected List<LocalDate> datesOf(LocalDate pagerInitialDate) {
        List<LocalDate> dates = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            dates.add(pagerInitialDate.plusDays(i));
        }
        return dates;
    }

    @Override
    protected boolean isInPage(LocalDate pagerInitialDate, LocalDate date) {
        return true;
    }

    @Override
    protected LocalDate shift(LocalDate date, int pages) {
        return date.plusWeeks(pages);
    }

    @Override
    protected int rows() {
        return 1;
    }
}
