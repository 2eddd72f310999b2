/*
 * Callback for a click on a child view of an adapter item, given parent, view and position,
 * returning a boolean.
 */
package com.melmemex;

import android.view.View;
import android.view.ViewGroup;

/**
 * ========================================
 * 名称: adapter的item子view点击接口
 * ========================================
 */

public interface OnItemChildClickListener {


    boolean onItemChildClick(ViewGroup parent, View view, int position);

}
