/*
 * Empty-state row for BaseRecyclerAdapter. It shows an EmptyIcon's message and icon with built-in
 * fallbacks and forwards a row click to the parent when the parent implements
 * OnClickEmptyListener.
 */
package com.melmemex.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melmemex.EmptyIcon;
import com.melmemex.OnClickEmptyListener;
import com.melmemex.library.R;

public class EmptyViewHolder extends BaseViewHolder<EmptyIcon> {
    private TextView empty_text;
    private ImageView empty_icon;

    public EmptyViewHolder(ViewGroup parent) {
        super(R.layout.layout_simple_empty, parent);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (parent instanceof OnClickEmptyListener) {
                    ((OnClickEmptyListener) parent).onClickEmpty();
                }
            }
        });
    }

    @Override
    protected void init(Context context) {
        // Called from the base constructor, before this class's constructor body. The view fields
        // have no initialisers, so the lookups made here are not overwritten.
        super.init(context);
        empty_text = itemView.findViewById(R.id.empty_text);
        empty_icon = itemView.findViewById(R.id.empty_icon);
    }

    @Override
    public void bind(EmptyIcon emptyIcon, int position) {
        super.bind(emptyIcon, position);
        String hint = emptyIcon.getMessage();
        // A null or empty message falls back to the default text.
        empty_text.setText(TextUtils.isEmpty(hint) ? "没有数据" : hint);
        int icon = emptyIcon.getIconRes();
        // Only positive resource ids are used; zero or a negative value selects the default
        // list-empty drawable.
        if (icon > 0) {
            empty_icon.setImageDrawable(
                    ContextCompat.getDrawable(getContext(), icon));
        } else {
            empty_icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_list_empty));
        }
    }
}
