// Stand-in for NCalendar (com.necer): the month page: six weeks from the Sunday before the 1st, paging by month.
package com.necer.calendar;

import android.content.Context;

import org.joda.time.LocalDate;

import java.util.ArrayList;
import java.util.List;

public class MonthCalendar extends BaseCalendar {

    MonthCalendar(Context context, int rowHeight) {
        super(context, rowHeight);
    }

    @Override
    protected LocalDate pageOf(LocalDate date) {
        return date.withDayOfMonth(1);
    }

    @Override
    protected List<LocalDate> datesOf(LocalDate pagerInitialDate) {
        List<LocalDate> dates = new ArrayList<>();
        LocalDate first = weekStart(pagerInitialDate);
        for (int i = 0; i < MONTH_ROWS * 7; i++) {
            dates.add(first.plusDays(i));
        }
        return dates;
    }

    @Override
    protected boolean isInPage(LocalDate pagerInitialDate, LocalDate date) {
        return date.getYear() == pagerInitialDate.getYear() && date.getMonthOfYear() == pagerInitialDate.getMonthOfYear();
    }

    @Override
    protected LocalDate shift(LocalDate date, int pages) {
        // joda keeps the day of month, capped at the new month's last day
        return date.plusMonths(pages);
    }

    @Override
    protected int rows() {
        return MONTH_ROWS;
    }
}
