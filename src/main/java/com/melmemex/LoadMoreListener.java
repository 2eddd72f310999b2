package com.melmemex;

/**
 * 上拉加载更多监听事件
 */

public interface LoadMoreListener {

    /**
     * 加载更多
     */
    void onLoadMore(int page);

}
