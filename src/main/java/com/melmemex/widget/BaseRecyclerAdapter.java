/*
 * Adapts a list to a RecyclerView with an optional header row at index 0 and one trailing row
 * whose kind is held in viewType. That row is a custom footer or a load-more state, or, when the
 * list is empty, a full-list loading, error or empty state. getItemCount and getItemViewType both
 * place rows from the header count and the data count, and onCreateViewHolder turns each state
 * code into a layout. Everything else comes from subclasses through onViewHolderCreate and
 * getViewType(int). Most data mutators do not notify, so callers pair them with notifyDataChanged
 * or another notify call.
 */
package com.melmemex.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmemex.EmptyIcon;
import com.melmemex.IListAdapter;
import com.melmemex.OnItemChildClickListener;
import com.melmemex.OnItemClickListener;
import com.melmemex.OnItemLongClickListener;
import com.melmemex.OnRetryListener;
import com.melmemex.library.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<T, VH extends BaseViewHolder> extends RecyclerView.Adapter<BaseViewHolder> implements IListAdapter<T> {
    /**
     * The header code sits just above the state codes. Item types from getViewType(int) must stay
     * outside these values, or the switch in onCreateViewHolder will treat those items as header
     * or state rows.
     */
    private static final int TYPE_HEADER = Integer.MAX_VALUE - 1;
    private static final int TYPE_FOOT = Integer.MAX_VALUE - 2;
    private List<T> list = new ArrayList<>();
    private View footView;
    private View headView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private OnItemChildClickListener onItemChildClickListener;
    private EmptyIcon emptyIcon;
    private OnRetryListener onRetryListener;
    private Context context;
    // 2147483638 空数据, 2147483639 内容加载错误, 2147483640 内容加载中, 2147483641 自定义底部,
    // 2147483642 没有更多, 2147483643 加载更多错误, 2147483644 加载更多中
    private int viewType = 2147483641;

    public BaseRecyclerAdapter() {

    }

    public BaseRecyclerAdapter(Context context) {
        this.context = context;
    }

    public BaseRecyclerAdapter(List<T> list) {
        if (list != null) {
            // The caller's list is adopted, not copied, so later setData or clear calls also empty
            // that list.
            this.list = list;
        }
    }

    public Context getContext() {
        return context;
    }

    public void setHeadView(View view) {
        this.headView = view;
    }

    public int getViewType() {
        return viewType;
    }

    public void setFootView(View foot) {
        // Switches back to the custom-footer state without notifying.
        this.viewType = 2147483641;
        this.footView = foot;
    }


    public void setOnRetryListener(OnRetryListener onRetryListener) {
        this.onRetryListener = onRetryListener;
    }

    public int getHeadersCount() {
        return headView == null ? 0 : 1;
    }

    private int getFootsCount() {
        // Examples: any load-more state adds one row even with no footView, the custom state adds
        // one only when footView is set, and every other state adds none.
        switch (viewType) {
            case 2147483643:
            case 2147483642:
            case 2147483644:
                return 1;
            case 2147483638:
                return 0;
            case 2147483641:
                return footView == null ? 0 : 1;
            default:
                return 0;
        }
    }

    private boolean isHeaderViewPos(int position) {
        return position < getHeadersCount();
    }

    private int getPosition() {
        // Index of the trailing row; for example, a header plus 5 items gives 6.
        return getHeadersCount() + getRealItemCount();
    }

    /**
     * 展示加载更多
     */
    public void showLoading() {
        // Going from an absent custom footer to loading inserts a row; any other footer state,
        // a set custom footer included, is replaced in place.
        if (viewType == 2147483641 && footView == null) {
            viewType = 2147483644;
            notifyItemInserted(getPosition());
        } else {
            viewType = 2147483644;
            notifyItemChanged(getPosition());
        }
    }

    public void loadMoreComplete() {
        // Only the code changes. The row is redrawn as the custom footer, or dropped, on the next
        // notify, such as the one after setData.
        viewType = 2147483641;
    }

    /**
     * 展示没有更多了
     */
    public void NoMoreLoad() {
        viewType = 2147483642;
        // Redraws the trailing row in place rather than inserting one.
        notifyItemChanged(getPosition());
    }

    /**
     * 展示加载错误
     */
    public void loadMoreError() {


        viewType = 2147483643;
        notifyItemChanged(getPosition());
    }

    @NonNull
    @Override
    public final BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case 2147483644:
                return new BaseViewHolder(R.layout.layout_bottom_loading, parent);
            case 2147483642:
                return new BaseViewHolder(R.layout.layout_bottom_no_more, parent);
            case 2147483643:
                // Retry first switches the footer to loading so progress shows while the reload
                // runs. The click is wired only if a retry listener was set before this holder was
                // created.
                BaseViewHolder baseViewHolder = new BaseViewHolder(R.layout.layout_bottom_load_error, parent);
                if (onRetryListener != null) {
                    baseViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showLoading();
                            onRetryListener.onRetry();
                        }
                    });
                }
                return baseViewHolder;
            case 2147483638:
                return new EmptyViewHolder(parent);
            case 2147483639:
                return new LoadErrorViewHolder(parent);
            case 2147483640:
                return new BaseViewHolder(R.layout.layout_simple_loading, parent);
            case TYPE_HEADER:
                BaseViewHolder headHolder = new BaseViewHolder(headView);
                // Every header holder wraps the same headView instance; marking it non-recyclable
                // keeps it out of the shared pool.
                headHolder.setIsRecyclable(false);
                return headHolder;
            case 2147483641:
                return new BaseViewHolder(footView);
            default:
                // Listeners are attached once here, so listeners set later reach only holders
                // created afterwards.
                VH holder = onViewHolderCreate(parent, viewType);
                if (onItemClickListener != null) {
                    holder.addOnItemClickListener(onItemClickListener);
                }
                if (onItemChildClickListener != null) {
                    holder.setOnItemChildClickListener(onItemChildClickListener);
                }
                if (onItemLongClickListener != null) {
                    holder.setOnItemLongClickListener(onItemLongClickListener);
                }
                return holder;


        }
    }


    public abstract VH onViewHolderCreate(ViewGroup parent, int viewType);

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemChildClickListener(OnItemChildClickListener onItemChildClickListener) {
        this.onItemChildClickListener = onItemChildClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        // With no data and a non-footer state the single row after the header is the state row,
        // which the footer check below skips.
        if (holder instanceof EmptyViewHolder) {
            ((EmptyViewHolder) holder).bind(emptyIcon, position);
        }
        if (isHeaderViewPos(position)) {
            return;
        }
        if (isFooterViewPos(position)) {
            return;
        }
        // Converts to a data index; for example, with a header, adapter position 3 becomes item 2.
        position = getRealPosition(position);
        onViewHolderBind((VH) holder, position);
    }

    /**
     * Overridable bind step. By default it hands the holder getItem(position), which is null for
     * an index outside the list.
     */
    public void onViewHolderBind(VH holder, int position) {
        holder.bind(getItem(position), position);
    }

    public final int getRealPosition(int position) {
        return position - getHeadersCount();
    }


    public void showContentLoading() {
        viewType = 2147483640;
        // A full refresh is used because the row count may switch between data rows and a single
        // state row.
        notifyDataChanged();
    }

    public void showContentError() {
        viewType = 2147483639;
        notifyDataChanged();
    }

    public void showContentEmpty(EmptyIcon emptyIcon) {
        this.emptyIcon = emptyIcon;
        viewType = 2147483638;
        notifyDataChanged();
    }

    /**
     * Receives a data index, not an adapter position. The default from RecyclerView.Adapter is 0
     * for every item; subclasses override it to use several item layouts.
     */
    public int getViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public final int getItemViewType(int position) {

        if (isHeaderViewPos(position)) {
            return TYPE_HEADER;
        }
        // Past the data, the row type is the current state code, and the full-list state row also
        // falls under this branch.
        if (isFooterViewPos(position)) {
            return viewType;
        }

        position = getRealPosition(position);

        return getViewType(position);
    }

    @Override
    public final int getItemCount() {
        // With no data, a state other than the custom footer shows exactly one full-list row, after
        // the header if one exists.
        if (getDataCount() == 0) {
            // Examples: an empty list in the custom state with a header and a footView gives 2; an
            // empty list in the empty state with no header gives 1; 5 items in the no-more state
            // with no header give 6.
            if (viewType == 2147483641) {
                return getHeadersCount() + getFootsCount();
            } else {
                return getHeadersCount() + 1;
            }
        } else {
            return getHeadersCount() + getRealItemCount() + getFootsCount();

        }
    }

    private boolean isFooterViewPos(int position) {
        // Counts any position at or after the end of the data as footer, so with no data the state
        // row at getHeadersCount() matches too.
        return position >= getHeadersCount() + getRealItemCount();
    }

    /**
     * Subclasses may override this; the header, footer and span calculations all depend on it.
     */
    protected int getRealItemCount() {
        return getDataCount();
    }


    public int getDataCount() {
        return list == null ? 0 : list.size();
    }


    @Override
    public List<T> getData() {
        return list;
    }

    @Override
    public void setData(List<T> list) {
        // The adapter's own list (or getData()) is kept as it is instead of being cleared first.
        if (list != this.list) {
            this.list.clear();
            if (list != null) {
                this.list.addAll(list);
            }
        }
        // The state is reset but nothing is notified, so the caller must refresh the view.
        viewType = 2147483641;
    }

    @Override
    public void addData(List<T> list) {
        if (list != null) {
            // Appends without notifying.
            this.list.addAll(list);
        }
    }

    @Override
    public void addItem(int position, T t) {
        list.add(position, t);
        // Unlike addItem(T), this overload refreshes the whole list itself.
        notifyDataSetChanged();
    }

    @Override
    public void addItem(T t) {
        list.add(t);
    }

    @Override
    public T getItem(int position) {
        // An out-of-range index gives null rather than an exception.
        if (position >= 0 && position < list.size()) {
            return list.get(position);
        } else {
            return null;
        }
    }

    @Override
    public void updateItem(int position, T t) {
        // Set and both remove overloads change the list without notifying.
        list.set(position, t);
    }

    @Override
    public void removeItem(int position) {
        list.remove(position);
    }

    public void removeItem(T t) {
        // Removes the first element that is equal by equals(), if there is one.
        list.remove(t);
    }

    @Override
    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) manager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Example: with 3 spans, the header and the trailing row each take all 3
                    // columns and each item takes 1.
                    return isHeaderViewPos(position) || isFooterViewPos(position) ? gridLayoutManager
                            .getSpanCount() : 1;
                }
            });
        }
    }

}
