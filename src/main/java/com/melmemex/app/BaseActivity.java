/*
 * Base activity whose onCreate records the class name as TAG, pushes itself onto
 * ActivityStackManager, may lock portrait and sets the status bar, while onDestroy undoes this in
 * reverse: it dismisses the tracked dialog, unregisters from EventBus and pops the stack. The
 * content helpers wrap a layout under an inflated toolbar. The getProgressDialog overloads keep at
 * most one tracked dialog. Permission results are forwarded to EasyPermissions, which reports back
 * through the empty granted and denied hooks.
 */
package com.melmemex.app;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;

import com.melmemex.library.R;
import com.melmemex.statusbar.StatusBarCompat;
import com.melmemex.utils.AppUtils;
import com.melmemex.widget.ProgressDialog;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 基类Activity
 */
public class BaseActivity extends RxAppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Set in onCreate to the runtime subclass's simple name, so it is null before onCreate runs.
     */
    protected String TAG;

    /**
     * The one dialog built by getProgressDialog, cleared again by dismissProgressDialog.
     */
    private ProgressDialog progressDialog;

    private Toolbar toolbar;

    /**
     * Null until setContentViewWithToolbar runs, which is why both setCenterTitle overloads check
     * it.
     */
    private TextView tv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TAG = getClass().getSimpleName();
        // Paired with popActivity in onDestroy, so every created instance is on the stack until
        // destroyed.
        ActivityStackManager.getInstance().pushActivity(this);

        // 非调试模式下，锁定为竖屏
        if (!AppUtils.isDebug(getApplicationContext()) && !isFullScreenTheme()) {
            // Portrait is forced only when AppUtils.isDebug reports false and isFullScreenTheme
            // returns false.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        //初始化设置状态栏
        initStateBar();
    }

    //是否是全屏主题
    protected boolean isFullScreenTheme() {
        // Subclasses return true to keep their orientation unlocked.
        return false;
    }

    /**
     * 设置状态栏
     */
    protected void initStateBar() {
        // Override to change the status bar setup, which runs at the end of onCreate.
        StatusBarCompat.setStatusBarDarkMode(this, true);
    }

    /**
     * Builds a vertical LinearLayout holding the toolbar on top and the given layout below it,
     * then makes it the content view, refreshing toolbar and tv_title on each call.
     */
    public void setContentViewWithToolbar(int layoutResID) {

        // 根布局容器
        LinearLayout llRoot = new LinearLayout(this);
        llRoot.setOrientation(LinearLayout.VERTICAL);
        llRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 顶部
        View view = LayoutInflater.from(this).inflate(R.layout.include_toolbar, null);
        toolbar = view.findViewById(R.id.toolbar);
        setNavigationBack(toolbar);
        tv_title = view.findViewById(R.id.tv_title);
        llRoot.addView(view);

        // 内容区域
        View content = LayoutInflater.from(this).inflate(layoutResID, llRoot, false);
        // A height of 0 with weight 1 makes the content take all height left after the toolbar;
        // the params from inflation are replaced here.
        content.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        llRoot.addView(content);

        setContentView(llRoot);
    }

    public void setContentViewWithCenterToolbar(int layoutResID) {
        setContentViewWithToolbar(layoutResID);
        // Only this variant makes the centered title visible; the plain variant leaves it as the
        // layout defines.
        tv_title.setVisibility(View.VISIBLE);
    }

    public void setContentViewWithToolbarWithButterKnife(int layoutResID) {
        setContentViewWithToolbar(layoutResID);
    }

    public void setNavigationBack(Toolbar toolbar) {
        // Uses R.drawable.ic_back as the default navigation icon.
        setNavigationBack(toolbar, R.drawable.ic_back);
    }

    public void setNavigationBack(Toolbar toolbar, int resId) {
        toolbar.setNavigationIcon(resId);
        // Routing to onBackPressed means any subclass override of back handling also applies to
        // the toolbar arrow.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    public void setCenterTitle(@StringRes int resId) {
        if (tv_title != null)
            tv_title.setText(resId);
    }

    public void setCenterTitle(CharSequence title) {
        if (tv_title != null)
            tv_title.setText(title);
    }

    public final ProgressDialog getProgressDialog() {
        return getProgressDialog(true);
    }

    public final ProgressDialog getProgressDialog(boolean cancelable) {
        return getProgressDialog(null, cancelable);
    }

    public final ProgressDialog getProgressDialog(String content) {
        return getProgressDialog(content, true);
    }

    /**
     * The previous dialog is dismissed first so only one is tracked; shorter overloads pass null
     * content and cancelable true.
     */
    public final ProgressDialog getProgressDialog(String content, boolean cancelable) {
        dismissProgressDialog();
        progressDialog = createProgressDialog(content, cancelable).build();
        return progressDialog;
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Nulling the field makes repeated calls, such as the one from onDestroy, do nothing.
            progressDialog = null;
        }
    }

    /**
     * Every getProgressDialog overload builds through this, so overriding it customizes all of
     * them.
     */
    public ProgressDialog.Builder createProgressDialog(String content, boolean cancelable) {
        return new ProgressDialog.Builder(this).message(content).cancelable(cancelable);
    }

    /**
     * 获取Toolbar
     */
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    protected void onDestroy() {
        // 关闭弹窗
        dismissProgressDialog();

        //判断是否注册事件，保证安全
        if (EventBus.getDefault().isRegistered(this)) {
            // Checking first lets subclasses that never registered with EventBus pass through
            // onDestroy unchanged.
            EventBus.getDefault().unregister(this);
        }

        // 堆栈管理类去除当前页面的实例对象
        ActivityStackManager.getInstance().popActivity(this);
        // The activity is popped from the stack before the framework's own teardown runs.
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing this as receiver makes EasyPermissions call back onPermissionsGranted or
        // onPermissionsDenied below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Empty hooks; subclasses override them to react to permission results.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

    }
}
