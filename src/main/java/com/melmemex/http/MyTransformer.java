/*
 * Turns a stream of wrapped HTTP results into a stream of their payloads, and turns any
 * unsuccessful result into an error carrying its code and message.
 */
package com.melmemex.http;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;

public class MyTransformer<T> implements ObservableTransformer<HttpResult<T>, T> {
    @Override
    public ObservableSource<T> apply(Observable<HttpResult<T>> upstream) {

        // A successful result is re-emitted unchanged, so the BiFunction below receives the same
        // object twice and reads the payload from it.
        return upstream.flatMap(new Function<HttpResult<T>, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(HttpResult<T> httpResult) throws Exception {
                if(httpResult.isSuccess()){
                    return Observable.just(httpResult);
                }else {
                    // Returning an error here ends the downstream with APiException, which
                    // subscribers receive in onError instead of a value.
                    return Observable.error(new APiException(httpResult.getCode(), httpResult.getMessage()));
                }
            }
        }, new BiFunction<HttpResult<T>, Object, T>() {
            @Override
            public T apply(HttpResult<T> httpResult, Object o) throws  Exception{
                // RxJava 2 rejects null values, so getResult must not return null for a successful
                // result or the stream fails with a NullPointerException.
                return httpResult.getResult();
            }
        });
    }
}
