package com.telrilio.parent.http

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * Observer that only cares about items: subscription, errors and completion are ignored unless
 * overridden.
 */
interface NextObserver<T> : Observer<T> {
    override fun onSubscribe(d: Disposable) {}

    override fun onError(e: Throwable) {}

    override fun onComplete() {}
}
