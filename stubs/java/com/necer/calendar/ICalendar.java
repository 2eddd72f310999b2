// Stand-in for NCalendar (com.necer): what a calendar view offers its users.
package com.necer.calendar;

import com.necer.listener.OnCalendarChangedListener;
import com.necer.painter.CalendarPainter;
import com.necer.utils.Attrs;

public interface ICalendar {

    Attrs getAttrs();

    CalendarPainter getCalendarPainter();

    void setCalendarPainter(CalendarPainter calendarPainter);

    /** Dates are yyyy-MM-dd; initializeDate is selected first and must lie in [startFormatDate, endFormatDate]. */
    void setDateInterval(String startFormatDate, String endFormatDate, String initializeDate);

    void setOnCalendarChangedListener(OnCalendarChangedListener onCalendarChangedListener);

    void toLastPager();

    void toNextPager();

    /** Redraws the days, e.g. after the painter's data changed. */
    void notifyCalendar();
}
