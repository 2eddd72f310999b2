/*
 * A RecyclerView whose height can be capped by the maxHeightRecy attribute.
 */
package com.telrilio.parent.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import com.telrilio.parent.R

class MaxHeightRecyclerView  @JvmOverloads  constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {


    private var mMaxHeight = 0

    init {
        val ar =
            context.obtainStyledAttributes(attrs, R.styleable.MaxHeightRecyclerView)
        // The attribute is read as a layout dimension, so match_parent or wrap_content give
        // negative values and, like an absent attribute (0), leave the cap off.
        mMaxHeight = ar.getLayoutDimension(
            R.styleable.MaxHeightRecyclerView_maxHeightRecy,
            mMaxHeight
        )
        ar.recycle()
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        var heightSpec = heightSpec
        if (mMaxHeight > 0) {
            // The parent's height spec is replaced outright by AT_MOST the cap.
            heightSpec = MeasureSpec.makeMeasureSpec(
                mMaxHeight,
                MeasureSpec.AT_MOST
            )
        }
        super.onMeasure(widthSpec, heightSpec)
    }

}
