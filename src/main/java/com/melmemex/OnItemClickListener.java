/*
 * Callback for a click on an adapter item, given the parent, the clicked view and its position.
 */
package com.melmemex;

import android.view.View;
import android.view.ViewGroup;

/**
 * ========================================
 * 名称: adapter的item点击接口
 * ========================================
 */

public interface OnItemClickListener {

    void onItemClick(ViewGroup parent, View view, int position);

}
