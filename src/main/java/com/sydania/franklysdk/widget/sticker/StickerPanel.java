/*
 * A sticker picker: a horizontal strip of tabs above a ViewPager of sticker grids, where each
 * tab's index equals its page index. Construction inflates the layout, adds the recent tab at
 * index 0 and starts a background task that loads the sticker packs and the stored recent list.
 * When that task finishes it creates the pager adapter, adds one tab per pack and picks the
 * opening page. Choices from the grids pass through an internal listener that updates the recent
 * list before reaching the outside listener, and page changes keep the selected tab and the
 * strip's scroll position in step. On detach, the recent list is written to secure storage as
 * pack-id and item-id pairs, the form the load task reads back.
 */
package com.sydania.franklysdk.widget.sticker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.sydania.franklysdk.R;
import com.sydania.franklysdk.media.PicassoFactory;
import com.sydania.franklysdk.network.DownloadUtils;
import com.sydania.franklysdk.os.FranklyAsyncTask;
import com.sydania.franklysdk.resources.ResourceManager;
import com.sydania.franklysdk.resources.ResourcePack;
import com.sydania.franklysdk.util.StorageUtils;
import com.sydania.franklysdk.widget.TintImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class StickerPanel extends FrameLayout {
    private static final String TAG = StickerPanel.class.getSimpleName();
    private static final String RECENT_FILE = ".recentStickers";

    private LayoutInflater layoutInflater;
    private HorizontalScrollView tabScrollView;
    private ViewGroup tabContainer;
    private ViewPager stickerPager;
    /**
     * Null until the load task finishes; onDetachedFromWindow checks it before saving recents.
     */
    private StickerGridPagerAdapter stickerPagerAdapter;
    private OnChooseListener onChooseListener;

    /**
     * Tabs in page order: index 0 is the recent tab, and pack tabs follow in the order the packs
     * were loaded.
     */
    private List<TabViewHolder> tabViewHolders = new ArrayList<>();
    private TabViewHolder tabRecentViewHolder;

    private View.OnClickListener onClickTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag set in addTab is the tab's index, which is also its page index.
            int tabPosition = (Integer)v.getTag();
            stickerPager.setCurrentItem(tabPosition);
        }
    };

    private OnChooseListener internalOnChooseListener = new OnChooseListener() {
        @Override
        public void onChoose(ResourcePack.Item stickerItem) {
            // Tells the pager adapter whether the sticker came from the recent page, which decides
            // whether the recent grid is rebuilt.
            boolean fromRecentPage = stickerPager.getCurrentItem() == StickerGridPagerAdapter.RECENT_STICKER_PAGE;
            stickerPagerAdapter.addToRecent(stickerItem, fromRecentPage);
            if (onChooseListener != null) {
                onChooseListener.onChoose(stickerItem);
            }
        }

        @Override
        public void onSelectDisabled(ResourcePack.Item stickerItem) {
            if (onChooseListener != null) {
                onChooseListener.onSelectDisabled(stickerItem);
            }
        }
    };

    private ViewPager.OnPageChangeListener onStickerPageChangeListener = new ViewPager.OnPageChangeListener() {
        // -1 means no page has been selected yet, so there is no previous tab to deactivate.
        int prevPosition = -1;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            if (prevPosition >= 0) {
                // Leaving a page clears its tab's activated mark, such as the one the recent tab
                // gets when a new sticker joins the list.
                setTabActivate(prevPosition, false);
            }

            setTabSelected(position);
            this.prevPosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private OnTabActivateListener onTabActivateListener = new OnTabActivateListener() {
        @Override
        public void onTabActivate(int tabPosition) {
            // The pager adapter calls this when a sticker chosen on a pack page is new to the
            // recent list, and the matching tab is marked activated.
            setTabActivate(tabPosition, true);
        }
    };

    public StickerPanel(Context context) {
        super(context);
        init(context);
    }

    public StickerPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StickerPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.frankly_sdk_sticker_panel, this);
        Resources res = context.getResources();

        tabScrollView = (HorizontalScrollView)findViewById(R.id.frankly_sdk_sticker_pack_tab_scroll_view);
        tabContainer = (ViewGroup)findViewById(R.id.frankly_sdk_sticker_pack_tab_container);
        stickerPager = (ViewPager)findViewById(R.id.frankly_sdk_sticker_pager);

        // Made before the packs load, so the recent tab is always index 0, matching page
        // RECENT_STICKER_PAGE.
        tabRecentViewHolder = addTab();
        ColorStateList tintTextColor = res.getColorStateList(R.color.frankly_sdk_white);
        tabRecentViewHolder.tabView.setSrcTintList(tintTextColor);
        tabRecentViewHolder.tabView.setSrcTintMode(PorterDuff.Mode.SRC_IN);
        tabRecentViewHolder.tabView.setImageResource(R.drawable.frankly_sdk_set01_recent);

        // In a layout editor the static panel is shown and no load task starts.
        if (!isInEditMode()) {
            LoadResourceTask loadResourceTask = new LoadResourceTask(context);
            AsyncTaskCompat.executeParallel(loadResourceTask);
        }
    }

    public void setOnChooseListener(OnChooseListener onChooseListener) {
        this.onChooseListener = onChooseListener;
    }

    private void setTabSelected(int tabPosition) {
        for (int i=0; i<tabViewHolders.size(); ++i) {
            tabViewHolders.get(i).tabParent.setSelected(i == tabPosition);
        }

        // Scrolls the strip just enough to show the selected tab. With scrollX 0, width 300 and a
        // tab ending at 350, it scrolls to 50; a tab cut off on the left is brought to the left
        // edge.
        View item = tabViewHolders.get(tabPosition).tabParent;
        int leftBound = tabScrollView.getScrollX();
        int rightBound = leftBound + tabScrollView.getWidth();
        if (item.getLeft() < leftBound) {
            tabScrollView.smoothScrollTo(item.getLeft(), 0);
        } else if (item.getRight() > rightBound) {
            tabScrollView.smoothScrollTo(item.getRight() - tabScrollView.getWidth(), 0);
        }
    }

    private void setTabActivate(int tabPosition, boolean activated) {
        // View.setActivated exists from Honeycomb on, so older devices show no activated state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            tabViewHolders.get(tabPosition).tabParent.setActivated(activated);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (stickerPagerAdapter != null) {
            FranklyAsyncTask<Void> storeRecentAsyncTask = new FranklyAsyncTask<Void>(getContext()) {
                // The snapshot is taken here, on the thread that builds the task, before doProcess
                // runs in the background.
                final List<ResourcePack.Item> recentStickerItems = stickerPagerAdapter.getRecentStickerItems();

                @Override
                protected Void doProcess() throws Exception {
                    List<long[]> recentStickerIds = new ArrayList<>();
                    for (ResourcePack.Item stickerItem : recentStickerItems) {
                        // Each entry is stored as {pack id, item id}; LoadResourceTask reads the
                        // same pairs back to find the items in the loaded packs.
                        recentStickerIds.add(new long[] {stickerItem.getResourcePackId(), stickerItem.getId()});
                    }
                    StorageUtils.storeSecure(getContext(), RECENT_FILE, recentStickerIds);
                    return null;
                }
            };
            AsyncTaskCompat.executeParallel(storeRecentAsyncTask);
        }
    }

    private TabViewHolder addTab() {
        View tab = layoutInflater.inflate(R.layout.frankly_sdk_sticker_panel_tab, tabContainer, false);
        TabViewHolder tabViewHolder = new TabViewHolder(tab);
        // The index is read before the add, so it equals this tab's position in tabViewHolders.
        int tabIndex = tabViewHolders.size();
        tabContainer.addView(tab);
        tabViewHolders.add(tabViewHolder);
        tabViewHolder.tabView.setTag(Integer.valueOf(tabIndex));
        tabViewHolder.tabView.setOnClickListener(onClickTabListener);
        return tabViewHolder;
    }

    private static class TabViewHolder {
        final View tabParent;
        final TintImageView tabView;

        TabViewHolder(View view) {
            tabParent = view;
            tabView = (TintImageView)view.findViewById(R.id.frankly_sdk_tab);
        }
    }

    private class LoadResourceTask extends FranklyAsyncTask<List<ResourcePack>> {
        /**
         * Filled in the background by doProcess and handed to the pager adapter in onResult.
         */
        private List<ResourcePack.Item> recentStickerItems = new ArrayList<>();
        private final Picasso picasso;

        LoadResourceTask(Context context) {
            super(context);
            this.picasso = PicassoFactory.get(context);
        }

        @Override
        protected List<ResourcePack> doProcess() throws Exception {
            List<ResourcePack> stickerPacks = ResourceManager.getInstance(getContext()).loadResourcePacks(ResourcePack.TYPE_STICKER_PACK);

            try {
                // Any failure while reading or matching the stored list is swallowed, keeping
                // whatever items were matched before it.
                long[][] recentStickerIds = StorageUtils.loadSecure(getContext(), RECENT_FILE, long[][].class);
                for (long[] ids : recentStickerIds) {
                    long stickerPackId = ids[0];
                    long stickerItemId = ids[1];
                    ResourcePack.Item stickerItem = findItem(stickerPacks, stickerPackId, stickerItemId);
                    // Stickers whose pack or item is no longer found, or which are disabled, are
                    // dropped from the recent list.
                    if (stickerItem != null) {
                        recentStickerItems.add(stickerItem);
                    }
                }
            } catch (Exception e) {
                // ignore.
            }
            return stickerPacks;
        }

        /**
         * Searches only the first pack with a matching id, and returns null if the item is absent
         * there or disabled.
         */
        ResourcePack.Item findItem(List<ResourcePack> packs, long packId, long itemId) {
            for (ResourcePack pack : packs) {
                if (pack.getId() == packId) {
                    for (ResourcePack.Item item : pack.getResources()) {
                        if (item.getId() == itemId) {
                            return item.isEnabled() ? item : null;
                        }
                    }
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onResult(List<ResourcePack> stickerPacks) {
            super.onResult(stickerPacks);
            // Listeners, packs and recent items are all set before the adapter reaches the pager,
            // since adding packs does not notify it.
            stickerPagerAdapter = new StickerGridPagerAdapter(getContext());
            stickerPagerAdapter.setOnChooseListener(internalOnChooseListener);
            stickerPagerAdapter.setOnTabActivateListener(onTabActivateListener);
            stickerPagerAdapter.addStickerPacks(stickerPacks);
            stickerPagerAdapter.setRecentStickerItems(recentStickerItems);

            for (ResourcePack stickerPack : stickerPacks) {
                // Tabs are appended in pack order after the recent tab, so stickerPacks[i] gets
                // tab i+1, matching page i+1.
                TabViewHolder tabViewHolder = StickerPanel.this.addTab();
                DownloadUtils.Size size = DownloadUtils.getSize(tabViewHolder.tabView);
                String revisedImageUrlString = DownloadUtils.reviseImageUrl(size, stickerPack.getImageUrlString());
                picasso.load(revisedImageUrlString)
                        .resize(size.width, size.height)
                        .placeholder(R.drawable.frankly_sdk_sticker_panel_tab_loading)
                        .noFade()
                        .into(tabViewHolder.tabView);
            }

            stickerPager.setAdapter(stickerPagerAdapter);
            stickerPager.setOnPageChangeListener(onStickerPageChangeListener);

            int targetPage;
            // Opens on the first pack only when there are no recent stickers and at least one pack
            // exists; otherwise it opens the recent page, even if that page is empty.
            if (recentStickerItems.isEmpty() && !stickerPacks.isEmpty()) {
                targetPage = StickerGridPagerAdapter.FIRST_STICKER_PAGE;
            } else {
                targetPage = StickerGridPagerAdapter.RECENT_STICKER_PAGE;
            }
            // A pager already on the target page reports no page change, so the tab is selected here.
            boolean targetShown = stickerPager.getCurrentItem() == targetPage;
            stickerPager.setCurrentItem(targetPage);
            if (targetShown) {
                onStickerPageChangeListener.onPageSelected(targetPage);
            }
        }
    }


    public interface OnChooseListener {
        /**
         * Called when an enabled sticker is tapped a second time to confirm it.
         */
        void onChoose(ResourcePack.Item item);
        /**
         * Called when a disabled sticker is tapped; nothing is selected.
         */
        void onSelectDisabled(ResourcePack.Item item);
    }

    interface OnTabActivateListener {
        /**
         * tabPosition is a page index, and the pager adapter passes only RECENT_STICKER_PAGE.
         */
        void onTabActivate(int tabPosition);
    }
}
