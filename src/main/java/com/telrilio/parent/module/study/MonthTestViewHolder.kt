/*
 * Draws one stage-test row: number, title, a date range, and a button whose look depends on
 * whether the test is finished and whether the row is the index entry. bind always uses the plain
 * list style through bindData(item, false). Other callers can pass true to get the ripple, the
 * deadline line and the filled button. init has to run before either bind method, since it finds
 * the views and creates the formatters. btn_start is public and registered as a child click
 * target, which is the id the fragment's child click listener checks.
 */
package com.telrilio.parent.module.study

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.telrilio.parent.R
import com.telrilio.parent.module.study.bean.MonthTest
import com.telrilio.parent.widget.RippleView
import com.melmemex.utils.switchVisible

import java.text.SimpleDateFormat
import java.util.Locale

class MonthTestViewHolder : com.melmemex.widget.BaseViewHolder<MonthTest> {
    constructor(resId: Int, parent: ViewGroup) : super(resId, parent)
    constructor(view: View) : super(view)

    /**
     * The range start includes the year and the end does not, so a range that crosses a year shows
     * only the starting year.
     */
    private lateinit var startDateFormat: SimpleDateFormat
    private lateinit var endDateFormat: SimpleDateFormat
    private lateinit var expireDateFormat: SimpleDateFormat
    private lateinit var tv_expire_date: TextView
    private lateinit var tv_expire_date_duration: TextView
    private lateinit var rippleView: RippleView
    private lateinit var tv_test_name: TextView
    lateinit var btn_start: TextView
    private lateinit var tv_num: TextView


    override fun init(context: Context) {
        super.init(context)
        tv_expire_date_duration = itemView.findViewById(R.id.tv_expire_date_duration)
        tv_expire_date = itemView.findViewById(R.id.tv_expire_date)
        rippleView = itemView.findViewById(R.id.rippleView)
        tv_test_name = itemView.findViewById(R.id.tv_test_name)
        btn_start = itemView.findViewById(R.id.btn_start)
        tv_num = itemView.findViewById(R.id.tv_num)
        startDateFormat = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
        endDateFormat = SimpleDateFormat("MM.dd", Locale.getDefault())
        expireDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        addOnChildItemClickListener(btn_start)
    }

    override fun bind(item: MonthTest, position: Int) {
        super.bind(item, position)
        bindData(item, false)
    }

    fun bindData(item: MonthTest, isIndex: Boolean) {
        // The ripple plays only on the index entry, and only when the item asks for the animation.
        rippleView.showRipple(isIndex && item.needShowAnim)
        tv_num.text = item.phase.toString()
        tv_test_name.text = item.title
        tv_expire_date_duration.text =
            "${startDateFormat.format(item.gmtPhaseStartSec * 1000)}-${endDateFormat.format(item.gmtPhaseEndSec * 1000)}"
        btn_start.text = item.buttonText
        // Finished tests get no background, blue text and a blue arrow, and the deadline is
        // hidden.
        if (item.isFinish) {
            ViewCompat.setBackground(btn_start, null)
            btn_start.setTextColor(ContextCompat.getColor(context, R.color.blue_dark))
            btn_start.setCompoundDrawablesWithIntrinsicBounds(
                null, null, ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_month_test_arrow_blue
                ), null
            )
            tv_expire_date.switchVisible(false)
        } else {
            // The background is cleared before either branch, so a recycled view doesn't keep the
            // filled background from an earlier row.
            ViewCompat.setBackground(btn_start, null)
            // The index entry shows the deadline and a filled button without an arrow.
            if (isIndex) {
                tv_expire_date.text = "\u622a\u6b62\u65e5\u671f:${expireDateFormat.format(item.endTime * 1000)}"
                ViewCompat.setBackground(
                    btn_start, ContextCompat.getDrawable(
                        context,
                        R.drawable.bg_button_go_to_finish
                    )
                )
                // Clears any arrow left from a finished or plain row that used this view before.
                btn_start.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                btn_start.setTextColor(ContextCompat.getColor(context, R.color.blue_dark))
            } else {
                ViewCompat.setBackground(btn_start, null)
                btn_start.setTextColor(ContextCompat.getColor(context, R.color.text_second))
                btn_start.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    ContextCompat.getDrawable(context, R.drawable.ic_month_test_arrow_gray),
                    null
                )
            }
            // Outside the index entry the deadline text is never set, and it stays hidden.
            tv_expire_date.switchVisible(isIndex)
        }
    }
}
