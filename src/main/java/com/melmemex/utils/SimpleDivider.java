/*
 * RecyclerView decoration that spaces items in a vertical list. Every item except the last gets
 * space below it. The first and last items get edge space only when asked.
 */
package com.melmemex.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 竖向列表的条目间距：每两个条目之间留 space，首尾是否留白由参数决定
 */
public class SimpleDivider extends RecyclerView.ItemDecoration {

    private final int space;
    private final boolean showFirst;
    private final boolean showLast;

    /**
     * @param space     间距(px)
     * @param showFirst 第一个条目上方是否留出间距
     * @param showLast  最后一个条目下方是否留出间距
     */
    public SimpleDivider(int space, boolean showFirst, boolean showLast) {
        this.space = space;
        this.showFirst = showFirst;
        this.showLast = showLast;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Returns `NO_POSITION` for views with no adapter position, such as items being removed.
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            // Such views keep whatever offsets were already set.
            return;
        }
        int last = state.getItemCount() - 1;
        // Only the first item can get top space, and only when `showFirst` is set.
        outRect.top = position == 0 && showFirst ? space : 0;
        // With 3 items, last is 2. Positions 0 and 1 always get bottom space, and position 2 gets
        // it only if `showLast` is set.
        outRect.bottom = position < last || showLast ? space : 0;
    }
}
