/*
 * Inflates resId into a view that is not attached to parent; bind does nothing here until a
 * subclass overrides it.
 */
package com.telrilio.parent.module.study

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

open class BaseViewHolder<in T>(val context: Context, resId: Int, parent: ViewGroup) {
    var view: View = LayoutInflater.from(context).inflate(resId, parent, false)
        private set

    open fun bind(item: T, position: Int) {

    }

}
