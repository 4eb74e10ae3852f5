package com.sydania.franklysdk.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydania.franklysdk.R;
import com.sydania.franklysdk.media.PicassoFactory;
import com.sydania.franklysdk.model.Room;
import com.sydania.franklysdk.model.RoomCounts;
import com.sydania.franklysdk.network.DownloadUtils;
import com.sydania.franklysdk.os.AsyncTaskExecutor;
import com.sydania.franklysdk.os.GetRoomCountsAsyncTask;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Adapter of rooms: featured and normal rooms use separate layouts and view types. Active-user
 * counts are loaded in the background and cached by room id, so scrolling back to a room does not
 * reload them.
 */
public class RoomListAdapter extends BaseAdapter {
    private enum ItemType {
        NORMAL,
        FEATURED;
    }

    /**
     * Featured rooms come first, then subscribed rooms, then the rest in list-position order.
     */
    private static final Comparator<Room> ROOM_COMPARATOR = new Comparator<Room>() {
        @Override
        public int compare(Room lhs, Room rhs) {
            final int result;
            final boolean lFeatured = lhs.isFeatured();
            final  boolean rFeatured = rhs.isFeatured();
            if (lFeatured != rFeatured) {
                result = lFeatured ? -1 : 1;
            } else {
                final boolean lSubscribed = lhs.isSubscribed();
                final boolean rSubscribed = rhs.isSubscribed();
                if (lSubscribed != rSubscribed) {
                    result = lSubscribed ? -1 : 1;
                } else {
                    // Two subscribed rooms compare as equal. Collections.sort is stable, so they
                    // keep the order they had in the incoming list. Only unsubscribed pairs are
                    // ordered by list position.
                    result = lSubscribed? 0 : naturalCompare(lhs.getListPosition(), rhs.getListPosition());
                }
            }

            return result;
        }

        @SuppressWarnings("unchecked")
        int naturalCompare(Object lhs, Object rhs) {
            final int result;
            if (lhs instanceof Comparable && rhs instanceof Comparable) {
                final Comparable<Object> comparable = (Comparable<Object>) lhs;
                result = comparable.compareTo(rhs);
            } else {
                result = 0;
            }

            return result;
        }
    };


    /**
     * getItemViewType returns an ordinal, so this count must cover every ItemType constant.
     * Deriving it from values() keeps that true.
     */
    private static final int ITEM_TYPE_COUNT = ItemType.values().length;

    private final Context context;
    private final LayoutInflater layoutInflater;
    private final int avatarPlaceHolder;
    private final List<Room> rooms;

    private RoomSubscribeDelegator roomSubscribeDelegator;
    /**
     * Cleared by update(List) and resetCache, but not by replace, so replace keeps counts for
     * rooms that stay in the list.
     */
    private final Map<Long, RoomCounts> roomCountsCache;
    /**
     * Maps a room id to the holder currently showing it, so update(long, RoomCounts) can rebind
     * one row without a full refresh.
     */
    private final Map<Long, RoomEntryViewHolder> viewHolders;
    private final AsyncTaskExecutor asyncTaskExecutor;

    public RoomListAdapter(Context context) {
        this.rooms = new ArrayList<>();
        this.roomSubscribeDelegator = new RoomSubscribeDelegator();
        this.roomCountsCache = new HashMap<>();
        this.viewHolders = new HashMap<>();
        this.asyncTaskExecutor = new AsyncTaskExecutor();

        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.avatarPlaceHolder = R.color.frankly_sdk_silver;
    }

    public void cancelAsyncTasks(boolean mayInterruptIfRunning) {
        asyncTaskExecutor.cancelAll(mayInterruptIfRunning);
    }

    @Override
    public int getCount() {
        return rooms.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getItemType(position).ordinal();
    }

    /**
     * Based on a featured property of the provided room it determines the type of data provided to ui widget.
     * @param position Room position.
     * @return {@linkplain ItemType#FEATURED} if the room is featured, {@linkplain ItemType#NORMAL} otherwise.
     */
    private ItemType getItemType(int position) {
        return getItem(position).isFeatured() ? ItemType.FEATURED : ItemType.NORMAL;
    }


    @Override
    public Room getItem(int position) {
        return rooms.get(position);
    }


    @Override
    public long getItemId(int position) {
        // The id is the position, not the room id, so ids shift whenever the list changes.
        return position;
    }


