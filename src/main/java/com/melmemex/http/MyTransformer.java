package com.melmemex.http;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;

public class MyTransformer<T> implements ObservableTransformer<HttpResult<T>, T> {
    @Override
    public ObservableSource<T> apply(Observable<HttpResult<T>> upstream) {

        // Failed results turn into an APiException error, and success results are re-emitted so
        // the result selector below can unwrap them.
        return upstream.flatMap(new Function<HttpResult<T>, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(HttpResult<T> tHttpResult) throws Exception {
                if(tHttpResult.isSuccess()){
                    return Observable.just(tHttpResult);
                }else {
                    return Observable.error(new APiException(tHttpResult.getCode(), tHttpResult.getMessage()));
                }
            }
        }, new BiFunction<HttpResult<T>, Object, T>() {
            @Override
            public T apply(HttpResult<T> tHttpResult, Object o) throws  Exception{
                // Only the original HttpResult is used; the inner emission is ignored, and a null
                // result would be rejected by RxJava.
                return tHttpResult.getResult();
            }
        });
    }
}
