/*
 * A bottom dialog that wraps a date picker widget. newInstance stores an optional preset date in
 * the fragment arguments, and onViewCreated applies it and wires the two buttons. Confirm passes
 * the picker's current year, month and day to onDateChooseListener and then dismisses.
 */
package com.telrilio.parent.widget

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.telrilio.parent.R
import com.melmemex.app.BaseBottomDialogFragment

/**
 * Used for show the date picker Dialog
 */
class DatePicker : BaseBottomDialogFragment() {

    interface OnDateChooseListener {
        fun onDateChoose(year: Int, month: Int, day: Int)
    }

    /**
     * This is a plain field, not stored in the arguments, so it must be set on each instance
     * before the user confirms.
     */
    var onDateChooseListener: OnDateChooseListener? = null

    companion object {
        const val TAG = "DatePicker"
        private const val YEAR = "year"

        private const val MONTH = "month"

        private const val DAY = "day"
        /**
         * Zero is the default for each part and means no preset; the arguments survive fragment
         * recreation.
         */
        fun newInstance(
            year: Int = 0,
            month: Int = 0,
            day: Int = 0
        ): DatePicker {
            val datePicker = DatePicker()
            val b = Bundle()
            b.putInt(YEAR, year)
            b.putInt(MONTH, month)
            b.putInt(DAY, day)
            datePicker.arguments = b
            return datePicker
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val year = arguments?.getInt(YEAR)
        val month = arguments?.getInt(MONTH)
        val day = arguments?.getInt(DAY)

        // The preset is applied only when all three values are positive, so newInstance() with
        // defaults keeps the picker's own initial date.
        if (year != null && month != null && day != null && year > 0 && month > 0 && day > 0) {
            requireView().findViewById<com.ycuwq.datepicker.date.DatePicker>(R.id.datePicker)
                .setDate(year, month, day)
        }

        requireView().findViewById<Button>(R.id.btn_dialog_date_cancel)
            .setOnClickListener {
                // This dismisses without throwing even if the host's state was already saved.
                dismissAllowingStateLoss()
            }

        requireView().findViewById<Button>(R.id.btn_dialog_date_confirm)
            .setOnClickListener {
                // With no listener set, confirm simply closes the dialog.
                onDateChooseListener?.run {
                    onDateChoose(
                        requireView().findViewById<com.ycuwq.datepicker.date.DatePicker>(R.id.datePicker).year,
                        requireView().findViewById<com.ycuwq.datepicker.date.DatePicker>(R.id.datePicker).month,
                        requireView().findViewById<com.ycuwq.datepicker.date.DatePicker>(R.id.datePicker).day
                    )
                }
                dismissAllowingStateLoss()
            }
    }

    override fun getLayoutId(): Int = R.layout.dialog_datepicker

}
