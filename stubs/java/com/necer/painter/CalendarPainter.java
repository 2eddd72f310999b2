// Stand-in for NCalendar (com.necer): draws the cells of a calendar page; the calendar calls one method per day.
package com.necer.painter;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.necer.view.ICalendarView;

import org.joda.time.LocalDate;

import java.util.List;

public interface CalendarPainter {

    /** Once per page before its days; totalDistance is how far a month folds to a week, currentDistance how far it is folded. */
    void onDrawCalendarBackground(ICalendarView iCalendarView, Canvas canvas, RectF rectF, LocalDate localDate, int totalDistance, int currentDistance);

    void onDrawToday(Canvas canvas, RectF rectF, LocalDate localDate, List<LocalDate> selectedDateList);

    void onDrawCurrentMonthOrWeek(Canvas canvas, RectF rectF, LocalDate localDate, List<LocalDate> selectedDateList);

    void onDrawLastOrNextMonth(Canvas canvas, RectF rectF, LocalDate localDate, List<LocalDate> selectedDateList);

    /** A day outside the date interval. */
    void onDrawDisableDate(Canvas canvas, RectF rectF, LocalDate localDate);
}
