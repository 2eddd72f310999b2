/*
 * Stacks a content view with loading, error and empty overlays in one frame and switches which one
 * is visible. Content comes from the first XML child in onFinishInflate or from setContentView,
 * and either path adds the overlays above it. showLoading stamps a time; showError, showContent
 * and showNoData compare against that time. If less than DELAY_TIME has passed, they apply their
 * change DELAY_TIME later, so the loading view stays up for a while. The text, button and icon in
 * showNoData are set at once even when the panel switch is delayed.
 */
package com.melmemex.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.melmemex.OnClickEmptyListener;
import com.melmemex.OnRetryListener;
import com.melmemex.library.R;

public class EmptyView extends FrameLayout {
    private Context context;
    private View layout_content;
    private View layout_loading;
    private View layout_empty;
    private TextView text_empty;
    private ImageView empty_icon;
    private TextView btn_action;
    private View layout_error;
    /**
     * Cleared by interShowContent, which setContentView and onFinishInflate both call, so it is
     * already false once content is attached.
     */
    private boolean isFirst = true;
    private OnRetryListener onRetryListener;
    /**
     * Static, so changing it affects every instance.
     */
    public static long DELAY_TIME = 500;
    private OnClickEmptyListener onClickEmptyListener;
    /**
     * Also stamped at construction, so results requested within DELAY_TIME of construction are
     * delayed too.
     */
    private long lastLoadingTime = System.currentTimeMillis();

    public EmptyView(@NonNull Context context) {
        this(context, null);
    }

    public EmptyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Inflated without attaching; the overlays join the frame only when content is set.
        layout_loading = LayoutInflater.from(context).inflate(R.layout.layout_simple_loading, this, false);
        layout_empty = LayoutInflater.from(context).inflate(R.layout.layout_simple_empty, this, false);
        text_empty = layout_empty.findViewById(R.id.empty_text);
        empty_icon = layout_empty.findViewById(R.id.empty_icon);
        btn_action = layout_empty.findViewById(R.id.btn_action);
        btn_action.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickEmptyListener != null) {
                    onClickEmptyListener.onClickEmpty();
                }
            }
        });
        layout_error = LayoutInflater.from(context).inflate(R.layout.layout_simple_error, this, false);
        layout_error.findViewById(R.id.retry).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRetryListener != null) {
                    // Switches to loading before the callback, which restarts the delay window for
                    // the next result.
                    showLoading();
                    onRetryListener.onRetry();
                }
            }
        });
        lastLoadingTime = System.currentTimeMillis();
    }

    //显示加载中，返回是否为首次加载
    public boolean showLoading() {
        lastLoadingTime = System.currentTimeMillis();
        layout_loading.setVisibility(View.VISIBLE);
        if (layout_content != null) {
            // Content goes invisible rather than gone, so it keeps its size under the overlay.
            layout_content.setVisibility(View.INVISIBLE);
        }
        layout_empty.setVisibility(View.GONE);
        layout_error.setVisibility(View.GONE);
        return isFirst;
    }

    private boolean needDelay() {

        // Example: loading at 1000 ms and an error at 1300 ms give 300 < 500, so the error appears
        // at 1800 ms. The wait is a full DELAY_TIME, not the remainder.
        return System.currentTimeMillis() - lastLoadingTime < DELAY_TIME;
    }

    public ImageView getEmptyIcon() {
        return empty_icon;
    }

    public void setEmptyText(String hint) {
        text_empty.setText(hint);
    }

    public void showError() {
        if (needDelay()) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    interShowError();
                }
            }, DELAY_TIME);
        } else {
            interShowError();
        }
    }

    private void interShowError() {
        layout_loading.setVisibility(View.INVISIBLE);
        if (layout_content != null) {
            layout_content.setVisibility(View.INVISIBLE);
        }
        layout_empty.setVisibility(View.GONE);
        layout_error.setVisibility(View.VISIBLE);
    }

    //显示内容
    public void showContent() {
        if (needDelay()) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    interShowContent();
                }
            }, DELAY_TIME);
        } else {
            interShowContent();
        }
    }

    private void interShowContent() {
        isFirst = false;
        layout_loading.setVisibility(View.INVISIBLE);
        if (layout_content != null) {
            layout_content.setVisibility(View.VISIBLE);
        }
        layout_empty.setVisibility(View.GONE);
        layout_error.setVisibility(View.GONE);
    }

    public void setContentView(View contentView) {
        // Index 0 puts the content at the bottom, and the overlays added afterwards draw above it,
        // with empty on top. This expects the overlays not yet attached, which they are once
        // onFinishInflate has found a child.
        addView(contentView, 0);
        this.layout_content = contentView;
        addView(layout_loading);
        addView(layout_error);
        addView(layout_empty);
        interShowContent();
    }

    public void showNoData(String text, String action, int icon) {
        showNoData();
        text_empty.setText(text);
        // An empty action hides the button, and an icon of 0 hides the image.
        if (TextUtils.isEmpty(action)) {
            btn_action.setVisibility(View.GONE);
        } else {
            btn_action.setText(action);
            btn_action.setVisibility(View.VISIBLE);
        }
        if (icon == 0) {
            empty_icon.setVisibility(View.GONE);
        } else {
            empty_icon.setVisibility(View.VISIBLE);
            // icon must be a drawable resource id.
            empty_icon.setImageDrawable(AppCompatResources.getDrawable(context, icon));
        }
    }

    public void showNoData(String text, int icon) {
        // Both shorter overloads pass an empty action, so the button is hidden; the one-argument
        // form also hides the icon.
        showNoData(text, "", icon);
    }

    public void showNoData(String text) {
        showNoData(text, "",0);
    }

    public void showNoData() {
        if (needDelay()) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    interShowNoData();
                }
            }, DELAY_TIME);
        } else {
            interShowNoData();
        }
    }

    private void interShowNoData() {
        layout_empty.setVisibility(View.VISIBLE);
        layout_loading.setVisibility(View.INVISIBLE);
        if (layout_content != null) {
            layout_content.setVisibility(View.INVISIBLE);
        }
        layout_error.setVisibility(View.GONE);
    }

    public void setOnRetryListener(OnRetryListener onRetryListener) {
        this.onRetryListener = onRetryListener;
    }

    public void setOnClickEmptyListener(OnClickEmptyListener onClickEmptyListener) {
        this.onClickEmptyListener = onClickEmptyListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first XML child becomes content. With no children, the overlays are not added
        // until setContentView.
        layout_content = getChildAt(0);
        if (layout_content != null) {
            addView(layout_loading);
            addView(layout_error);
            addView(layout_empty);
            interShowContent();

        }
    }
}
