/*
 * A FrameLayout that inflates its own check-in layout and background, and uses its selected state
 * to pick between two status texts. setSelected(false) also hides the progress text, but
 * setSelected(true) does not show it again. setProgress shows the count only when totalNum exceeds
 * 1 and the button is already selected, so call setSelected before setProgress.
 */
package com.telrilio.parent.module.study

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.telrilio.parent.R
import com.melmemex.utils.switchVisible

class CheckInButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    private val tv_check_in_status: TextView
    private val tv_check_in_progress: TextView

    init {
        LayoutInflater.from(context).inflate(
                R.layout.layout_check_in_button, this)
        ViewCompat.setBackground(this,
                ContextCompat.getDrawable(context, R.drawable.bg_btn_check_in))
        tv_check_in_status = findViewById(R.id.tv_check_in_status)
        tv_check_in_progress = findViewById(R.id.tv_check_in_progress)
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        if (selected) {
            tv_check_in_status.text = "开始打卡"
        } else {
            tv_check_in_status.text = "已打卡"
            tv_check_in_progress.switchVisible(false)
        }
    }

    /**
     * The done count is totalNum minus unFinishNum: unFinishNum 2 and totalNum 5 show "3/5". With
     * a totalNum of one or less, the text is cleared and hidden.
     */
    fun setProgress(unFinishNum: Int, totalNum: Int) {
        if (totalNum > 1) {
            tv_check_in_progress.text = (totalNum - unFinishNum).toString() + "/" + totalNum
            tv_check_in_progress.switchVisible(isSelected)
        } else {
            tv_check_in_progress.text = null
            tv_check_in_progress.switchVisible(false)
        }
    }
}
