/*
 * Lays out child images in a grid of spanCount columns, each child the same size with a 3:2
 * width-to-height ratio. onMeasure picks a side margin from the child count and sizes every child
 * exactly. Unless the height is exact, it also sums the row heights. onLayout places children row
 * by row, and when the count is odd and at least three it centres the third child on its own row.
 */
package com.telrilio.parent.widget

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import com.telrilio.parent.R
import com.jiongbull.jlog.JLog

class ImageGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    /**
     * The column count, read by both onMeasure and onLayout.
     */
    var spanCount = 2

    private var horizontalSpace = resources.getDimension(R.dimen.question_horizontalSpace).toInt()

    private var verticalSpace = resources.getDimension(R.dimen.question_verticalSpace).toInt()

    private var margin = 0

    override fun generateDefaultLayoutParams(): LayoutParams {
        return LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)

        // One child, two children, and three or more children each get their own margin dimension.
        margin = when (childCount) {
            1 -> {
                resources.getDimension(R.dimen.question_pic1_margin).toInt()
            }

            2 -> {
                resources.getDimension(R.dimen.question_pic2_margin).toInt()
            }

            else -> {
                resources.getDimension(R.dimen.question_pic3_margin).toInt()
            }
        }

        // For example, width 1000, margin 20, horizontalSpace 10 and spanCount 2 give (1000 - 40 -
        // 10) / 2 = 475 per child, while a single child gets the full 960.
        val childWidth = if (childCount > 1)
            ((width - margin * 2) - horizontalSpace * (spanCount - 1)) / spanCount
        else
            width - margin * 2

        // Integer division truncates: 475 * 2 / 3 = 316.
        val childHeight = childWidth * 2 / 3

        // 测量child
        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            measureChild(
                childView,
                MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY)
            )
        }

        JLog.e(
            "ImageGroup",
            width.toString() + ",计算图片大小:childCount:${childCount},childWidth:${childWidth},childHeight:${childHeight}"
        )

        // The row count rounds up, so 3 children in 2 columns give 2 rows and a height of 316 * 2
        // + verticalSpace; with an exact height spec, that size is used instead.
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            // 计算行号
            val rowCount: Int =
                childCount / spanCount + (if (childCount % spanCount == 0) 0 else 1)
            // 计算总的高度
            val totalHeight: Int = childHeight * rowCount + verticalSpace * (rowCount - 1)
            JLog.e(
                "onMeasure",
                "childCount:${childCount},rowCount:${rowCount},childHeight:" + childHeight + ",totalHeight:" + totalHeight
            )
            setMeasuredDimension(width, totalHeight)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            // With an odd count, children after the third shift one slot to the right because the
            // third takes a whole row; with 5 children, the fourth and fifth land in slots 4 and
            // 5, on row 2.
            val isOdd = childCount % 2 != 0
            // 奇数个时第3个独占一行，其后的位置顺延一位
            val index = if (isOdd && i > 2) (i + 1) else i

            val row = index / spanCount // 计算行索引(0开始)
            val column = index % spanCount // 计算列索引(0开始)

            // 特殊处理：第3个居中摆放
            if (childCount >= 3 && isOdd && i == 2) {
                // The centre is taken within the padding and ignores margin; the row comes from
                // the unshifted index 2, which is row 1 for two columns.
                val center = paddingLeft + (width - paddingLeft - paddingRight) / 2

                val childLeft = center - childView.measuredWidth / 2
                val childRight = center + childView.measuredWidth / 2

                val childTop =
                    paddingTop + row * childView.measuredHeight + verticalSpace * row
                val childBottom = paddingTop + (row + 1) * childView.measuredHeight +
                        verticalSpace * row
                // 摆放child
                childView.layout(childLeft, childTop, childRight, childBottom)
            } else {
                // The left edge is margin plus padding, plus one child width and one horizontal
                // gap for each preceding column.
                val childLeft =
                    margin + paddingLeft + column * childView.measuredWidth + horizontalSpace * column
                val childRight =
                    margin + paddingLeft + (column + 1) * childView.measuredWidth +
                            horizontalSpace * column
                val childTop =
                    paddingTop + row * childView.measuredHeight + verticalSpace * row
                val childBottom = paddingTop + (row + 1) * childView.measuredHeight +
                        verticalSpace * row
                childView.layout(childLeft, childTop, childRight, childBottom)
            }

        }
    }
}
