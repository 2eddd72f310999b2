/*
 * Abstract holder for Int items, built from a context, a layout resource and a parent.
 */
package com.telrilio.parent.module.study

import android.content.Context
import android.view.ViewGroup

abstract class OptionViewHolder(context: Context, resId: Int, parent: ViewGroup) :
    BaseViewHolder<Int>(context, resId, parent) {

}
