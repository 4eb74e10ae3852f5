/*
 * Wraps a ListView with a ViewSwitcher that shows an anchor view for the first visible item, plus
 * a "newest" indicator. Scroll events and adapter data changes both call notifyAnchorItemChanged.
 * It asks the AnchorAdapter for the anchor at the first visible position and, when the item
 * differs, builds the view into the switcher's hidden child and posts a switch to it. Data changes
 * also compare the first and last item ids. When items land above the old first item, the list
 * reselects it. When a new last item arrives off screen, the indicator appears. Tapping it jumps
 * to the end, and scrolling there hides it. setAdapter must run before any list or data event
 * reaches these callbacks.
 */
package com.sydania.franklysdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.sydania.franklysdk.R;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

public class AnchorAdapterView extends FrameLayout {

    private final ListView innerListView;
    private final ViewSwitcher anchorViewSwitcher;
    private final View newestIndicator;
    private AnchorAdapter anchorAdapter;
    private final AdapterDataSetObserver adapterDataSetObserver = new AdapterDataSetObserver();
    /**
     * Recreated per adapter, sized by its anchor view type count, so every anchor view type must
     * lie in [0, count).
     */
    private RecycleBin recycleBin;

    private int prevAnchorItemViewType = AnchorAdapter.ANCHOR_ITEM_VIEW_TYPE_NONE;
    private Object prevAnchorItem = null;
    /**
     * Item ids at the ends of the list at the last data change; -1 stands for an empty adapter.
     */
    private long prevFirstItemId = -1;
    private long prevLastItemId = -1;

    public AnchorAdapterView(Context context) {
        this(context, null);
    }

