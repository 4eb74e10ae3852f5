/*
 * Supplies a per-position anchor item, its view type and view, and item equality;
 * ANCHOR_ITEM_VIEW_TYPE_NONE means no anchor.
 */
package com.sydania.franklysdk.widget;

import android.view.View;
import android.view.ViewGroup;

public interface AnchorAdapter<T> {

    int ANCHOR_ITEM_VIEW_TYPE_NONE = -1;

    int getAnchorViewTypeCount();

    int getAnchorItemViewType(int position);

    T getAnchorItem(int position);

    View getAnchorView(int position, View convertView, ViewGroup parent);

    boolean equals(T a, T b);
}
