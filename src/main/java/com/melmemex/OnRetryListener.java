/*
 * Callback invoked when the network-error view is clicked to retry.
 */
package com.melmemex;

/**
 * ========================================
 * 名称: 点击加载网络出错界面控件监听器
 * ========================================
 */

public interface OnRetryListener {

    void onRetry();

}