    public AnchorAdapterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnchorAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, R.layout.frankly_sdk_anchor_adapter_view, this);

        innerListView = (ListView) findViewById(R.id.frankly_sdk_inner_list_view);
        innerListView.setOnScrollListener(new InnerListScrollListener());

        anchorViewSwitcher = (ViewSwitcher) findViewById(R.id.frankly_sdk_anchor_view_switcher);

        newestIndicator = findViewById(R.id.frankly_sdk_newest_indicator);
        newestIndicator.setOnClickListener(onClickNewestListener);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AnchorAdapterView);

        int anchorInAnimResId = typedArray.getResourceId(R.styleable.AnchorAdapterView_anchorInAnimation, R.anim.frankly_sdk_anchor_in);
        Animation anchorInAnimation = AnimationUtils.loadAnimation(context, anchorInAnimResId);
        anchorViewSwitcher.setInAnimation(anchorInAnimation);

        int anchorOutAnimResId = typedArray.getResourceId(R.styleable.AnchorAdapterView_anchorOutAnimation, R.anim.frankly_sdk_anchor_out);
        Animation anchorOutAnimation = AnimationUtils.loadAnimation(context, anchorOutAnimResId);
        anchorViewSwitcher.setOutAnimation(anchorOutAnimation);

        typedArray.recycle();
    }

    public ListView getInnerListView() {
        return innerListView;
    }

    public void setAdapter(ListAdapter adapter) {
        if (!(adapter instanceof AnchorAdapter)) {
            throw new IllegalArgumentException("adapter should implement " + AnchorAdapter.class.getSimpleName());
        }
        // The observer leaves the previous adapter, so only the current one notifies.
        if (anchorAdapter != null) {
            ((ListAdapter) anchorAdapter).unregisterDataSetObserver(adapterDataSetObserver);
        }
        innerListView.setAdapter(adapter);
        anchorAdapter = (AnchorAdapter) adapter;
        adapter.registerDataSetObserver(adapterDataSetObserver);

        // A new bin drops views of the old adapter, whose view types may not match the new one.
        recycleBin = new RecycleBin(anchorAdapter.getAnchorViewTypeCount());
    }

    private void notifyAnchorItemChanged() {
        // The adapter that setAdapter gave the list, which wraps it only when it has header or
        // footer views.
        ListAdapter listAdapter = (ListAdapter) anchorAdapter;
        // Header rows come before adapter positions: with 2 headers and first visible row 1 this
        // gives -1, which falls outside the adapter and yields no anchor.
        int position = innerListView.getFirstVisiblePosition() - innerListView.getHeaderViewsCount();
        int anchorItemViewType;
        if (position >= 0 && position < listAdapter.getCount()) {
            anchorItemViewType = anchorAdapter.getAnchorItemViewType(position);
        } else {
            anchorItemViewType = AnchorAdapter.ANCHOR_ITEM_VIEW_TYPE_NONE;
        }
        Object anchorItem;
        if (anchorItemViewType == AnchorAdapter.ANCHOR_ITEM_VIEW_TYPE_NONE) {
            anchorItem = null;
        } else {
            anchorItem = anchorAdapter.getAnchorItem(position);
        }
        // Either side may be null, when there was or is no anchor; the adapter's own equality
        // decides whether the shown anchor must change.
        if (!anchorAdapter.equals(prevAnchorItem, anchorItem)) {
            notifyAnchorItemChanged(position, anchorItemViewType);
            prevAnchorItemViewType = anchorItemViewType;
            prevAnchorItem = anchorItem;
        }
    }

    private void notifyAnchorItemChanged(int newAnchorItemPosition, int newAnchorItemViewType) {
        // The hidden child is filled while the visible one stays untouched, so the switcher's in
        // and out animations run between old and new anchors.
        ViewGroup nextAnchorViewGroup = (ViewGroup) anchorViewSwitcher.getNextView();
        // Detaching the previous content leaves that view without a parent, which is what makes it
        // available to takeView.
        nextAnchorViewGroup.removeAllViews();
        View anchorView;
        if (newAnchorItemViewType != AnchorAdapter.ANCHOR_ITEM_VIEW_TYPE_NONE) {
            // Only views without a parent come back, so the anchor still on screen in the other
            // child is never reused here.
            View anchorConvertView = recycleBin.takeView(newAnchorItemViewType);
            anchorView = anchorAdapter.getAnchorView(newAnchorItemPosition, anchorConvertView, nextAnchorViewGroup);
            nextAnchorViewGroup.addView(anchorView);
        } else {
            anchorView = null;
        }
        if (anchorView != null) {
            recycleBin.putView(newAnchorItemViewType, anchorView);
        }
        // Repeated changes before the post runs keep refilling the same hidden child; one pending
        // switch avoids a second showNext flipping back to the stale view.
        removeCallbacks(showNextTask);
        post(showNextTask);
    }

    private void notifyFirstItemChanged(long oldFirstItemId, long newFirstItemId) {
        ListAdapter listAdapter = (ListAdapter) anchorAdapter;
        int itemCount = listAdapter.getCount();
        // An old id of -1 means the list was empty, so the first load of data scrolls nowhere.
        if (oldFirstItemId != -1) {
            for (int pos = 0; pos < itemCount; pos++) {
                // Linear search for the old first item; if 3 items were added above it, it is now
                // at position 3 and the list reselects position 3 so the visible rows stay put. If
                // it is gone, nothing scrolls.
                if (oldFirstItemId == listAdapter.getItemId(pos)) {
                    final int scrollTo = pos;
                    // Posting lets the list lay out the new data before the selection is applied.
                    innerListView.post(new Runnable() {
                        @Override
                        public void run() {
                            innerListView.setSelection(scrollTo);
                        }
                    });
                    break;
                }
            }
        }
    }

    private void notifyLastItemChanged() {
        // The count includes header and footer rows, as the last visible position does.
        final boolean newest = innerListView.getLastVisiblePosition() == innerListView.getCount() - 1;
        if (newestIndicator.getVisibility() != VISIBLE && !newest) {
            newestIndicator.setVisibility(VISIBLE);
        }
    }

    private final OnClickListener onClickNewestListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            innerListView.setSelection(innerListView.getCount() - 1);
        }
    };

    private final Runnable showNextTask = new Runnable() {

        @Override
        public void run() {
            anchorViewSwitcher.showNext();
        }
    };

    private class InnerListScrollListener implements AbsListView.OnScrollListener {

        /**
         * Starts at -1 so the first scroll callback with visible rows always refreshes the anchor.
         */
        int prevFirstVisibleItem = -1;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // No visible rows means the list has no layout yet, so positions would mean nothing.
            if (visibleItemCount != 0) {
                if (prevFirstVisibleItem != firstVisibleItem) {
                    notifyAnchorItemChanged();
                    prevFirstVisibleItem = firstVisibleItem;
                }
                if (newestIndicator.getVisibility() == View.VISIBLE) {
                    int lastVisiblePosition = view.getLastVisiblePosition();
                    int lastPosition = view.getCount() - 1;
                    // Reaching the last row means the user has seen the newest item, so the
                    // indicator goes away.
                    if (lastVisiblePosition >= lastPosition) {
                        newestIndicator.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private class AdapterDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            // The anchor is refreshed before the id checks, whose scroll to keep the old first
            // item in place is posted and runs later.
            notifyAnchorItemChanged();

            ListAdapter listAdapter = (ListAdapter) anchorAdapter;

            long firstItemId;
            long lastItemId;
            if (listAdapter.isEmpty()) {
                firstItemId = -1;
                lastItemId = -1;
            } else {
                firstItemId = listAdapter.getItemId(0);
                lastItemId = listAdapter.getItemId(listAdapter.getCount() - 1);
            }
            if (prevFirstItemId != firstItemId) {
                notifyFirstItemChanged(prevFirstItemId, firstItemId);
                prevFirstItemId = firstItemId;
            }
            if (prevLastItemId != lastItemId) {
                notifyLastItemChanged();
                prevLastItemId = lastItemId;
            }
        }

        @Override
        public void onInvalidated() {
            notifyAnchorItemChanged();
        }
    }

    private class RecycleBin {

        /**
         * One set per anchor view type, made on first use.
         */
        final Set<View>[] bin;

        @SuppressWarnings("unchecked")
        RecycleBin(int viewTypeCount) {
            bin = new Set[viewTypeCount];
        }

        View takeView(int anchorItemViewType) {
            Set<View> subBin = bin[anchorItemViewType];
            if (subBin != null) {
                Iterator<View> iterator = subBin.iterator();
                while (iterator.hasNext()) {
                    View view = iterator.next();
                    // Removing and returning at once ends the iteration, so the set is not touched
                    // while its iterator continues.
                    if (view.getParent() == null) {
                        subBin.remove(view);
                        return view;
                    }
                }
            }
            return null;
        }

        void putView(int anchorItemViewType, View anchorView) {
            Set<View> subBin = bin[anchorItemViewType];
            if (subBin == null) {
                // Backed by a WeakHashMap, the set holds views weakly, so a view nothing else
                // references can be collected; adding the same view twice keeps one entry.
                subBin = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
                bin[anchorItemViewType] = subBin;
            }
            subBin.add(anchorView);
        }
    }
}
