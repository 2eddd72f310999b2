// Stand-in for NCalendar (com.necer): a calendar that shows a month or, folded, a week, above one content child given in the layout; reports the selected date and state changes.
package com.necer.calendar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.necer.enumeration.CalendarState;
import com.necer.listener.OnCalendarChangedListener;
import com.necer.listener.OnCalendarStateChangedListener;
import com.necer.painter.CalendarPainter;
import com.necer.utils.Attrs;

import org.joda.time.LocalDate;

/**
 * Stacks a month calendar and a week calendar, shows one at a time, and keeps the hidden one on
 * the same selected date. Unlike NCalendar, whose Miui10Calendar folds the month into a week as
 * the content child below it is dragged or scrolled, this stub switches only through toWeek and
 * toMonth, at once and without animation.
 */
public class Miui10Calendar extends LinearLayout implements ICalendar {

    private final Attrs attrs = new Attrs();
    private final MonthCalendar monthCalendar;
    private final WeekCalendar weekCalendar;
    private CalendarPainter calendarPainter;
    private CalendarState calendarState = CalendarState.MONTH;
    private OnCalendarChangedListener onCalendarChangedListener;
    private OnCalendarStateChangedListener onCalendarStateChangedListener;

    /** Reports the first selection once the view runs, so a listener set after setDateInterval hears it. */
    private final Runnable initialChange = new Runnable() {
        @Override
        public void run() {
            BaseCalendar shown = shownCalendar();
            notifyCalendarChanged(shown, shown.getSelectedDate());
        }
    };

    /**
     * The AttributeSet reaches only LinearLayout here, so the look comes from the fixed values
     * below and the theme's colorPrimary, not from the calendar attributes that NCalendar reads
     * from the layout.
     */
    public Miui10Calendar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setOrientation(VERTICAL);

        int primary = Color.parseColor("#FF9A3C");
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            primary = value.data;
        }
        attrs.solarTextColor = Color.parseColor("#333333");
        attrs.solarTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics());
        attrs.alphaColor = 90;
        attrs.disabledAlphaColor = 50;
        attrs.pointColor = primary;
        attrs.pointSize = dp(2.5f);
        attrs.pointDistance = dp(2f);
        attrs.selectCircleRadius = dp(18f);
        attrs.hollowCircleColor = (primary & 0x00FFFFFF) | 0x40000000;

        int rowHeight = Math.round(dp(50f));
        monthCalendar = new MonthCalendar(context, rowHeight);
        weekCalendar = new WeekCalendar(context, rowHeight);
        addView(monthCalendar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(weekCalendar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        weekCalendar.setVisibility(GONE);

        BaseCalendar.OnDateSelectedListener onDateSelected = new BaseCalendar.OnDateSelectedListener() {
            @Override
            public void onDateSelected(BaseCalendar calendar, LocalDate date) {
                // the hidden calendar follows, so folding or unfolding shows the same date
                (calendar == monthCalendar ? weekCalendar : monthCalendar).select(date, false);
                notifyCalendarChanged(calendar, date);
            }
        };
        monthCalendar.setOnDateSelectedListener(onDateSelected);
        weekCalendar.setOnDateSelectedListener(onDateSelected);

        setDates(new LocalDate(1901, 2, 1), new LocalDate(2099, 12, 31), new LocalDate());
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private BaseCalendar shownCalendar() {
        return calendarState == CalendarState.MONTH ? monthCalendar : weekCalendar;
    }

    private void notifyCalendarChanged(BaseCalendar calendar, LocalDate date) {
        removeCallbacks(initialChange);
        if (onCalendarChangedListener != null) {
            onCalendarChangedListener.onCalendarChange(calendar, date.getYear(), date.getMonthOfYear(), date);
        }
    }

    private void setDates(LocalDate start, LocalDate end, LocalDate initial) {
        for (BaseCalendar calendar : new BaseCalendar[]{monthCalendar, weekCalendar}) {
            calendar.setDateInterval(start, end);
            calendar.select(initial, false);
        }
        removeCallbacks(initialChange);
        post(initialChange);
    }

    @Override
    public Attrs getAttrs() {
        return attrs;
    }

    public CalendarPainter getCalendarPainter() {
        return calendarPainter;
    }

    public void setCalendarPainter(CalendarPainter calendarPainter) {
        this.calendarPainter = calendarPainter;
        monthCalendar.setCalendarPainter(calendarPainter);
        weekCalendar.setCalendarPainter(calendarPainter);
    }

    public void setDateInterval(String startFormatDate, String endFormatDate, String initializeDate) {
        LocalDate start = LocalDate.parse(startFormatDate);
        LocalDate end = LocalDate.parse(endFormatDate);
        LocalDate initial = LocalDate.parse(initializeDate);
        if (initial.isBefore(start) || initial.isAfter(end)) {
            throw new IllegalArgumentException(initializeDate + " is outside " + startFormatDate + " .. " + endFormatDate);
        }
        setDates(start, end, initial);
    }

    public void setOnCalendarChangedListener(OnCalendarChangedListener onCalendarChangedListener) {
        this.onCalendarChangedListener = onCalendarChangedListener;
    }

    public void setOnCalendarStateChangedListener(OnCalendarStateChangedListener onCalendarStateChangedListener) {
        this.onCalendarStateChangedListener = onCalendarStateChangedListener;
    }

    public void toLastPager() {
        shownCalendar().toPager(-1);
    }

    public void toNextPager() {
        shownCalendar().toPager(1);
    }

    public void notifyCalendar() {
        monthCalendar.invalidate();
        weekCalendar.invalidate();
    }

    public CalendarState getCalendarState() {
        return calendarState;
    }

    public void toWeek() {
        setCalendarState(CalendarState.WEEK);
    }

    public void toMonth() {
        setCalendarState(CalendarState.MONTH);
    }

    private void setCalendarState(CalendarState state) {
        if (calendarState == state) {
            return;
        }
        calendarState = state;
        monthCalendar.setVisibility(state == CalendarState.MONTH ? VISIBLE : GONE);
        weekCalendar.setVisibility(state == CalendarState.WEEK ? VISIBLE : GONE);
        if (onCalendarStateChangedListener != null) {
            onCalendarStateChangedListener.onCalendarStateChange(state);
        }
    }
}
