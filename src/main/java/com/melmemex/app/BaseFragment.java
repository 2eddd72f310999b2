/*
 * Base fragment that stores its host activity, inflates the layout from `getLayoutId`, and calls
 * `initLogic` once the view exists. It borrows progress dialogs from the host BaseActivity and
 * dismisses the last one it fetched when it is destroyed. It also unregisters itself from the
 * default EventBus when its view goes away.
 */
package com.melmemex.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melmemex.widget.ProgressDialog;
import com.trello.rxlifecycle2.components.support.RxFragment;

import org.greenrobot.eventbus.EventBus;

/**
 * 基类Fragment
 */
public class BaseFragment extends RxFragment {

    /**
     * Evaluated per instance, so each subclass gets its own class name as a log tag.
     */
    protected String TAG = getClass().getSimpleName();

    protected Activity context;

    private ProgressDialog progressDialog;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast requires the host to be an Activity.
        this.context = (Activity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A layout id of 0 or less falls back to the superclass, which may return no view.
        return getLayoutId() > 0 ? inflater.inflate(getLayoutId(), container, false) : super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the superclass call, so subclasses can look up views inside `initLogic`.
        initLogic();
    }

    // 设置布局
    protected int getLayoutId() {
        return -1;
    }

    /**
     * 初始化逻辑，在view创建之后调用
     */
    protected void initLogic() {
    }

    @NonNull
    @Override
    public Activity getContext() {
        // Returns the activity stored in `onAttach`, so it is null before attach.
        return context;
    }

    // The host BaseActivity builds the dialog; the fragment keeps it to close it in onDestroy.
    public final ProgressDialog getProgressDialog(boolean cancelable) {
        // The host must be a BaseActivity. Each call replaces the stored reference, so only the
        // latest dialog is dismissed in `onDestroy`.
        return progressDialog = ((BaseActivity) getContext()).getProgressDialog(cancelable);
    }

    public final ProgressDialog getProgressDialog(String content) {
        return progressDialog = ((BaseActivity) getContext()).getProgressDialog(content);
    }

    @Override
    public void onDestroyView() {
        //判断是否注册事件，保证安全
        if (EventBus.getDefault().isRegistered(this)) {
            // Subclasses may or may not register, so only a registered fragment is unregistered.
            EventBus.getDefault().unregister(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // 关闭弹窗
        if (progressDialog != null) {
            // Dismisses only the last dialog obtained through `getProgressDialog`, if there was
            // one.
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
