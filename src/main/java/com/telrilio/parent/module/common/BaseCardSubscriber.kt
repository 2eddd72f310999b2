/*
 * Binds a network subscriber to the first card in a CardAdapter whose type matches cardType. item
 * is null when no such card exists.
 */
package com.telrilio.parent.module.common

import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.module.common.bean.CardEntity

abstract class BaseCardSubscriber<T>(
    cardType: Int,
    val cardAdapter: CardAdapter
) :
    BaseSubscriber<T>() {

    val dataList: MutableList<CardEntity> = cardAdapter.data

    var item: CardEntity? = dataList.firstOrNull { it.type == cardType }

    override fun onSuccess(t: T?) {

    }
}
