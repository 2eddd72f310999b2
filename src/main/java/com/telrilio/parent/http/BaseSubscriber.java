package com.telrilio.parent.http;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melmemex.http.APiException;
import com.melmemex.http.HttpResult;
import com.melmemex.utils.ToastUtil;
import com.melmemex.widget.ProgressDialog;
import com.telrilio.parent.common.MyApp;
import com.telrilio.parent.common.UserManager;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Unwraps the server's HttpResult envelope: a successful result goes to onSuccess, a business
 * error or a transport error to onFail, and onLoadFinish runs once the call is over either way.
 * An expired token also signs the user out, once. The optional dialog is shown while the call runs.
 * The envelope is taken as HttpResult<? extends T> so that Kotlin callers may name T nullable
 * (BaseSubscriber<X?>) for a call typed HttpResult<X>.
 */
public abstract class BaseSubscriber<T> implements Observer<HttpResult<? extends T>> {

    private final ProgressDialog progressDialog;

    public BaseSubscriber() {
        this(null);
    }

    public BaseSubscriber(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    @Override
    public void onSubscribe(Disposable d) {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void onNext(HttpResult<? extends T> result) {
        if (result.isSuccess()) {
            onSuccess(result.getResult());
        } else if (result.getCode() == HttpResult.CODE_TOKEN_INVALID) {
            // Only the first expired answer signs out and says so; the calls still in flight find the
            // user signed out already and fail without a message.
            if (UserManager.INSTANCE.isLogin(MyApp.getInstance())) UserManager.INSTANCE.onTokenInvalid();
            onFail(new APiException(result.getCode(), null));
        } else {
            onFail(new APiException(result.getCode(), result.getMessage()));
        }
    }

    @Override
    public void onError(Throwable e) {
        onFail(e);
        finish();
    }

    @Override
    public void onComplete() {
        finish();
    }

    public abstract void onSuccess(T t);

    /**
     * Shows the failure's message; callers may run on a background scheduler, so the toast is
     * posted to the main thread.
     */
    public void onFail(Throwable e) {
        final String message = e == null ? null : e.getMessage();
        if (!TextUtils.isEmpty(message)) {
            new Handler(Looper.getMainLooper()).post(() -> ToastUtil.toast(MyApp.getInstance(), message));
        }
    }

    /**
     * Runs after onSuccess or onFail, once per call.
     */
    public void onLoadFinish() {
    }

    private void finish() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        onLoadFinish();
    }
}
