/*
 * Marks the subscriber's card as loading when it is created and as an error on failure, refreshing
 * the adapter each time. Success leaves the card unchanged for subclasses to handle.
 */
package com.telrilio.parent.module.common

abstract class BaseCardLoadingSubscriber<T>(cardType: Int, cardAdapter: CardAdapter) :
    BaseCardSubscriber<T>(cardType, cardAdapter) {

    init {
        // loading
        item?.viewType = 2147483640
        cardAdapter.notifyDataChanged()
    }

    override fun onSuccess(t: T?) {

    }

    override fun onFail(throwable: Throwable?) {
        super.onFail(throwable)
        // error
        item?.viewType = 2147483639
        cardAdapter.notifyDataSetChanged()
    }

}
