/*
 * Callback for a click on a child view inside an adapter, receiving parent, view, position and an
 * int id.
 */
package com.melmemex;

import android.view.View;
import android.view.ViewGroup;

/**
 * ========================================
 * 名称: adapter的子view点击接口
 * ========================================
 */

public interface OnChildClickListener {

    boolean onChildClick(ViewGroup parent, View view, int position, int id);

}
