/*
 * Shows the shared error layout as a list row; tapping it calls onRetry on the parent given to the
 * constructor when that parent implements OnRetryListener, and otherwise does nothing.
 */
package com.melmemex.widget;

import android.view.View;
import android.view.ViewGroup;

import com.melmemex.OnRetryListener;
import com.melmemex.library.R;

public class LoadErrorViewHolder extends BaseViewHolder {

    public LoadErrorViewHolder(final ViewGroup parent) {
        super(R.layout.layout_simple_error, parent);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(parent instanceof OnRetryListener){
                    ((OnRetryListener) parent).onRetry();
                }
            }
        });
    }
}
