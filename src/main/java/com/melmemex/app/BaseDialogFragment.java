/*
 * Dialog fragment base that keeps the host activity from onAttach, applies STYLE_NO_TITLE with
 * dialog_common, and inflates getLayoutId when it is positive. On every resume it sizes the window
 * to getWidthPercent of the display width and getDialogHeight, so subclasses change the size by
 * overriding those hooks.
 */
package com.melmemex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.melmemex.library.R;
import com.melmemex.utils.DisplayUtil;

public class BaseDialogFragment extends AppCompatDialogFragment {

    /**
     * Set in onAttach; the cast requires the host to be an Activity.
     */
    protected Activity context;
    /**
     * Stays null when the host is not a BaseActivity.
     */
    private BaseActivity baseActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = (Activity) context;
        if (context instanceof BaseActivity) {
            this.baseActivity = (BaseActivity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_common);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A subclass returning a positive layout id gets it inflated; the default -1 falls back to
        // the superclass view.
        return getLayoutId() > 0 ? inflater.inflate(getLayoutId(), container, false) : super.onCreateView(inflater, container, savedInstanceState);
    }

    @NonNull
    @Override
    public Activity getContext() {
        // Returns the activity stored in onAttach, so it is null before attach.
        return context;
    }

    @Override
    public void onResume() {
        super.onResume();

        // 设置宽度
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                // Width is display width times the percent, truncated, e.g. 1080 px times 0.8
                // gives 864.
                attributes.width = (int) (DisplayUtil.getDisplayInfo(context).getWidth() * getWidthPercent());
                // Defaults to WRAP_CONTENT, so height follows the content.
                attributes.height = getDialogHeight();
                window.setAttributes(attributes);
            }
        }
    }

    // 设置弹窗布局
    protected int getLayoutId() {
        return -1;
    }

    protected double getWidthPercent() {
        return 0.8;
    }

    protected int getDialogHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Exceptions from showing are printed and not rethrown, so the caller gets no signal
            // when the dialog fails to appear.
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 点击弹窗中"关闭"事件
    public interface OnClickCloseListener {
        void onClickClose(String text);
    }

    // 点击弹窗中"确定"事件
    public interface OnClickConfirmListener {
        void onClickConfirm(String text);
    }

}
