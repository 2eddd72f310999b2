/*
 * Draws a coloured connector bar between neighbouring items of a horizontal list, and spaces the
 * items so that three of them fit across the RecyclerView. getItemOffsets works out divideWidth
 * from the parent width on each layout pass. onDraw reuses that stored value, so bars get their
 * length only after offsets have been measured. Each bar's colour comes from taskStepList, which
 * the caller sets.
 */
package com.telrilio.parent.module.study

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.telrilio.parent.R
import com.telrilio.parent.module.study.bean.TaskStep

class TodayPlanDivider(val context: Context) : RecyclerView.ItemDecoration() {
    /**
     * Indexed by adapter position; when it is null or too short, bars use defaultColor.
     */
    var taskStepList: ArrayList<TaskStep>? = null

    private val paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
    }
    private val passColor = ContextCompat.getColor(context, R.color.today_plan_pass)
    private val defaultColor = ContextCompat.getColor(context, R.color.today_plan_default)
    private val divideHeight = 24
    private val itemSize = context.resources.getDimension(R.dimen.today_plan_item_width)
    private val margin = context.resources.getDimension(R.dimen.today_plan_margin)
    private var borderWidth = context.resources.getDimension(R.dimen.today_plan_border_width)

    private var divideWidth = 0

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)

        // Stops one before the last child because each bar joins child i to the next child; the
        // bar colour follows the child's own step, at its adapter position in taskStepList.
        for (i in 0 until parent.childCount - 1) {
            val child = parent.getChildAt(i)

            // Starts half a border width inside the child's right edge, so the bar overlaps the
            // item's border instead of leaving a gap.
            val left = child.right - borderWidth / 2
            val right = left + divideWidth + borderWidth / 2
            if ((taskStepList?.getOrNull(parent.getChildAdapterPosition(child)))?.isFinished == true) {
                paint.color = passColor
            } else {
                paint.color = defaultColor
            }
            // The bar is 24 px tall and centred on itemSize / 2, measured from the top of the
            // RecyclerView.
            c.drawRect(left, itemSize / 2 - divideHeight / 2, right, itemSize / 2 + divideHeight / 2, paint)
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val layoutManager = parent.layoutManager
        if (layoutManager is LinearLayoutManager) {
            var position = parent.getChildAdapterPosition(view)
            // The width left after two margins and three items is split into two gaps; for
            // example, width 1080, margin 40 and itemSize 300 give (1080 - 80 - 900) / 2 = 50.
            divideWidth = ((parent.width - margin * 2 - itemSize * 3) / 2).toInt()

            if (layoutManager.orientation == LinearLayoutManager.HORIZONTAL) {
                outRect.right = divideWidth
                // With a single item this branch wins, so that item keeps divideWidth on its right
                // instead of the margin.
                if (position == 0) {
                    outRect.left = margin.toInt()
                } else if (position == layoutManager.itemCount - 1) {
                    outRect.right = margin.toInt()
                } else {
                    outRect.right = divideWidth
                }
            }
        }
    }
}
