/*
 * Callback invoked when the empty-data view is clicked.
 */
package com.melmemex;

/**
 * ========================================
 * 名称: 点击空数据界面监听器
 * ========================================
 */

public interface OnClickEmptyListener {

    void onClickEmpty();

}
