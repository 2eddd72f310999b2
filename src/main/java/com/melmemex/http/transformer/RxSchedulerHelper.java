/*
 * Provides a reusable transformer that moves a stream's subscription work onto the io scheduler
 * and its results onto the Android main thread.
 */
package com.melmemex.http.transformer;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RxSchedulerHelper {

    /**
     * 在io线程执行请求，在主线程接收结果
     */
    public static <T> ObservableTransformer<T, T> io_main() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                // `subscribeOn` places the upstream subscription work on io threads. `observeOn`
                // delivers every downstream emission on the main thread.
                return upstream.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }
}
