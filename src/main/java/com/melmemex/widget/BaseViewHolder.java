/*
 * Holds the item and position from the last bind and routes item, long and child clicks to
 * listeners, reporting the parent ViewGroup and that stored position. parent is set only by the
 * layout-id constructor, so holders built straight from a View report a null parent.
 */
package com.melmemex.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melmemex.OnItemChildClickListener;
import com.melmemex.OnItemClickListener;
import com.melmemex.OnItemLongClickListener;

public class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    private OnItemChildClickListener onItemChildClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private ViewGroup parent;
    /**
     * Written by bind and read when a click happens, so clicks report the data index of the latest
     * bind.
     */
    protected int position;
    private T item;

    public BaseViewHolder(int layoutResId, ViewGroup parent) {
        // init already ran inside the delegated constructor, so for inflated holders it runs twice
        // and overrides must tolerate a repeat call. Both runs happen before any subclass field
        // initialisers.
        this(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
        this.parent = parent;
        init(parent.getContext());
    }

    public BaseViewHolder(View itemView) {
        super(itemView);
        init(itemView.getContext());
    }

    public BaseViewHolder<T> addOnItemClickListener(final OnItemClickListener onItemClickListener) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(parent, itemView, position);
                }
            }
        });
        // The long-click handler reads the listener field at click time, so the listener may be
        // set before or after this call. Without one it returns false and leaves the event
        // unconsumed.
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onItemLongClickListener != null) {
                    return onItemLongClickListener.onItemLongClick(parent, itemView, position);
                }
                return false;
            }
        });
        return this;
    }

    public void setOnItemChildClickListener(OnItemChildClickListener onItemChildClickListener) {
        this.onItemChildClickListener = onItemChildClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    public BaseViewHolder<T> addOnChildItemClickListener(View view) {
        // A null child is ignored; otherwise the clicked child view itself is reported.
        if (view == null) {
            return this;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemChildClickListener != null) {
                    onItemChildClickListener.onItemChildClick(parent, v, position);
                }
            }
        });
        return this;
    }

    protected void init(Context context) {
    }

    public void bind(T t, int position) {
        this.item = t;
        this.position = position;
    }

    public T getItem() {
        return item;
    }

    public Context getContext() {
        return itemView.getContext();
    }
}
