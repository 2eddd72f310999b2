// Stand-in for NCalendar (com.necer): a calendar page view (month grid or week row) that draws its days through a CalendarPainter, selects a tapped day and pages by swipe.
package com.necer.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.necer.painter.CalendarPainter;
import com.necer.view.ICalendarView;

import org.joda.time.LocalDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This stub pages by redrawing a single view on a horizontal fling, unlike the library, where
 * BaseCalendar is a ViewPager holding one view per page.
 */
public abstract class BaseCalendar extends View implements ICalendarView {

    /** Rows of a month page; a week page folds it to one row. */
    static final int MONTH_ROWS = 6;

    /** Told when this calendar selects a date by a tap or by paging. */
    interface OnDateSelectedListener {
        void onDateSelected(BaseCalendar calendar, LocalDate date);
    }

    private final int rowHeight;
    private final GestureDetector gestureDetector;
    private CalendarPainter calendarPainter;
    private LocalDate startDate;
    private LocalDate endDate;
    private LocalDate selectedDate;
    private LocalDate pagerInitialDate;
    private List<LocalDate> dateList = new ArrayList<>();
    private OnDateSelectedListener onDateSelectedListener;

    BaseCalendar(Context context, int rowHeight) {
        super(context);
        this.rowHeight = rowHeight;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    toPager(velocityX < 0 ? 1 : -1);
                    return true;
                }
                return false;
            }
        });
    }

    /** The first date of the page that shows date. */
    protected abstract LocalDate pageOf(LocalDate date);

    /** The dates drawn on the page starting at pagerInitialDate. */
    protected abstract List<LocalDate> datesOf(LocalDate pagerInitialDate);

    /** Whether date belongs to the page's own month or week (not an adjacent month's day). */
    protected abstract boolean isInPage(LocalDate pagerInitialDate, LocalDate date);

    /** The date pages pages away from date (same day of month, or same weekday). */
    protected abstract LocalDate shift(LocalDate date, int pages);

    protected abstract int rows();

    void setCalendarPainter(CalendarPainter calendarPainter) {
        this.calendarPainter = calendarPainter;
        invalidate();
    }

    void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.onDateSelectedListener = listener;
    }

    void setDateInterval(LocalDate startDate, LocalDate endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    LocalDate getSelectedDate() {
        return selectedDate;
    }

    boolean isAvailable(LocalDate date) {
        return !date.isBefore(startDate) && !date.isAfter(endDate);
    }

    /** Shows the page of date with date selected; notify tells the listener. */
    void select(LocalDate date, boolean notify) {
        selectedDate = date;
        pagerInitialDate = pageOf(date);
        dateList = datesOf(pagerInitialDate);
        invalidate();
        if (notify && onDateSelectedListener != null) {
            onDateSelectedListener.onDateSelected(this, date);
        }
    }

    /** Moves pages pages forward (or back, if negative), selecting the matching day there; a page wholly outside the interval is not shown. */
    void toPager(int pages) {
        LocalDate target = shift(selectedDate, pages);
        LocalDate page = pageOf(target);
        LocalDate first = null;
        LocalDate last = null;
        for (LocalDate date : datesOf(page)) {
            if (isInPage(page, date) && isAvailable(date)) {
                if (first == null) {
                    first = date;
                }
                last = date;
            }
        }
        if (first == null) {
            return;
        }
        if (target.isBefore(first)) {
            target = first;
        } else if (target.isAfter(last)) {
            target = last;
        }
        select(target, true);
    }

    private void onTap(float x, float y) {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int column = (int) (x / (getWidth() / 7f));
        int row = (int) (y / ((float) getHeight() / rows()));
        int index = row * 7 + column;
        if (column < 0 || column >= 7 || index < 0 || index >= dateList.size()) {
            return;
        }
        LocalDate date = dateList.get(index);
        if (isAvailable(date)) {
            select(date, true);
        }
    }

    @Override
    public LocalDate getPagerInitialDate() {
        return pagerInitialDate;
    }

    @Override
    public List<LocalDate> getCurrentDateList() {
        return Collections.unmodifiableList(dateList);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), rows() * rowHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (calendarPainter == null || dateList.isEmpty()) {
            return;
        }
        int totalDistance = rowHeight * (MONTH_ROWS - 1);
        int currentDistance = totalDistance - (getHeight() - rowHeight);
        calendarPainter.onDrawCalendarBackground(this, canvas, new RectF(0, 0, getWidth(), getHeight()), pagerInitialDate, totalDistance, currentDistance);

        float cellWidth = getWidth() / 7f;
        float cellHeight = (float) getHeight() / rows();
        List<LocalDate> selectedDateList = new ArrayList<>();
        selectedDateList.add(selectedDate);
        LocalDate today = new LocalDate();
        for (int i = 0; i < dateList.size(); i++) {
            LocalDate date = dateList.get(i);
            RectF rectF = new RectF((i % 7) * cellWidth, (i / 7) * cellHeight, (i % 7 + 1) * cellWidth, (i / 7 + 1) * cellHeight);
            if (!isAvailable(date)) {
                calendarPainter.onDrawDisableDate(canvas, rectF, date);
            } else if (!isInPage(pagerInitialDate, date)) {
                calendarPainter.onDrawLastOrNextMonth(canvas, rectF, date, selectedDateList);
            } else if (date.equals(today)) {
                calendarPainter.onDrawToday(canvas, rectF, date, selectedDateList);
            } else {
                calendarPainter.onDrawCurrentMonthOrWeek(canvas, rectF, date, selectedDateList);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /** The Sunday that starts the week of date. */
    static LocalDate weekStart(LocalDate date) {
        // joda numbers Monday 1 .. Sunday 7
        return date.minusDays(date.getDayOfWeek() % 7);
    }
}
