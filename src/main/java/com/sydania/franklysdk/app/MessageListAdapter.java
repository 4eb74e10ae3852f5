/*
 * Turns a chat room's messages into list rows for an Android ListView, and pins above the list an
 * anchor row showing the latest sticky message that comes before a position. Messages added
 * through addAll are merged by room message id into a sorted map, copied into a list ordered by
 * send time, and then indexed by remapStickyMessage and refreshFilteredMessage inside
 * notifyDataSetChanged. Rows that show a sender get their name and avatar from a synchronized LRU
 * user cache. On a cache miss a background task fetches the user under a per-user lock, fills the
 * cache and rebinds the row if it still shows that sender. A weak set of bound view holders lets
 * user change events from the Manager listener redraw every visible row of that user.
 */
package com.sydania.franklysdk.app;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydania.franklysdk.R;
import com.sydania.franklysdk.media.PicassoFactory;
import com.sydania.franklysdk.model.User;
import com.sydania.franklysdk.model.message.ImageMessage;
import com.sydania.franklysdk.model.message.Message;
import com.sydania.franklysdk.model.message.StickerMessage;
import com.sydania.franklysdk.model.message.TextMessage;
import com.sydania.franklysdk.network.DownloadUtils;
import com.sydania.franklysdk.os.AsyncTaskExecutor;
import com.sydania.franklysdk.os.GetUserAsyncTask;
import com.sydania.franklysdk.service.Manager;
import com.sydania.franklysdk.util.LogUtils;
import com.sydania.franklysdk.util.PatternUtils;
import com.sydania.franklysdk.widget.AnchorAdapter;
import com.sydania.franklysdk.widget.CircularTransformation;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.map.AbstractReferenceMap;
import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.collections4.map.ReferenceMap;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Serves two kinds of view: ordinary rows through BaseAdapter, and a single anchor view type
 * through AnchorAdapter, which is backed by stickyMessageMap.
 */
