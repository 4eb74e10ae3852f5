/*
 * Fills a grid with one StickerImageView per sticker item and loads each image at the cell's
 * measured size. Tapping uses two steps, handled by a single click listener that reads the item
 * from the view's tag. The first tap on an enabled item selects it, and a second tap on that same
 * item reports it through the choose listener and clears the selection. Each change calls
 * notifyDataSetChanged, so getView redraws every cell as normal, selected or receded.
 */
package com.sydania.franklysdk.widget.sticker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.sydania.franklysdk.R;
import com.sydania.franklysdk.media.PicassoFactory;
import com.sydania.franklysdk.network.DownloadUtils;
import com.sydania.franklysdk.resources.ResourcePack;
import com.squareup.picasso.Picasso;

import java.util.List;

class StickerGridAdapter extends ArrayAdapter<ResourcePack.Item> {
    private static final int ITEM_LAYOUT = R.layout.frankly_sdk_sticker_panel_grid_item;

    private final Picasso picasso;
    private final LayoutInflater layoutInflater;

    /**
     * The item waiting for its confirming tap, or null. It is compared by reference, so an equal
     * but distinct item object counts as a different sticker.
     */
    private ResourcePack.Item selectedItem = null;

    private final View.OnClickListener onStickerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ResourcePack.Item stickerItem = (ResourcePack.Item)v.getTag();
            // Disabled stickers are reported and never become selected, so any current selection
            // stays as it was.
            if (!stickerItem.isEnabled()) {
                if (onChooseListener != null) {
                    onChooseListener.onSelectDisabled(stickerItem);
                }
            } else if (selectedItem == stickerItem) {
                // This is the second tap on the selected sticker: it is reported, then the
                // selection is cleared so every cell goes back to normal.
                if (onChooseListener != null) {
                    onChooseListener.onChoose(stickerItem);
                }
                selectedItem = null;
                notifyDataSetChanged();
            } else {
                // A first tap, or a tap on another enabled sticker, moves the selection; the
                // redraw makes this item SELECTED and every other one RECEDED.
                selectedItem = stickerItem;
                notifyDataSetChanged();
            }
        }
    };

    private StickerPanel.OnChooseListener onChooseListener = null;

    StickerGridAdapter(Context context, ResourcePack stickerPack) {
        this(context, stickerPack.getResources());
    }

    StickerGridAdapter(Context context, List<ResourcePack.Item> stickerItems) {
        super(context, ITEM_LAYOUT, stickerItems);
        this.picasso = PicassoFactory.get(context);
        this.layoutInflater = LayoutInflater.from(getContext());
    }

    public void setOnChooseListener(StickerPanel.OnChooseListener onChooseListener) {
        this.onChooseListener = onChooseListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StickerImageView stickerView;
        ResourcePack.Item stickerItem = getItem(position);
        // Only freshly inflated cells get the click listener; recycled cells already carry it, and
        // the tag set below tells the listener which item the cell now shows.
        if (convertView == null) {
            stickerView = (StickerImageView)layoutInflater.inflate(ITEM_LAYOUT, parent, false);
            stickerView.setOnClickListener(onStickerClickListener);
        } else {
            stickerView = (StickerImageView)convertView;
            stickerView.setSelected(false);
        }
        stickerView.setTag(stickerItem);

        // With no selection every cell is normal; once one exists, that cell is enlarged and all
        // the others are dimmed.
        if (selectedItem == null) {
            stickerView.setSelectState(StickerImageView.SelectState.NORMAL);
        } else if (stickerItem == selectedItem) {
            stickerView.setSelectState(StickerImageView.SelectState.SELECTED);
        } else {
            stickerView.setSelectState(StickerImageView.SelectState.RECEDED);
        }

        // The request URL is revised for the cell's size, Picasso resizes to the same dimensions,
        // and the loading drawable shows until the image arrives.
        DownloadUtils.Size size = DownloadUtils.getSize(stickerView);
        String revisedImageUrlString = DownloadUtils.reviseImageUrl(size, stickerItem.getUrlString());
        picasso.load(revisedImageUrlString)
                .resize(size.width, size.height)
                .placeholder(R.drawable.frankly_sdk_sticker_panel_grid_item_loading)
                .noFade()
                .into(stickerView);
        return stickerView;
    }
}
