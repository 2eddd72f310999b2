/*
 * Ends an RxJava subscription if one is present and still active.
 */
package com.melmemex.http;

import io.reactivex.disposables.Disposable;

public class RxjavaUtils {


    /**
     * 取消请求的订阅
     * @param disposable disposable
     */
    public static void disposableRequest(Disposable disposable) {
        // A null or already disposed value is ignored, so callers can call this repeatedly.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

}
