/*
 * Supplies a ViewPager with one sticker grid per page. Page 0 holds the recently chosen stickers
 * and each later page holds one sticker pack, so the count is the pack count plus one. Grid views
 * are cached by page and reused, but every instantiateItem builds a fresh StickerGridAdapter from
 * current data and gives it the shared choose listener. The recent list is a most-recent-first
 * deque of at most twenty items kept by addToRecent. When an item chosen on another page joins
 * that list, the recent grid is rebuilt and the tab-activate callback is raised.
 */
package com.sydania.franklysdk.widget.sticker;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.sydania.franklysdk.R;
import com.sydania.franklysdk.resources.ResourcePack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;

import org.apache.commons.collections4.map.AbstractReferenceMap;
import org.apache.commons.collections4.map.ReferenceMap;

class StickerGridPagerAdapter extends PagerAdapter {
    private static final int RECENT_STICKER_COUNT = 20;

    public static final int RECENT_STICKER_PAGE = 0;
    public static final int FIRST_STICKER_PAGE = 1;

    private final Context context;
    private final LayoutInflater layoutInflater;

    /**
     * The head is the sticker chosen last.
     */
    private final Deque<ResourcePack.Item> recentStickerItems = new ArrayDeque<>(RECENT_STICKER_COUNT);

    private final List<ResourcePack> stickerPacks = new ArrayList<>();

    /**
     * Maps page index to grid view. Keys are held strongly and views softly, so the garbage
     * collector may drop a cached grid under memory pressure; instantiateItem then inflates a new
     * one.
     */
    private final ReferenceMap<Integer, GridView> pageCache = new ReferenceMap<>(
            AbstractReferenceMap.ReferenceStrength.HARD,
            AbstractReferenceMap.ReferenceStrength.SOFT);

    private StickerPanel.OnChooseListener onChooseListener = null;
    private StickerPanel.OnTabActivateListener onTabActivateListener = null;

    StickerGridPagerAdapter(Context context) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
    }

    public void setOnChooseListener(StickerPanel.OnChooseListener onChooseListener) {
        this.onChooseListener = onChooseListener;
        // Cached grids keep their adapters, so the new listener is pushed into each of them as
        // well as stored for adapters built later.
        for (GridView stickerGrid : pageCache.values()) {
            ((StickerGridAdapter)stickerGrid.getAdapter()).setOnChooseListener(onChooseListener);
        }
    }

    public void addStickerPacks(Collection<ResourcePack> stickerPacks) {
        // The page count grows without notifyDataSetChanged, so StickerPanel adds the packs before
        // giving this adapter to its pager.
        this.stickerPacks.addAll(stickerPacks);
    }

    /**
     * Add an item to recent list.
     *
     * @param stickerItem   The added item.
     * @param fromRecentPage    The item is added from recent page or not.
     */
    public void addToRecent(ResourcePack.Item stickerItem, boolean fromRecentPage) {
        // Choosing the sticker already at the head changes nothing.
        if (!stickerItem.equals(recentStickerItems.peekFirst())) {
            // An item already in the list is moved, not duplicated. Because it is removed first,
            // the size check trims only when the item is new to a full list. For example, a new
            // sticker with twenty stored drops the oldest, while moving the fifth of twenty keeps
            // all twenty.
            boolean alreadyAdded = recentStickerItems.removeFirstOccurrence(stickerItem);
            if (recentStickerItems.size() == RECENT_STICKER_COUNT) {
                recentStickerItems.removeLast();
            }
            recentStickerItems.addFirst(stickerItem);
            GridView recentStickerGridView = pageCache.get(RECENT_STICKER_PAGE);

            // A choice made on the recent page leaves that page's grid as it is; otherwise the
            // cached recent grid, if any, gets an adapter built from the updated list.
            if (!fromRecentPage && recentStickerGridView != null) {
                initRecentStickerAdapter(recentStickerGridView);
                // Tab activation fires only when the sticker was not in the list before, not when
                // it merely moved to the front.
                if (!alreadyAdded && onTabActivateListener != null) {
                    onTabActivateListener.onTabActivate(RECENT_STICKER_PAGE);
                }
            }
        }
    }

    public List<ResourcePack.Item> getRecentStickerItems() {
        // Returns a copy in most-recent-first order, which StickerPanel saves when it is detached.
        return new ArrayList<>(recentStickerItems);
    }

    public void setRecentStickerItems(List<ResourcePack.Item> stickerItems) {
        recentStickerItems.clear();
        recentStickerItems.addAll(stickerItems);
    }

    public void setOnTabActivateListener(StickerPanel.OnTabActivateListener onTabActivateListener) {
        this.onTabActivateListener = onTabActivateListener;
    }

    @Override
    public int getCount() {
        return stickerPacks.size() + 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A page never built, or one whose soft reference was cleared, gives null here and gets a
        // newly inflated grid.
        GridView stickerGridView = pageCache.get(position);
        if (stickerGridView == null) {
            stickerGridView = (GridView)layoutInflater.inflate(R.layout.frankly_sdk_sticker_panel_grid, container, false);
            pageCache.put(position, stickerGridView);
        }

        if (position == RECENT_STICKER_PAGE) {
            initRecentStickerAdapter(stickerGridView);
        } else {
            // Pack pages are offset by one because page 0 is the recent list.
            initStickerPackAdapter(stickerGridView, stickerPacks.get(position-1));
        }
        container.addView(stickerGridView);
        return stickerGridView;
    }

    private void initStickerPackAdapter(GridView stickerGridView, ResourcePack stickerPack) {
        StickerGridAdapter stickerGridAdapter = new StickerGridAdapter(context, stickerPack);
        stickerGridAdapter.setOnChooseListener(onChooseListener);
        stickerGridView.setAdapter(stickerGridAdapter);
    }

    private void initRecentStickerAdapter(GridView stickerGridView) {
        // The grid adapter gets a snapshot, so later changes to the deque show only after the next
        // rebuild.
        StickerGridAdapter stickerGridAdapter = new StickerGridAdapter(context, new ArrayList<>(recentStickerItems));
        stickerGridAdapter.setOnChooseListener(onChooseListener);
        stickerGridView.setAdapter(stickerGridAdapter);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The grid stays in pageCache after leaving the container and can be reused when the page
        // is instantiated again.
        container.removeView((View)object);
    }
}
