/*
 * Callback for a retry click on one item, given the parent view, the clicked view and the item
 * position.
 */
package com.telrilio.parent.module.common;

import android.view.View;
import android.view.ViewGroup;

public interface OnItemRetryClickListener {

    void onItemRetryClick(ViewGroup parent, View view, int position);

}