    /**
     * Processes view for a {@linkplain Room}.
     * @param position Room position.
     * @param convertView View to be reused for the {@linkplain Room}, or <code>null</code>.
     * @param parent Parent view.
     * @return Provided convertView or newly inflated view.
     */
    private View getRoomView(int position, View convertView, ViewGroup parent) {
        final Room room = getItem(position);
        final boolean featured = room.isFeatured();
        final View view;
        final RoomEntryViewHolder viewHolder;

        // A recycled view always comes from the same view type. The split by featured in
        // getItemViewType means the layout already matches.
        if (convertView == null) {
            final int layout = featured ? R.layout.frankly_sdk_featured_room_list_item : R.layout.frankly_sdk_normal_room_list_item;
            view = layoutInflater.inflate(layout, parent, false);
            viewHolder = new RoomEntryViewHolder(view);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (RoomEntryViewHolder) convertView.getTag();
            // Unmap the room this recycled holder showed before, so update(long, RoomCounts) for
            // that room no longer writes into this row. tagRoom is set on every bind, so it is
            // non-null here.
            viewHolders.remove(viewHolder.tagRoom.getId());
        }

        // Background tasks compare against tagRoom before binding, so a late result for a previous
        // room is dropped.
        viewHolder.tagRoom = room;
        viewHolders.put(room.getId(), viewHolder);

        final boolean subscribed = room.isSubscribed();

        final Picasso picasso = PicassoFactory.get(context);

        if (featured) {
            final String featuredImagePath = room.getFeaturedImagePath();
            // Featured images are sized against the parent. Avatars are resized and center-cropped
            // to the view's own size.
            final DownloadUtils.Size size = DownloadUtils.getSize(viewHolder.featuredImageView, parent);

            final String featuredImageUrl = DownloadUtils.reviseImageUrl(size, featuredImagePath);
            picasso.load(featuredImageUrl).into(viewHolder.featuredImageView);
        } else {
            final String avatarImagePath = room.getAvatarImagePath();
            final DownloadUtils.Size size = DownloadUtils.getSize(viewHolder.avatarImageView);
            final String avatarImageUrl = DownloadUtils.reviseImageUrl(size, avatarImagePath);
            picasso.load(avatarImageUrl)
                    .resize(size.width, size.height)
                    .centerCrop()
                    .placeholder(avatarPlaceHolder)
                    .error(avatarPlaceHolder)
                    .into(viewHolder.avatarImageView);
        }

        viewHolder.roomTitle.setText(room.getTitle());
        viewHolder.roomDescription.setText(room.getDescription());
        // Blank the status so a recycled row does not show the previous room's count while
        // loading.
        viewHolder.roomStatus.setText(null);

        viewHolder.roomSubscribed.setSelected(subscribed);
        viewHolder.roomSubscribed.refreshDrawableState();
        // One shared listener serves every row and reads the room from the button's tag.
        viewHolder.roomSubscribed.setTag(room);
        viewHolder.roomSubscribed.setOnClickListener(roomSubscribeDelegator);

        final RoomCounts roomCounts = roomCountsCache.get(room.getId());
        // Every bind of an uncached room starts a task, so several tasks for one room can run
        // until one of them fills the cache.
        if (roomCounts == null) {
            final ShowRoomCountsAsyncTask showRoomCountsAsyncTask = new ShowRoomCountsAsyncTask(view.getContext(), room, viewHolder);
            asyncTaskExecutor.execute(showRoomCountsAsyncTask);
        } else {
            bindView(view.getContext(), viewHolder, roomCounts);
        }

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return getRoomView(position, convertView, parent);
    }


    @Override
    public int getViewTypeCount() {
        return ITEM_TYPE_COUNT;
    }

    /**
     * Handler for any changes related to user subscription preferences.
     */
    public static interface OnRequestSubscribeListener {
        void onRequestSubscribe(Room room, boolean subscribe);
    }

    /**
     * Sets a delegate attendant responsible for user interaction with subscribe/un-subscribe action.<br/>
     * The attendant receives the clicked room and the requested subscription state.
     * @param onRequestSubscribeListener The attendant object to be called after user changed his/her preferences.
     */
    public void setOnRequestSubscribeListener(OnRequestSubscribeListener onRequestSubscribeListener) {
        roomSubscribeDelegator.setOnRequestSubscribeListener(onRequestSubscribeListener);
    }


