// Stand-in for DatePicker (com.ycuwq.datepicker): year, month and day wheels side by side; the day wheel follows the month's length; starts on today.
package com.ycuwq.datepicker.date;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Built from Android NumberPickers, unlike the library, whose year, month and day pickers are its
 * own wheel views.
 */
public class DatePicker extends LinearLayout {

    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2100;

    private final NumberPicker yearPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker dayPicker;

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        yearPicker = addPicker(context, MIN_YEAR, MAX_YEAR);
        monthPicker = addPicker(context, 1, 12);
        dayPicker = addPicker(context, 1, 31);
        NumberPicker.OnValueChangeListener lengthOfMonth = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDayRange();
            }
        };
        yearPicker.setOnValueChangedListener(lengthOfMonth);
        monthPicker.setOnValueChangedListener(lengthOfMonth);
        Calendar today = Calendar.getInstance();
        setDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
    }

    private NumberPicker addPicker(Context context, int min, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        addView(picker, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return picker;
    }

    private void updateDayRange() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
        // NumberPicker clamps the shown day into the new range
        dayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    /** month is 1..12; values out of range are clamped (the day to the month's length). */
    public void setDate(int year, int month, int day) {
        yearPicker.setValue(year);
        monthPicker.setValue(month);
        updateDayRange();
        dayPicker.setValue(day);
    }

    public int getYear() {
        return yearPicker.getValue();
    }

    /** 1..12 */
    public int getMonth() {
        return monthPicker.getValue();
    }

    public int getDay() {
        return dayPicker.getValue();
    }
}
