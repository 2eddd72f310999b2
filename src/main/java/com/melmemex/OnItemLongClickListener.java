/*
 * Callback for a long press on an adapter item, given parent, view and position; returns a
 * boolean.
 */
package com.melmemex;

import android.view.View;
import android.view.ViewGroup;

/**
 * ========================================
 * 名称: adapter的item长按接口
 * ========================================
 */

public interface OnItemLongClickListener {

    boolean onItemLongClick(ViewGroup parent, View view, int position);

}
