package com.telrilio.parent.module.common

import android.view.ViewGroup

import com.telrilio.parent.R

/**
 * Parent class (家长课堂) card: a fixed banner under the card title; a tap anywhere on the card,
 * the more button included, opens the parent class list.
 */
class ParentClassViewHolder(parent: ViewGroup) : BaseLoadingCardViewHolder(R.layout.item_card_parent_class, parent, false) {

    /**
     * The card has no separate more action. Per the card rule above, any tap on it opens the
     * parent class list.
     */
    override fun canClickMore(): Boolean {
        return false
    }
}
