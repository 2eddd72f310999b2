/*
 * Runs paged loading for a list whose adapter must be a BaseRecyclerAdapter and whose layout
 * manager must be a LinearLayoutManager. Callers start with getFirstPage, which resets the shared
 * page counter to 1 and asks the LoadMoreListener for that page. The scroll listener added by
 * setCanLoadMore raises the counter and requests the next page when the last row comes fully into
 * view while scrolling down. Each result is reported back through handleSuccess or handleError,
 * which read the same counter to choose between filling the first page and appending, and
 * handleError rolls the counter back when a later page fails.
 */
package com.melmemex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmemex.EmptyIcon;
import com.melmemex.LoadMoreListener;
import com.melmemex.OnItemClickListener;
import com.melmemex.OnRetryListener;

import java.util.List;

/**
 * 分页加载recyclerView
 */

public class LoadMoreRecycler extends RecyclerView implements OnRetryListener {

    /**
     * Page most recently requested; handleSuccess and handleError branch on it, so it must still
     * hold the requested page when the result arrives.
     */
    private int page = 1;
    private OnScrollListener onScrollListener;
    private LoadMoreListener loadMoreListener;


    public LoadMoreRecycler(Context context) {
        this(context, null);
    }

    public LoadMoreRecycler(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadMoreRecycler(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 设置是否可以加载更多
     */
    public void setCanLoadMore(boolean canLoadMore) {
        // Each true call replaces the scroll listener of an earlier one, so a false call removes
        // the only one attached.
        if (canLoadMore) {
            removeOnScrollListener(onScrollListener);
            onScrollListener = new OnScrollListener(canLoadMore);
            addOnScrollListener(onScrollListener);
            return;
        }

        if (onScrollListener != null){
            removeOnScrollListener(onScrollListener);
            onScrollListener = null;
        }
    }

    /**
     *  监听子项点击
     */
    public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        BaseRecyclerAdapter adapter = getBaseRecyclerAdapter();
        // Without an attached BaseRecyclerAdapter the call is dropped, so set the adapter first.
        if (adapter == null){
            return;
        }

        // The wrapper always reports this recycler as the parent, whatever parent the adapter
        // passes.
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(ViewGroup parent, View view, int position) {
                if (onItemClickListener != null){
                    onItemClickListener.onItemClick(LoadMoreRecycler.this, view, position);
                }
            }
        });
    }


    private BaseRecyclerAdapter getBaseRecyclerAdapter(){
        Adapter adapter = this.getAdapter();
        if (adapter != null && adapter instanceof BaseRecyclerAdapter){
            return (BaseRecyclerAdapter) adapter;
        }

        return null;
    }

    /**
     *  设置加载更多监听
     */
    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     *  获取第一页的数据
     */
    public void getFirstPage(boolean showLoading){
        // The counter is reset even when showLoading is false, so the next successful result
        // replaces the list instead of appending to it.
        page = 1;
        // Clearing and showing the loading view happen only when an adapter is attached and
        // showLoading is true.
        if(showLoading && getBaseRecyclerAdapter()!=null){
            getBaseRecyclerAdapter().getData().clear();
            getBaseRecyclerAdapter().showContentLoading();
        }
        if(loadMoreListener!=null){
            loadMoreListener.onLoadMore(page);
        }
    }

    public void getFirstPage(){
        getFirstPage(true);
    }

    /**
     *  处理數據加載成功
     */
    public void handleSuccess(List dataList, EmptyIcon emptyIcon){
        BaseRecyclerAdapter adapter= getBaseRecyclerAdapter();
        if(adapter==null) return;
        // First page: the list is replaced, then either the empty view is shown with the given
        // icon, which may be null, or the list jumps back to the top.
        if (page == 1) {
            adapter.setData(dataList);
            adapter.notifyDataChanged();
            if (dataList == null || dataList.isEmpty()) {
                getBaseRecyclerAdapter().showContentEmpty(emptyIcon);
            } else {
                scrollToPosition(0);
            }
        } else if (dataList != null && !dataList.isEmpty()) {
            adapter.addData(dataList);
            adapter.loadMoreComplete();
            adapter.notifyDataChanged();
        } else {
            // A later page that comes back null or empty ends paging with the no-more state, and
            // page is left unchanged.
            adapter.NoMoreLoad();
        }
    }

    public void handleSuccess(List dataList){
        handleSuccess(dataList, null);
    }

    /**
     *  处理数据加载失败
     */
    public void handleError() {
        BaseRecyclerAdapter adapter= getBaseRecyclerAdapter();
        if(adapter==null) return;
        // A failed first page switches the whole content area to the error view, and the counter
        // stays at 1.
        if (page == 1) {
            if (getBaseRecyclerAdapter() != null) {
                getBaseRecyclerAdapter().showContentError();
            }
            return;
        }
        adapter.loadMoreError();
        // Stepping back makes the next retry ask for the same page again: a failure on page 3
        // leaves page at 2, and the retry's increment requests 3 once more.
        page--;
    }


    private class OnScrollListener extends RecyclerView.OnScrollListener {
        private boolean canLoadMore;

        public OnScrollListener(boolean canLoadMore) {
            this.canLoadMore = canLoadMore;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            Adapter adapter = recyclerView.getAdapter();
            // Throws on the first scroll event if no adapter is set or it is not a
            // BaseRecyclerAdapter.
            if (adapter == null || !(adapter instanceof BaseRecyclerAdapter)) {
                throw new IllegalStateException("adapter不能为空,且必须为BaseRecyclerAdapter");
            }
            BaseRecyclerAdapter baseRecyclerAdapter = (BaseRecyclerAdapter) adapter;
            // The retry listener is replaced on every scroll event; it raises the counter before
            // loading, which pairs with the decrement in handleError.
            baseRecyclerAdapter.setOnRetryListener(new OnRetryListener() {
                @Override
                public void onRetry() {
                    if (loadMoreListener != null) {
                        page++;
                        loadMoreListener.onLoadMore(page);
                    }
                }
            });

            // 只在向下滚动且适配器处于该视图类型时加载下一页
            if (baseRecyclerAdapter.getViewType() != 2147483641 ||dy <= 0)return;

            // The cast fails unless the layout manager is a LinearLayoutManager.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            // 最后一个完全可见的位置
            int lastPosition = layoutManager.findLastCompletelyVisibleItemPosition();

            // Loads once the last fully visible row is the final item: with 20 items, last
            // position 19 gives 20 >= 20, and page goes from 1 to 2.
            if (canLoadMore && (lastPosition + 1) >= layoutManager.getItemCount() && loadMoreListener != null) {
                baseRecyclerAdapter.showLoading();
                page++;
                loadMoreListener.onLoadMore(page);
            }
        }
    }

    @Override
    public void onRetry() {
        // Retries sent to this view as an OnRetryListener restart from page 1, clearing the data
        // and showing the loading view.
        getFirstPage();
    }
}
