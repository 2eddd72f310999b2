/*
 * Builds the outer card view for loading card holders: it inflates one of two card shells and
 * places the content layout inside it.
 */
@file:JvmName("CardAdapterKt")

package com.telrilio.parent.module.common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.annotation.LayoutRes

import com.telrilio.parent.R
import com.melmemex.widget.EmptyView

fun wrapLayoutWithTitle(@LayoutRes contentResId: Int, parent: ViewGroup, needLoading: Boolean): View {
    val layoutInflater = LayoutInflater.from(parent.context)
    val rootView = layoutInflater.inflate(
        if (needLoading) R.layout.item_index_card_empty else R.layout.item_index_card,
        parent,
        false
    )
    // With loading, the content is inflated detached and given to the EmptyView as its content
    // view. Without loading, it is attached straight into the shell's frameLayout.
    if (needLoading) {
        val emptyView = rootView.findViewById<EmptyView>(R.id.emptyView)
        emptyView.setContentView(layoutInflater.inflate(contentResId, emptyView, false))
    } else {
        val frameLayout = rootView.findViewById<FrameLayout>(R.id.frameLayout)
        layoutInflater.inflate(contentResId, frameLayout, true)
    }
    return rootView
}