    /**
     * Clears the current rooms and room counts cache and replaces the list with the provided rooms.
     * @param rooms New rooms for the list.
     * @see #replace(java.util.List)
     */
    public void update(List<Room> rooms) {
        // Unlike replace, this also drops cached counts, so every row reloads them.
        this.rooms.clear();
        roomCountsCache.clear();
        replace(rooms);
    }

    /**
     * Searches for a room with provided id in provided list and removes it with {@linkplain java.util.ListIterator#remove()}
     * @param rooms List to be searched for. Modification allowed.
     * @param id Room id to be found.
     * @return <code>null</code> if no room with provided
     * id exists in the list, the removed room otherwise.
     */
    private static Room remove(List<Room> rooms, long id) {
        // Removes only the first room with this id. The public remove(long) removes every match.
        final ListIterator<Room> iterator = rooms.listIterator();
        final Room removed;

        for (;;) {
            if (iterator.hasNext()) {
                final Room room = iterator.next();
                if (room.getId() == id) {
                    iterator.remove();
                    removed = room;
                    break;
                }
            } else {
                removed = null;
                break;
            }
        }

        return removed;
    }

    /**
     * Verifies if provided list contains at least one {@linkplain Room room} tagged as {@linkplain Room#isFeatured() featured}.
     * @param rooms Rooms to be inspected for featured attribute.
     * @return <code>true</code> if provided list contains at least one {@linkplain Room room} tagged as {@linkplain Room#isFeatured() featured}, <code>false</code> in any other case.
     */
    private static boolean containsFeatured(Iterable<Room> rooms) {
        boolean found = false;
        for (final Room room : rooms) {
            if (room.isFeatured()) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Add a room keeping the current list content.<br/>
     * A non featured room replaces the room with the same id, or is appended at the end.
     * A featured room is moved to the top of the list.<br/>
     * Filters out rooms with {@linkplain com.sydania.franklysdk.model.Room.Status status} other than {@linkplain com.sydania.franklysdk.model.Room.Status#ACTIVE}.
     * @param room Room to be added to the list.
     */
    public void add(Room room) {
        // A non-featured room keeps the position of the room it replaces. Otherwise it is
        // appended, because the iterator is exhausted when add runs. No sort is applied.
        if (!room.isFeatured()) {

            final ListIterator<Room> iterator = rooms.listIterator();
            boolean replaced = false;

            while (iterator.hasNext()) {
                Room existing = iterator.next();
                if (existing.getId().equals(room.getId())) {
                    iterator.set(room);
                    replaced = true;
                    break;
                }
            }

            if (!replaced) iterator.add(room);

        } else {
            // A featured room is moved to index 0, ahead of any other featured rooms.
            remove(rooms, room.getId());
            rooms.add(0, room);
        }

        // An added room that is not ACTIVE is dropped here straight away.
        filterAndNotify();
    }

    /**
     * Completely replace current room list with the content of one provided.<br/>
     * Performs sort, filter, and update ui.
     * @param rooms New room list.
     */
    public void replace(List<Room> rooms) {
        this.rooms.clear();
        // The rooms are copied, so later changes to the caller's list do not reach the adapter.
        // The list is sorted before filtering.
        this.rooms.addAll(rooms);

        sort();
        filterAndNotify();
    }


    /**
     * Removes all rooms with provided id from the current room list and their cached room counts,
     * then filters the list and updates ui.
     * @param id Room id to be removed
     * @see java.util.ListIterator#remove()
     */
    public void remove(long id) {
        final ListIterator<Room> iterator = rooms.listIterator();
        while (iterator.hasNext()) {
            Room existing = iterator.next();
            if (existing.getId() == id) {
                iterator.remove();
            }
        }

        // The room's holder stays in viewHolders until its view is recycled.
        roomCountsCache.remove(id);

        filterAndNotify();
    }

    private void sort() {
        Collections.sort(rooms, ROOM_COMPARATOR);
    }

    private void filterAndNotify() {
        filter(rooms);
        // An empty list invalidates the views rather than only reporting a change.
        if (rooms.isEmpty()) {
            notifyDataSetInvalidated();
        } else {
            notifyDataSetChanged();
        }
    }


    /**
     * Caches the counts and rebinds the row if some holder currently shows this room.
     */
    public void update(long id, RoomCounts roomCounts) {
        roomCountsCache.put(id, roomCounts);

        final RoomEntryViewHolder viewHolder = viewHolders.get(id);
        if (viewHolder != null) bindView(context, viewHolder, roomCounts);
    }

    /**
     * Clear room counts cache and invalidate ui.
     */
    public void resetCache() {
        roomCountsCache.clear();
        notifyDataSetInvalidated();
    }

    private void filter(List<Room> rooms) {
        final ListIterator<Room> iterator = rooms.listIterator();
        while (iterator.hasNext()) {
            final Room room = iterator.next();
            if (room.getStatus() != Room.Status.ACTIVE) iterator.remove();
        }
    }



    private class ShowRoomCountsAsyncTask extends GetRoomCountsAsyncTask {
        private final RoomEntryViewHolder viewHolder;

        protected ShowRoomCountsAsyncTask(Context context, Room room, RoomEntryViewHolder viewHolder) {
            super(context, room);
            this.viewHolder = viewHolder;
        }

        @Override
        protected void onResult(RoomCounts roomCounts) {
            // When roomDeleted is set, nothing is cached or bound.
            if (!roomDeleted) {
                final Room room = getRoom();
                final Long id = room.getId();
                // The result is cached even if the row now shows another room.
                RoomListAdapter.this.roomCountsCache.put(id, roomCounts);
                if (id.equals(viewHolder.tagRoom.getId())) RoomListAdapter.this.bindView(getContext(), viewHolder, roomCounts);
            }
        }

        @Override
        protected void onException(Exception e) {
            final Room room = getRoom();
            final Long id = room.getId();
            // On failure, blank the status only if the row still shows this room. Nothing is
            // cached, so the next bind retries.
            if (id.equals(viewHolder.tagRoom.getId())) RoomListAdapter.this.bindView(RoomListAdapter.this.context, viewHolder, null);
        }
    }


    private void bindView(Context context, RoomEntryViewHolder viewHolder, RoomCounts roomCounts) {
        final String roomStatusString;
        // A null value means unknown and shows an empty status.
        if (roomCounts == null) {
            roomStatusString = "";
        } else {
            roomStatusString = context.getString(R.string.frankly_sdk_room_status, roomCounts.getActiveUsers());
        }

        viewHolder.roomStatus.setText(roomStatusString);
    }


    private static class RoomEntryViewHolder {
        final ViewGroup avatarContainer;
        final ImageView avatarImageView;
        final ImageView featuredImageView;
        final TextView roomTitle;
        final TextView roomDescription;
        final TextView roomStatus;
        final View roomSubscribed;

        /**
         * Room last bound to this holder. Used to drop stale async results and to unmap recycled
         * rows.
         */
        transient Room tagRoom;

        RoomEntryViewHolder(View view) {
            this.avatarContainer = (ViewGroup) view.findViewById(R.id.frankly_sdk_avatar_container);
            this.avatarImageView = (ImageView) view.findViewById(R.id.frankly_sdk_avatar_image);
            this.featuredImageView = (ImageView) view.findViewById(R.id.frankly_sdk_featured_image);
            this.roomTitle = (TextView) view.findViewById(R.id.frankly_sdk_room_title);
            this.roomDescription = (TextView) view.findViewById(R.id.frankly_sdk_room_description);
            this.roomStatus = (TextView) view.findViewById(R.id.frankly_sdk_room_status);
            this.roomSubscribed = view.findViewById(R.id.frankly_sdk_room_subscribed);
        }
    }

    private class RoomSubscribeDelegator implements View.OnClickListener {

        private OnRequestSubscribeListener onRequestSubscribeListener;

        private RoomSubscribeDelegator() {
            this.onRequestSubscribeListener = null;
        }

        @Override
        public void onClick(View v) {
            if (onRequestSubscribeListener != null) {
                // The selected state mirrors the subscription (set in getRoomView), so the request
                // is for the opposite state.
                final boolean subscribed = v.isSelected();

                final Room room = (Room) v.getTag();
                onRequestSubscribeListener.onRequestSubscribe(room, !subscribed);
            }
        }

        public void setOnRequestSubscribeListener(OnRequestSubscribeListener onRequestSubscribeListener) {
            this.onRequestSubscribeListener = onRequestSubscribeListener;
        }
    }


}
