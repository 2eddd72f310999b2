/*
 * Base holder for card list entries that fixes the bound item type to CardEntity. Its overrides
 * only delegate to BaseViewHolder.
 */
package com.telrilio.parent.module.common

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes

import com.telrilio.parent.module.common.bean.CardEntity
import com.melmemex.widget.BaseViewHolder

open class BaseCardViewHolder : BaseViewHolder<CardEntity> {
    constructor(@LayoutRes resId: Int, parent: ViewGroup?) : super(resId, parent)
    /**
     * CardAdapter uses this with a bare View for unknown card types.
     */
    constructor(view: View) : super(view)

    override fun init(context: Context?) {
        super.init(context)
    }

    override fun bind(item: CardEntity, position: Int) {
        super.bind(item, position)
    }
}
