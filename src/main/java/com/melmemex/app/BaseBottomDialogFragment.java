/*
 * Bottom-sheet dialog fragment that inflates the layout given by `getLayoutId` and otherwise falls
 * back to the default sheet view.
 */
package com.melmemex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * 底部弹出的对话框
 */
public class BaseBottomDialogFragment extends BottomSheetDialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only a positive id is inflated. The view is not attached to the container here because
        // the fragment manager adds the returned view itself.
        return getLayoutId() > 0 ? inflater.inflate(getLayoutId(), container, false) : super.onCreateView(inflater, container, savedInstanceState);
    }

    // 设置弹窗布局
    protected int getLayoutId() {
        // Subclasses override this with a layout resource. The default -1 selects the superclass
        // view.
        return -1;
    }
}