public class MessageListAdapter extends BaseAdapter
        implements AnchorAdapter<Message> {

    /**
     * Upper bound, 5 minutes, on the gap between two messages from one sender for the second to be
     * drawn as a following row with no name or avatar.
     */
    private final static long CONSECUTIVE_MESSAGE_MAX_INTERVAL = TimeUnit.MINUTES.toMillis(5L);

    private final AsyncTaskExecutor asyncTaskExecutor;
    private final CircularTransformation avatarImageTransformation;
    private final Context context;
    private final List<Message> filteredMessageList;
    private final LayoutInflater layoutInflater;
    private final List<Message> messageList;
    private final Picasso picasso;
    private final View.OnClickListener onAvatarClickListener;
    private final View.OnClickListener onClickAnchoredMessageListener;
    private final View.OnClickListener onClickImageContentListener;
    private final View.OnLongClickListener onMessageLongClickListener;
    private final Manager.OnChangeListener<User> onUserChangeListener;
    private final DateFormat timeFormat;
    /**
     * Synchronized LRU map holding at most 100 users, keyed by user id; a null value marks a
     * failed fetch.
     */
    private final Map<Long, User> userCache;
    /**
     * Hard keys and weak values, so a user's lock object stays in the map only while some thread
     * still refers to it.
     */
    private final ReferenceMap<Long, Object> userCacheLocks;
    /**
     * Weak-keyed set, so holders of views the list has discarded drop out without explicit
     * removal.
     */
    private final Set<UserBindableMessageViewHolder> userBindableViewHolders;
    /**
     * Five row types, one per ItemType constant, so every ordinal returned by getItemViewType is
     * below this count.
     */
    private final int VIEW_TYPE_COUNT = ItemType.values().length;

    /**
     * Last registered observer; user fetches check it and stop once it has been cleared.
     */
    private DataSetObserver observer;
    /**
     * Index, for each position of messageList, of the nearest sticky message strictly before it,
     * or -1 when there is none; the array may be longer than the list.
     */
    private int[] stickyMessageMap;
    private boolean filtered = false;
    /**
     * All messages keyed by room message id, so a message added twice replaces the earlier copy
     * rather than repeating it.
     */
    private SortedMap<Long, Message> messageMap = new TreeMap<>();

    /**
     * Builds the click listeners once and shares them across all rows; each listener recovers its
     * data from the clicked view's tag.
     */
    public MessageListAdapter(Context context) {
        this.filteredMessageList = new ArrayList<>();
        this.messageList = new ArrayList<>();
        this.onAvatarClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The avatar container is tagged with the sender id in bindView, so the cast to
                // Long matches what was stored there.
                long userId = (Long)v.getTag();
                onClickAvatar(userId);
            }
        };
        this.onMessageLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The row's tag is the MessageViewHolder set by the view getters, and getView
                // refreshes its tagMessage on every bind, so a recycled row reports its current
                // message.
                MessageViewHolder viewHolder = (MessageViewHolder) v.getTag();
                onLongClickMessage(viewHolder.tagMessage);
                return true;
            }
        };
        this.onClickAnchoredMessageListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The anchor view's tag is its holder, and getAnchorView sets tagMessage to the
                // sticky message shown.
                AnchoredTextMessageViewHolder viewHolder = (AnchoredTextMessageViewHolder)view.getTag();
                Message message = viewHolder.tagMessage;
                onClickAnchoredStickyMessage(message);
            }
        };
        this.onClickImageContentListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image view is tagged with its ImageMessage on every bind in
                // getImageMessageView.
                onClickImageMessageContent((ImageMessage) v.getTag());
            }
        };
        this.userCache = Collections.synchronizedMap(new LRUMap<Long, User>(100));
        this.userCacheLocks = new ReferenceMap<>(AbstractReferenceMap.ReferenceStrength.HARD,
                AbstractReferenceMap.ReferenceStrength.WEAK);
        this.userBindableViewHolders = Collections.newSetFromMap(new WeakHashMap<UserBindableMessageViewHolder, Boolean>());
        this.avatarImageTransformation = new CircularTransformation(context.getResources()
                .getDimensionPixelSize(R.dimen.frankly_sdk_message_avatar_image_size));
        this.picasso = PicassoFactory.get(context);

        this.context = context;
        this.asyncTaskExecutor = new AsyncTaskExecutor();
        this.layoutInflater = LayoutInflater.from(context);
        this.timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

        // The Manager calls this when users change; the adapter exposes it through
        // getOnUserChangeListener for registration.
        this.onUserChangeListener = new Manager.OnChangeListener<User>() {
            @Override
            public void onChange(List<User> users) {
                for (User user : users) {
                    onChange(user);
                }
            }

            @Override
            public void onChange(User user) {
                LogUtils.d(MessageListAdapter.class, "onChange(User = " + ToStringBuilder.reflectionToString(
                        user, ToStringStyle.SIMPLE_STYLE));
                // just replace that but do not make new
                if (userCache.containsKey(user.getId())) {
                    userCache.put(user.getId(), user);
                }
                // Redraws visible rows of this user even when the user was not cached, since the
                // event carries the full user.
                rebindViews(user);

                MessageListAdapter.this.onRetrieveUser(user);
            }

            @Override
            public void onDelete(long id) {
                // Dropping the entry makes the next applyUser for this id start a fresh fetch.
                userCache.remove(id);
            }
        };
    }

    /**
     * Cancels queued and running user fetches started by applyUser.
     */
    public void cancelAsyncTasks(boolean mayInterruptIfRunning) {
        asyncTaskExecutor.cancelAll(mayInterruptIfRunning);
    }

    public void add(Message message) {
        addAll(Collections.singleton(message));
    }

    /**
     * Merges by room message id and then rebuilds the whole list, so its cost grows with all
     * stored messages, not only the new ones.
     */
    public void addAll(Collection<Message> messages) {
        Long messageId;

        for (Message message: messages) {
            messageId = Long.valueOf(message.getRoomMessageId().longValue());
            messageMap.put(messageId, message);
        }

        messageList.clear();
        // The map is ordered by room message id, but the list is re-sorted by send time on the
        // next lines.
        messageList.addAll(new ArrayList<>(messageMap.values()));

        MessageComparator comparator = new MessageComparator();
        Collections.sort(messageList, comparator);
        // Goes through the override, which rebuilds the sticky index and the filtered list before
        // observers are told.
        notifyDataSetChanged();
    }

    /**
     * Draws the row at once with whatever the cache holds, possibly nothing, and only then fetches
     * the user in the background.
     */
    private void applyUser(long userId, UserBindableMessageViewHolder viewHolder) {
        // Set before the fetch starts, so the task and rebindViews can check that a recycled
        // holder still shows this sender.
        viewHolder.tagSenderId = userId;

        User sender = userCache.get(viewHolder.tagSenderId);

        bindView(sender, viewHolder);

        // Late load user
        if (!userCache.containsKey(userId)) {
            ShowUserInfoAsyncTask showUserInfoAsyncTask = new ShowUserInfoAsyncTask(context, viewHolder);
            asyncTaskExecutor.executeOnDiscardableExecutor(showUserInfoAsyncTask, new Void[0]);
        }
    }

    /**
     * With a null sender the name is cleared and the placeholder avatar is shown.
     */
    private void bindView(User sender, UserBindableMessageViewHolder viewHolder) {
        String name = null;
        String avatarImageUrlString = null;
        if (sender != null) {
            name = sender.getDisplayName();
            avatarImageUrlString = sender.getAvatarImageUrlString();
        }

        // Holder fields come from findViewById, so a layout without that id leaves the field null
        // and it is skipped.
        if (viewHolder.contentTextView != null) {
            viewHolder.contentTextView.setText(viewHolder.tagBody);
        }

        if (viewHolder.nameTextView != null) {
            viewHolder.nameTextView.setText(name);
        }

        if (PatternUtils.isUrl(avatarImageUrlString)) {
            // Picasso is asked for a size matching the avatar view, and DownloadUtils may rewrite
            // the URL for that size before the circular transformation is applied.
            viewHolder.avatarImageView.clearColorFilter();
            DownloadUtils.Size size = DownloadUtils.getSize(viewHolder.avatarImageView);
            String url = DownloadUtils.reviseImageUrl(size, avatarImageUrlString);
            picasso.load(url)
                    .resize(size.width, size.height)
                    .centerCrop()
                    .placeholder(R.drawable.frankly_sdk_profile_card)
                    .transform(avatarImageTransformation)
                    .into(viewHolder.avatarImageView);
        } else {
            viewHolder.avatarImageView.setImageResource(R.drawable.frankly_sdk_profile_card);
        }

        // The click handler reads this tag as the sender id.
        viewHolder.avatarImageContainer.setTag(viewHolder.tagSenderId);
        viewHolder.avatarImageContainer.setOnClickListener(onAvatarClickListener);
    }

    /**
     * Walks every bound holder still alive and redraws only those whose current sender matches the
     * changed user.
     */
    private void rebindViews(User user) {
        for (UserBindableMessageViewHolder viewHolder: userBindableViewHolders) {
            if (user.getId().equals(viewHolder.tagSenderId)) {
                bindView(user, viewHolder);
            }
        }
    }

    /**
     * Leaves the user cache alone; clearCache and unregisterDataSetObserver drop it.
     */
    public void clear() {
        messageMap.clear();
        messageList.clear();
        filteredMessageList.clear();
        notifyDataSetChanged();
    }

    public void clearCache() {
        // Collections.synchronizedMap locks on the wrapper itself, so synchronizing on userCache
        // matches its own locking.
        synchronized (userCache) {
            userCache.clear();
        }
    }

    /**
     * Compares by getId rather than room message id; two nulls are equal through the reference
     * check, and one null is not equal to anything.
     */
    public boolean equals(Message a, Message b) {
        boolean result = true;

        if (a == b) {
            return true;
        }

        if (a == null || b == null) {
            return false;
        }

        Long idA = a.getId();
        Long idB = b.getId();
        result = idA.longValue() == idB.longValue();

        return result;
    }

    /**
     * Maps a list position to the sticky message before it through stickyMessageMap.
     */
    public Message getAnchorItem(int pos) {
        int stickyPos = stickyMessageMap[pos];

        return getItem(stickyPos);
    }

    @Override
    public int getAnchorItemViewType(int pos) {
        // Type 0 is the only anchor type; filtering switches anchors off. For example, with list
        // [A sticky, B, C sticky, D] the map is [-1, 0, 0, 2], so position 0 has no anchor,
        // positions 1 and 2 show A and position 3 shows C.
        return (!filtered && stickyMessageMap[pos] != -1) ? 0 : ANCHOR_ITEM_VIEW_TYPE_NONE;
    }

    @Override
    public View getAnchorView(int position, View convertView, ViewGroup container) {
        View v;
        AnchoredTextMessageViewHolder viewHolder;

        if (convertView == null) {
            // The click listener is attached only when a new view is inflated, since recycled
            // views keep theirs.
            v = layoutInflater.inflate(R.layout.frankly_sdk_anchored_message, container, false);
            viewHolder = new AnchoredTextMessageViewHolder(v);
            v.setTag(viewHolder);
            v.setOnClickListener(onClickAnchoredMessageListener);
        } else {
            v = convertView;
            viewHolder = (AnchoredTextMessageViewHolder) v.getTag();
        }

        Context context = container.getContext();
        Message stickyMessage = getAnchorItem(position);
        viewHolder.tagMessage = stickyMessage;

        String timeString = timeFormat.format(stickyMessage.getSentOn());
        viewHolder.timeView.setText(timeString);

        // Only text messages show their body in the anchor; images and other types show a fixed
        // resource string instead.
        if (stickyMessage instanceof TextMessage) {
            viewHolder.tagBody = ((TextMessage)stickyMessage).getBody();
        } else if (stickyMessage instanceof ImageMessage) {
            viewHolder.tagBody = context.getString(R.string.frankly_sdk_anchored_image_content);
        } else {
            viewHolder.tagBody = context.getString(R.string.frankly_sdk_message_unsupported);
        }

        viewHolder.tagSenderId = stickyMessage.getSenderId();
        applyUser(stickyMessage.getSenderId(), viewHolder);
        // Registered so later user changes redraw the anchor's name and avatar.
        userBindableViewHolders.add(viewHolder);

        return v;
    }

    @Override
    public int getAnchorViewTypeCount() {
        return 1;
    }

    @Override
    public int getCount() {
        // When filtered, only sticky messages are counted.
        return (filtered) ? filteredMessageList.size() : messageList.size();
    }

    /**
     * A following row has no avatar or name, so its holder is not user-bindable and is never
     * registered for user updates.
     */
    private View getFollowingTextView(Message message, View convertView, ViewGroup parent) {
        View view;
        FollowingTextMessageViewHolder viewHolder;

        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.frankly_sdk_following_text_message, parent, false);
            viewHolder = new FollowingTextMessageViewHolder(view);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (FollowingTextMessageViewHolder) view.getTag();
        }

        TextMessage textMessage = (TextMessage) message;
        String body = String.valueOf(textMessage.getBody());
        viewHolder.contentTextView.setText(body);

        return view;
    }

    private View getHeadingTextView(Message message, View convertView, ViewGroup parent) {
        return getTextMessageView(R.layout.frankly_sdk_heading_text_message, message, convertView, parent);
    }

    private View getImageMessageView(Message message, View convertView, ViewGroup parent) {
        View v;
        ImageMessageViewHolder viewHolder;

        if (convertView == null) {
            v = layoutInflater.inflate(R.layout.frankly_sdk_image_message, parent, false);
            viewHolder = new ImageMessageViewHolder(v);
            v.setTag(viewHolder);
            // Set once at inflate time; the image view's tag, refreshed below, tells the listener
            // which message was clicked.
            viewHolder.imageContentView.setOnClickListener(onClickImageContentListener);
        } else {
            v = convertView;
            viewHolder = (ImageMessageViewHolder) v.getTag();
        }

        ImageMessage imageMessage = (ImageMessage) message;
        String imageUrlString = imageMessage.getUrlString();
        DownloadUtils.Size size = DownloadUtils.getSize(viewHolder.imageContentView);

        // Unlike stickers and avatars, the image URL is passed to Picasso as given, without
        // DownloadUtils.reviseImageUrl.
        picasso.load(imageUrlString)
                .centerCrop()
                .resize(size.width, size.height)
                .placeholder(R.drawable.frankly_sdk_sticker_message_loading)
                .into(viewHolder.imageContentView);

        viewHolder.imageContentView.setTag(imageMessage);

        applyUser(message.getSenderId(), viewHolder);

        return v;
    }

    @Override
    public Message getItem(int position) {
        return (filtered) ? filteredMessageList.get(position) : messageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        Message message = getItem(position);

        // Row ids are room message ids, the same keys used by messageMap.
        return message.getRoomMessageId();
    }

    /**
     * Chooses the layout for a row. A sticky message always gets a full heading layout, so only a
     * non-sticky message can become a following row.
     */
    private ItemType getItemType(int position) {
        Message currItem = getItem(position);
        Message.Type currentType = currItem.getType();
        ItemType type;

        if (currItem.isSticky()) {
            switch (currentType) {
                case TEXT:
                    type = ItemType.HEADING_TEXT;
                    break;

                case STICKER:
                    type = ItemType.STICKER;
                    break;

                case IMAGE:
                    type = ItemType.IMAGE;
                    break;

                default:
                    type = ItemType.UNKNOWN;
                    break;
            }
        } else {
            boolean following = false;

            // The first row has no predecessor and is always a heading.
            if (position > 0) {
                Message prevItem = getItem(position - 1);
                Long prevSenderId = prevItem.getSenderId();
                Long currSenderId = currItem.getSenderId();
                long prevSentOn = prevItem.getSentOn().getTime();
                long currSentOn = currItem.getSentOn().getTime();

                // Both sender and time matter: the same sender 3 minutes after the previous row
                // gives FOLLOWING_TEXT, while exactly 5 minutes fails the strict test and gives
                // HEADING_TEXT. Only text messages are affected.
                if (prevSenderId.equals(currSenderId) && (currSentOn - prevSentOn) < CONSECUTIVE_MESSAGE_MAX_INTERVAL) {
                    following = true;
                }
            }

            switch (currentType) {
                case TEXT:
                    type = (following) ? ItemType.FOLLOWING_TEXT : ItemType.HEADING_TEXT;
                    break;

                case STICKER:
                    type = ItemType.STICKER;
                    break;

                case IMAGE:
                    type = ItemType.IMAGE;
                    break;

                default:
                    type = ItemType.UNKNOWN;
                    break;
            }
        }

        return type;
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal is the view type, so reordering ItemType changes which rows the
        // ListView treats as recyclable into one another.
        return getItemType(position).ordinal();
    }

    /**
     * Returns the message with the smallest room message id, taken from the first key of the
     * sorted map, or null when no messages are stored.
     */
    public Message getOffsetMessage() {
        Message message;

        if (messageMap.isEmpty()) {
            message = null;
        } else {
            Long id = messageMap.firstKey();
            message = messageMap.get(id);
        }

        return message;
    }

    public Manager.OnChangeListener<User> getOnUserChangeListener() {
        return onUserChangeListener;
    }

    private View getStickerMessageView(Message message, View convertView, ViewGroup parent) {
        View v;
        StickerMessageViewHolder viewHolder;

        if (convertView == null) {
            v = layoutInflater.inflate(R.layout.frankly_sdk_sticker_message, parent, false);
            viewHolder = new StickerMessageViewHolder(v);
            v.setTag(viewHolder);
        } else {
            v = convertView;
            viewHolder = (StickerMessageViewHolder) v.getTag();
        }

        StickerMessage stickerMessage = (StickerMessage) message;
        String stickerImageUrlString = stickerMessage.getUrlString();
        DownloadUtils.Size size = DownloadUtils.getSize(viewHolder.stickerImageView);
        // The sticker URL may be rewritten by DownloadUtils to match the measured view size.
        String url = DownloadUtils.reviseImageUrl(size, stickerImageUrlString);

        picasso.load(url)
                .centerCrop()
                .resize(size.width, size.height)
                .placeholder(R.drawable.frankly_sdk_sticker_message_loading)
                .into(viewHolder.stickerImageView);

        applyUser(message.getSenderId(), viewHolder);

        return v;
    }

    /**
     * Shared by heading rows; the body goes into tagBody, and bindView inside applyUser writes it
     * to the content view.
     */
    private View getTextMessageView(int id, Message message, View convertView, ViewGroup parent) {
        View view;
        TextMessageViewHolder viewHolder;

        if (convertView == null) {
            view = layoutInflater.inflate(id, parent, false);
            viewHolder = new TextMessageViewHolder(view);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (TextMessageViewHolder) view.getTag();
        }

        TextMessage textMessage = (TextMessage) message;
        viewHolder.tagBody = String.valueOf(textMessage.getBody());

        applyUser(message.getSenderId(), viewHolder);

        return view;
    }

    /**
     * Reuses the heading text layout and shows a fixed "unsupported" string in place of the body.
     */
    private View getUnsupportedView(Message message, View convertView, ViewGroup parent) {
        View view;
        TextMessageViewHolder viewHolder;

        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.frankly_sdk_heading_text_message, parent, false);
            viewHolder = new TextMessageViewHolder(view);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (TextMessageViewHolder) view.getTag();
        }

        viewHolder.tagBody = context.getString(R.string.frankly_sdk_message_unsupported);
        viewHolder.tagSenderId = message.getSenderId();

        applyUser(message.getSenderId(), viewHolder);

        return view;
    }

    /**
     * Returns the same lock object for every caller asking for one user id while any of them still
     * holds it. The weak values then let unused locks be collected.
     */
    private Object getUserCacheLock(Long userId) {
        synchronized (userCacheLocks) {
            Object lock = userCacheLocks.get(userId);
            if (lock == null) {
                lock = new Object();
                userCacheLocks.put(userId, lock);
            }
            return lock;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        Message message = getItem(position);
        // The row type is computed again here, and it must match getItemViewType so convertView
        // has the holder class expected by the chosen getter.
        ItemType type = getItemType(position);

        switch (type) {
            case HEADING_TEXT:
                view = getHeadingTextView(message, convertView, parent);
                break;

            case FOLLOWING_TEXT:
                view = getFollowingTextView(message, convertView, parent);
                break;

            case STICKER:
                view = getStickerMessageView(message, convertView, parent);
                break;

            case IMAGE:
                view = getImageMessageView(message, convertView, parent);
                break;

            default:
                view = getUnsupportedView(message, convertView, parent);
                break;
        }

        MessageViewHolder viewHolder = (MessageViewHolder) view.getTag();
        // Stored so the long-click listener can report the message this row shows right now.
        viewHolder.tagMessage = message;

        if (message.isSticky()) {
            view.setBackgroundResource(R.drawable.frankly_sdk_sticky_message_background);

            // Sticky rows do not respond to long clicks; setting null also clears a listener left
            // on a recycled view.
            view.setOnLongClickListener(null);
        } else {
            view.setBackgroundResource(R.color.frankly_sdk_message_background);

            view.setOnLongClickListener(onMessageLongClickListener);
        }

        // Following-text holders are left out, since they show no user data.
        if (viewHolder instanceof UserBindableMessageViewHolder) {
            userBindableViewHolders.add((UserBindableMessageViewHolder) viewHolder);
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    /**
     * Rebuilds the sticky index and the filtered list before notifying, so observers that call
     * getCount or getAnchorItem see current data.
     */
    @Override
    public void notifyDataSetChanged() {
        remapStickyMessage();
        refreshFilteredMessage();
        super.notifyDataSetChanged();
    }

    /**
     * Empty hook for subclasses, called with the id stored on the avatar container.
     */
    protected void onClickAvatar(long userId) {

    }

    /**
     * Opens a full-screen view of the clicked image through an Intent built by ImageViewActivity.
     */
    protected void onClickImageMessageContent(ImageMessage imageMessage) {
        Intent intent = ImageViewActivity.getImageViewIntent(context, imageMessage);
        context.startActivity(intent);
    }

    /**
     * Empty hook for subclasses; sticky rows never trigger it.
     */
    protected void onLongClickMessage(Message message) {

    }

    /**
     * Empty hook, called after a background fetch and after each user change event.
     */
    protected void onRetrieveUser(User user) {

    }

    /**
     * Empty hook, called with the message shown in the anchor view.
     */
    protected void onClickAnchoredStickyMessage(Message message) {

    }

    /**
     * Filtered mode lists only sticky messages, in the same order as messageList.
     */
    private void refreshFilteredMessage() {
        filteredMessageList.clear();

        for (Message message: messageList) {
            if (message.isSticky()) {
                filteredMessageList.add(message);
            }
        }
    }

    /**
     * Keeps the observer so background fetches can see whether the adapter is still attached.
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        this.observer = observer;

        super.registerDataSetObserver(observer);
    }

    /**
     * Fills stickyMessageMap from messageList only, so anchors follow the unfiltered positions.
     */
    private void remapStickyMessage() {
        int size = messageList.size();

        // The array is reused when it is already big enough and is only replaced by a larger one.
        if (stickyMessageMap == null || stickyMessageMap.length < size) {
            stickyMessageMap = new int[size];
        }

        // Resetting the whole array also marks entries past the list end as having no anchor.
        Arrays.fill(stickyMessageMap, -1);
        int pos = -1;
        for (int i = 0; i < size; i++) {
            // Written before the current message is checked, so a sticky message points to the one
            // before it, not to itself.
            stickyMessageMap[i] = pos;
            Message message = messageList.get(i);

            if (message.isSticky()) {
                pos = i;
            }
        }
    }

    /**
     * The list is matched on getId(), and the match's room message id is dropped from messageMap,
     * which is keyed by it. Observers are notified only when a list entry is removed.
     */
    public void remove(long id) {
        ListIterator<Message> iterator = messageList.listIterator();
        while (iterator.hasNext()) {
            Message message = iterator.next();
            Long messageId = message.getId();

            if (messageId.longValue() == id) {
                messageMap.remove(message.getRoomMessageId());
                iterator.remove();
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void setFiltered(boolean filtered) {
        this.filtered = filtered;
        notifyDataSetChanged();
    }

    /**
     * Detaching also clears the user cache, and fetches still running will then stop in doProcess.
     */
    public void unregisterDataSetObserver(DataSetObserver observer) {
        this.observer = null;

        super.unregisterDataSetObserver(observer);
        clearCache();
    }

    private static class AnchoredTextMessageViewHolder extends TextMessageViewHolder {

        final TextView timeView;

        AnchoredTextMessageViewHolder(View view) {
            super(view);
            this.timeView = (TextView) view.findViewById(R.id.frankly_sdk_time);
        }

    }

    /**
     * Fetches one user in the background for a holder, using the cache and a per-user lock so that
     * rows sharing a sender cause only one fetch.
     */
    private class ShowUserInfoAsyncTask extends GetUserAsyncTask {

        private final UserBindableMessageViewHolder viewHolder;

        public ShowUserInfoAsyncTask(Context context, UserBindableMessageViewHolder viewHolder) {
            // The user id is read from the holder when the task is created; the holder's
            // tagSenderId may change later if its view is recycled.
            super(context, viewHolder.tagSenderId, false);
            this.viewHolder = viewHolder;
        }

        @Override
        protected User doProcess() throws Exception {
            // Once the adapter is detached, the task aborts with IllegalStateException, which
            // onException does not cache.
            if (MessageListAdapter.this.observer == null) {
                throw new IllegalStateException("observer is null");
            }

            Long userId = getUserId();
            // Tasks for the same user run one after another; the later one finds the entry stored
            // by the first and skips the fetch.
            synchronized (getUserCacheLock(getUserId())) {
                User user;

                if (userCache.containsKey(userId)) {
                    user = userCache.get(userId);
                } else {
                    user = super.doProcess();
                    // Stored under the id the fetched user reports, which the containsKey check
                    // above expects to match the requested id.
                    userCache.put(user.getId(), user);
                }

                return user;
            }
        }

        @Override
        protected void onResult(User user) {
            // Binds only if the holder still shows this sender; a holder recycled for another user
            // is left alone.
            if (getUserId().equals(viewHolder.tagSenderId)) {
                bindView(user, viewHolder);
            }

            MessageListAdapter.this.onRetrieveUser(user);
        }

        @Override
        protected void onException(Exception exception) {
            if (!(exception instanceof IllegalStateException)) {
                // Caches null for the id, so applyUser sees the key and does not retry; a later
                // user change or onDelete replaces or removes it.
                MessageListAdapter.this.userCache.put(getUserId(), null);
            }
        }

    }

    /**
     * Base of all holders; tagMessage is the message the row currently shows, used by click
     * handlers.
     */
    private static abstract class MessageViewHolder {

        transient Message tagMessage;

    }

    /**
     * Orders by send time in epoch milliseconds, earliest first.
     */
    private static final class MessageComparator implements Comparator<Message> {

        public int compare(Message object1, Message object2) {
            int result;

            Date o1Date = object1.getSentOn();
            long o1Time = o1Date.getTime();
            Date o2Date = object2.getSentOn();
            long o2Time = o2Date.getTime();

            // Only when both messages return the very same Date instance does the room message id
            // decide the order.
            if (o1Date == o2Date) {
                long o1Id = object1.getRoomMessageId().longValue();
                long o2Id = object2.getRoomMessageId().longValue();

                if (o1Id < o2Id) {
                    result = -1;
                } else if (o1Id > o2Id) {
                    result = 1;
                } else {
                    result = 0;
                }
            } else if (o1Time < o2Time) {
                result = -1;
            } else if (o1Time > o2Time) {
                result = 1;
            } else {
                result = 0;
            }

            return result;
        }

    }

    /**
     * Row layouts; the constant count sets VIEW_TYPE_COUNT, and each ordinal is a view type.
     */
    private enum ItemType {

        HEADING_TEXT,

        FOLLOWING_TEXT,

        STICKER,

        IMAGE,

        UNKNOWN

    }

    /**
     * Adds the image view, whose tag holds the ImageMessage for the click listener.
     */
    private static class ImageMessageViewHolder extends UserBindableMessageViewHolder {

        final ImageView imageContentView;

        ImageMessageViewHolder(View view) {
            super(view);
            this.imageContentView = (ImageView) view.findViewById(R.id.frankly_sdk_image_content);
        }

    }

    private static class FollowingTextMessageViewHolder extends MessageViewHolder {

        final TextView contentTextView;

        FollowingTextMessageViewHolder(View view) {
            super();
            this.contentTextView = (TextView) view.findViewById(R.id.frankly_sdk_content);
        }

    }

    /**
     * Holder for rows that show a sender. tagBody is the text bindView writes to the content view,
     * and tagSenderId is the sender compared on user updates and fetch results.
     */
    private static abstract class UserBindableMessageViewHolder extends MessageViewHolder {

        final ImageView avatarImageView;
        final View avatarImageContainer;
        final TextView contentTextView;
        final TextView nameTextView;
        transient String tagBody;
        transient Long tagSenderId;

        UserBindableMessageViewHolder(View view) {
            super();
            avatarImageView = (ImageView) view.findViewById(R.id.frankly_sdk_avatar_image);
            avatarImageContainer = view.findViewById(R.id.frankly_sdk_avatar_image_container);
            contentTextView = (TextView) view.findViewById(R.id.frankly_sdk_content);
            nameTextView = (TextView) view.findViewById(R.id.frankly_sdk_name);
        }

    }

    /**
     * Adds the sticker image view, filled by Picasso in getStickerMessageView.
     */
    private static class StickerMessageViewHolder extends UserBindableMessageViewHolder {

        final ImageView stickerImageView;

        StickerMessageViewHolder(View view) {
            super(view);
            this.stickerImageView = (ImageView) view.findViewById(R.id.frankly_sdk_sticker_image);
        }

    }

    /**
     * Used for heading, unsupported and anchored rows; all of its fields come from the base class.
     */
    private static class TextMessageViewHolder extends UserBindableMessageViewHolder {

        TextMessageViewHolder(View view) {
            super(view);
        }

    }

}
