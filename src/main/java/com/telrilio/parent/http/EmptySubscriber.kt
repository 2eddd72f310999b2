/*
 * An Observer whose callbacks all do nothing, so subclasses override only those they need.
 */
package com.telrilio.parent.http

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

open class EmptySubscriber<T> : Observer<T> {
    override fun onComplete() {}

    override fun onSubscribe(d: Disposable) {}

    override fun onNext(t: T) {}

    override fun onError(e: Throwable) {}
}
