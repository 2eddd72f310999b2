/*
 * Used as a retryWhen handler: each upstream error becomes a delay timer that triggers a
 * resubscribe, or, once the budget is spent, the final error.
 */
package com.telrilio.parent.module.media

import android.util.Log

import io.reactivex.Observable
import io.reactivex.functions.Function

import java.util.concurrent.TimeUnit

class RetryWithDelay(private val maxRetries: Int, private val retryDelayMillis: Int) : Function<Observable<out Throwable>, Observable<*>> {
    private var retryCount = 0
    override fun apply(attempts: Observable<out Throwable>): Observable<*> {
        return attempts.flatMap { throwable: Throwable ->
            retryCount++
            if (retryCount <= maxRetries) {
                Log.d("wqf", "get error, it will try after "
                        + retryDelayMillis
                        + " millisecond, retry count "
                        + retryCount)
                Observable.timer(retryDelayMillis.toLong(), TimeUnit.MILLISECONDS)
            } else {
                Observable.error<Any>(throwable)
            }
        }
    }

}
