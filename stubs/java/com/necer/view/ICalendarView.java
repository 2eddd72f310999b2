// Stand-in for NCalendar (com.necer): one drawn page of a calendar (a month grid or a week row).
package com.necer.view;

import org.joda.time.LocalDate;

import java.util.List;

public interface ICalendarView {

    /** The first day of the page's month (month page) or of its week (week page). */
    LocalDate getPagerInitialDate();

    /** Every date drawn on the page, row by row. */
    List<LocalDate> getCurrentDateList();
}
