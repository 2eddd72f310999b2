/*
 * Adapter for month tests: each row is inflated from item_month_test into a MonthTestViewHolder,
 * and binding is left to that holder.
 */
package com.telrilio.parent.module.study

import android.view.ViewGroup
import com.telrilio.parent.R
import com.telrilio.parent.module.study.bean.MonthTest
import com.melmemex.widget.BaseRecyclerAdapter

class MonthTestAdapter : BaseRecyclerAdapter<MonthTest, MonthTestViewHolder>() {
    override fun onViewHolderCreate(parent: ViewGroup, viewType: Int): MonthTestViewHolder {
        return MonthTestViewHolder(R.layout.item_month_test, parent)
    }
}
