/*
 * Keeps chat messages in step between local storage and a remote message service, and is shared
 * through one process-wide instance. Each message is stored as two rows keyed by room id and room
 * message id: a common row in the message table and a content row in the image, sticker or text
 * table. Reads go to local storage first. An empty local result triggers a blocking network load,
 * while a non-empty one returns at once and queues a background refresh that the shared State flag
 * limits to one at a time. Writes merge by version, and changes are announced to listeners through
 * MessageBus.
 */
package com.sydania.franklysdk.service;

import android.content.Context;
import android.util.Pair;

import com.sydania.franklysdk.model.Room;
import com.sydania.franklysdk.model.message.ImageMessage;
import com.sydania.franklysdk.model.message.Message;
import com.sydania.franklysdk.model.message.StickerMessage;
import com.sydania.franklysdk.model.message.TextMessage;
import com.sydania.franklysdk.network.SignalHandler;
import com.sydania.franklysdk.service.bus.MessageBus;
import com.sydania.franklysdk.service.database.ImageMessageDatabaseManager;
import com.sydania.franklysdk.service.database.MessageDatabaseManager;
import com.sydania.franklysdk.service.database.StickerMessageDatabaseManager;
import com.sydania.franklysdk.service.database.TextMessageDatabaseManager;
import com.sydania.franklysdk.service.database.model.ImageMessageDatabaseObject;
import com.sydania.franklysdk.service.database.model.MessageDatabaseObject;
import com.sydania.franklysdk.service.database.model.RoomDatabaseObject;
import com.sydania.franklysdk.service.database.model.StickerMessageDatabaseObject;
import com.sydania.franklysdk.service.database.model.TextMessageDatabaseObject;
import com.sydania.franklysdk.service.database.modelconverter.MessageDatabaseModelConverter;
import com.sydania.franklysdk.service.database.modelconverter.RoomDatabaseModelConverter;
import com.sydania.franklysdk.service.network.MessageNetworkFacade;
import com.sydania.franklysdk.service.network.NetworkFacadeFactory;
import com.sydania.franklysdk.service.network.NetworkModelConverter;
import com.sydania.franklysdk.service.network.model.message.MessageNetworkObject;
import com.sydania.franklysdk.util.LogUtils;
import com.dortatra.databaselibrary.contentprovider.StorageModificationException;
import com.dortatra.databaselibrary.model.DatabaseObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps the messages repository and abstracts its storage and retrieval to local and/or remote
 * storage.
 */
public class MessageManager extends Manager {

    /**
     * Lazily created single instance, shared by every caller in the process.
     */
    private static MessageManager MESSAGE_MANAGER = null;

    /**
     * Synchronized so that two threads making the first call cannot build two instances. Only the
     * Context from the first call is used; later Context arguments are ignored.
     */
    public static synchronized MessageManager getInstance(final Context context) {
        if (MESSAGE_MANAGER == null) {
            MESSAGE_MANAGER = new MessageManager(context);
        }
        return MESSAGE_MANAGER;
    }

    /**
     * Page size used when a caller gives no count. getLocally(Room), which rereads a room after
     * replace, also uses it.
     */
    private static final int DEFAULT_NUMBER_OF_MESSAGES_TO_LOAD = 50;

    /**
     * Stores the content part of image messages; the common part lives in messageDatabaseManager.
     */
    private final ImageMessageDatabaseManager imageMessageDatabaseManager;
    /**
     * Holds the common row of every message (sender, dates, version, type). The per-type tables
     * are joined to it by room message id.
     */
    private final MessageDatabaseManager messageDatabaseManager;
    private final StickerMessageDatabaseManager stickerMessageDatabaseManager;
    private final TextMessageDatabaseManager textMessageDatabaseManager;

    /**
     * Remote side of delete, flag, read, create and update.
     */
    private final MessageNetworkFacade messageNetworkFacade;

    private final MessageBus messageBus;
    /**
     * Shared with every AllRoomMessagesRefresherRunnable so that at most one background refresh is
     * queued at a time.
     */
    private final State state = new State();

    private MessageManager(final Context context) {
        imageMessageDatabaseManager = ImageMessageDatabaseManager.getInstance(context);
        messageDatabaseManager = MessageDatabaseManager.getInstance(context);
        stickerMessageDatabaseManager = StickerMessageDatabaseManager.getInstance(context);
        textMessageDatabaseManager = TextMessageDatabaseManager.getInstance(context);

        messageNetworkFacade = NetworkFacadeFactory.createMessageNetworkFacade(context);

        messageBus = MessageBus.getInstance(context);
    }

    /**
     * Wipes all local message rows. The per-type tables are cleared before the common table, the
     * same order as the per-room overload.
     */
    public void clearLocalStorage() {
        imageMessageDatabaseManager.delete();
        stickerMessageDatabaseManager.delete();
        textMessageDatabaseManager.delete();

        messageDatabaseManager.delete();
    }

    /**
     * Removes only this room's rows. replace also calls it to empty a room after a failed write.
     */
    public void clearLocalStorage(final Room room) {
        final RoomDatabaseObject roomDatabaseObject = RoomDatabaseModelConverter.convert(room);

        imageMessageDatabaseManager.delete(roomDatabaseObject);
        stickerMessageDatabaseManager.delete(roomDatabaseObject);
        textMessageDatabaseManager.delete(roomDatabaseObject);

        messageDatabaseManager.delete(roomDatabaseObject);
    }

    /**
     * Deletes one message at a time, each with its own network call. An exception from one message
     * stops the rest of the list.
     */
    public void delete(final List<Message> messages) {
        for (final Message message : messages) {
            delete(message);
        }
    }

    /**
     * Issues the remote delete first, then removes the local content row, then the common row. The
     * common row's local id is read before that row is deleted, because that id is what bus
     * listeners receive.
     */
    public void delete(final Message message) {
        final MessageNetworkObject messageNetworkObject = NetworkModelConverter.convert(message);
        messageNetworkFacade.delete(messageNetworkObject);

        final Long roomId = message.getRoomId();
        final Long roomMessageId = message.getRoomMessageId();

        final Message.Type type = message.getType();
        // The message type picks which content table holds the row that is removed.
        switch (type) {
            case IMAGE: {
                final ImageMessageDatabaseObject imageMessageDatabaseObject = imageMessageDatabaseManager.get(roomId, roomMessageId);
                imageMessageDatabaseManager.delete(imageMessageDatabaseObject);
                break;
            }
            case STICKER: {
                final StickerMessageDatabaseObject stickerMessageDatabaseObject = stickerMessageDatabaseManager.get(roomId, roomMessageId);
                stickerMessageDatabaseManager.delete(stickerMessageDatabaseObject);
                break;
            }
            case TEXT: {
                final TextMessageDatabaseObject textMessageDatabaseObject = textMessageDatabaseManager.get(roomId, roomMessageId);
                textMessageDatabaseManager.delete(textMessageDatabaseObject);
                break;
            }
            default: {
                throw new IllegalArgumentException(new StringBuilder().append("Unknown message type found: \"").append(type).append("\".").toString());
            }
        }

        // The common row is removed after the content row, mirroring clearLocalStorage.
        final MessageDatabaseObject messageDatabaseObject = messageDatabaseManager.get(roomId, roomMessageId);
        final long deletedMessageId = messageDatabaseObject.getId();
        messageDatabaseManager.delete(messageDatabaseObject);

        messageBus.onDelete(deletedMessageId);
    }

    /**
     * Sends the flag to the network only. Nothing local changes and no bus event is raised, and an
     * IOException reaches the caller.
     */
    public void flag(final Message message) throws IOException {
        final MessageNetworkObject messageNetworkObject = NetworkModelConverter.convert(message);
        messageNetworkFacade.flag(messageNetworkObject);
    }

    /**
     * Loads the newest page of up to 50 messages, with no offset.
     */
    public List<Message> get(final Room room) {
        Message offsetMessage = null;
        Integer count = DEFAULT_NUMBER_OF_MESSAGES_TO_LOAD;

        // count is declared Integer, so this resolves to the private get(Room, Message, Integer)
        // rather than to a public int overload.
        return get(room, offsetMessage, count);
    }

    public List<Message> get(final Room room, final int count) {
        Message offsetMessage = null;

        // Boxing to Integer makes overload resolution pick the private worker. A plain int would
        // match the public int overload.
        return get(room, offsetMessage, Integer.valueOf(count));
    }

    public List<Message> get(final Room room, final Message offsetMessage) {
        Integer count = DEFAULT_NUMBER_OF_MESSAGES_TO_LOAD;

        return get(room, offsetMessage, count);
    }

    public List<Message> get(final Room room, final Message offsetMessage, final int count) {
        // With an Integer argument, Java picks get(Room, Message, Integer) in its first,
        // no-unboxing phase, so this method does not call itself.
        return get(room, offsetMessage, Integer.valueOf(count));
    }

    /**
     * Shared worker behind the public get overloads. When local storage returns nothing, the
     * caller blocks on getRemotely and gets whatever it stored. When local rows exist, they are
     * returned at once and a refresh runs on the executor, which delivers fresh results later
     * through messageBus.onChange. For example, opening an empty room performs a network read of
     * 50 messages, replaces the room's rows and returns them. On a network or storage failure the
     * list comes back empty.
     */
    private List<Message> get(final Room room, final Message offsetMessage, final Integer count) {
        List<Message> messages = getLocally(room, offsetMessage, count);

        int numberOfMessagesFound = messages.size();
        if (numberOfMessagesFound == 0) {
            List<Message> remotelyLoadedMessages = getRemotely(room, offsetMessage, count);
            // getRemotely returns what storage holds after saving, not the raw network list.
            messages.addAll(remotelyLoadedMessages);
        } else {
            final boolean refreshingAllRooms;
            // The flag is checked and set here in one step, before the runnable is queued, and
            // cleared only at the end of the runnable's run().
            synchronized (state) {
                refreshingAllRooms = state.isRefreshingAllRooms();
                state.setRefreshingAllRooms(true);
            }
            // While a refresh is in progress, a call for any room or offset queues nothing new; it
            // only gets its local rows back.
            if (!refreshingAllRooms) {

                final AllRoomMessagesRefresherRunnable allRoomMessagesRefresherRunnable;
                // Both constructors end up with the same fields; the five-argument one passes a
                // null offset to the six-argument one.
                if (offsetMessage == null) {
                    allRoomMessagesRefresherRunnable = new AllRoomMessagesRefresherRunnable(room, count, this, messageBus, state);
                } else {
                    allRoomMessagesRefresherRunnable = new AllRoomMessagesRefresherRunnable(room, offsetMessage, count, this, messageBus, state);
                }
                // Runs on the executor inherited from Manager. The runnable clears the flag set
                // above when it finishes.
                MODEL_REFRESHER_EXECUTOR.execute(allRoomMessagesRefresherRunnable);
            }
        }

        return messages;
    }

    /**
     * Counts only local rows, with no network call.
     */
    public int getCount(final Room room) {
        final RoomDatabaseObject roomDatabaseObject = RoomDatabaseModelConverter.convert(room);

        return messageDatabaseManager.getCount(roomDatabaseObject);
    }

    /**
     * Local-only read that rebuilds one image message from its common row and its image row.
     */
    public ImageMessage getImageMessage(final long roomId, final long roomMessageId) {
        ImageMessageDatabaseObject imageMessageDatabaseObject = imageMessageDatabaseManager.get(roomId, roomMessageId);
        MessageDatabaseObject messageDatabaseObject = messageDatabaseManager.get(roomId, roomMessageId);

        return MessageDatabaseModelConverter.convert(messageDatabaseObject, imageMessageDatabaseObject);
    }

    /**
     * Newest-page read used by replace to reread a room after writing. It is capped at 50 rows,
     * whatever was written.
     */
    private List<Message> getLocally(final Room room) {
        Message offsetMessage = null;
        Integer count = DEFAULT_NUMBER_OF_MESSAGES_TO_LOAD;

        return getLocally(room, offsetMessage, count);
    }

    /**
     * Pages through the common table, with or without an anchor message. It then groups the room
     * message ids by type, runs one batched query per content table and joins each content row
     * back to its common row through a map. The result holds all images first, then stickers, then
     * texts, not the order the common rows came back in. An empty page returns an empty list
     * without touching the content tables.
     */
    private List<Message> getLocally(final Room room, final Message offsetMessage, final Integer count) {
        final RoomDatabaseObject roomDatabaseObject = RoomDatabaseModelConverter.convert(room);

        final List<MessageDatabaseObject> messageDatabaseObjects;
        if (offsetMessage == null) {
            messageDatabaseObjects = messageDatabaseManager.get(roomDatabaseObject, count);
        } else {
            // Only the common row of the converted offset is used, as the anchor for the page
            // query.
            @SuppressWarnings("unchecked")
            final Pair<MessageDatabaseObject, ? extends DatabaseObject> databaseObjectPair = MessageDatabaseModelConverter.convert(offsetMessage);

            final MessageDatabaseObject offsetMessageDatabaseObject = databaseObjectPair.first;
            messageDatabaseObjects = messageDatabaseManager.get(roomDatabaseObject, offsetMessageDatabaseObject, count);
        }

        final List<Message> messages = new ArrayList<>();
        if (!messageDatabaseObjects.isEmpty()) {

            // The room id comes from the Room argument, which the content-table queries need
            // alongside the ids.
            final long roomId = room.getId();

            final List<Long> roomImageMessageIds = new ArrayList<>();
            final List<Long> roomStickerMessageIds = new ArrayList<>();
            final List<Long> roomTextMessageIds = new ArrayList<>();

            // Maps room message id to common row, so each content row can find its partner in
            // constant time.
            final Map<Long, MessageDatabaseObject> roomMessageIdMessageDatabaseObjects = new HashMap<>();
            for (final MessageDatabaseObject messageDatabaseObject : messageDatabaseObjects) {

                final Long roomMessageId = messageDatabaseObject.getRoomMessageId();

                final MessageDatabaseObject.Type type = messageDatabaseObject.getType();
                switch (type) {
                    case IMAGE:
                        roomImageMessageIds.add(roomMessageId);
                        break;
                    case STICKER:
                        roomStickerMessageIds.add(roomMessageId);
                        break;
                    case TEXT:
                        roomTextMessageIds.add(roomMessageId);
                        break;
                    default:
                        throw new IllegalArgumentException(new StringBuilder().append("Unknown message type found: \"").append(type).append("\".").toString());
                }

                roomMessageIdMessageDatabaseObjects.put(roomMessageId, messageDatabaseObject);
            }

            // Each content table is queried only when the page contains that type.
            if (!roomImageMessageIds.isEmpty()) {
                final List<ImageMessageDatabaseObject> imageMessageDatabaseObjects = imageMessageDatabaseManager.get(roomId, roomImageMessageIds);

                for (final ImageMessageDatabaseObject imageMessageDatabaseObject : imageMessageDatabaseObjects) {
                    final Long roomMessageId = imageMessageDatabaseObject.getRoomMessageId();

                    final MessageDatabaseObject messageDatabaseObject = roomMessageIdMessageDatabaseObjects.get(roomMessageId);

                    final ImageMessage imageMessage = MessageDatabaseModelConverter.convert(messageDatabaseObject, imageMessageDatabaseObject);
                    messages.add(imageMessage);
                }
            }
            if (!roomStickerMessageIds.isEmpty()) {
                final List<StickerMessageDatabaseObject> stickerMessageDatabaseObjects = stickerMessageDatabaseManager.get(roomId, roomStickerMessageIds);

                for (final StickerMessageDatabaseObject stickerMessageDatabaseObject : stickerMessageDatabaseObjects) {
                    final Long roomMessageId = stickerMessageDatabaseObject.getRoomMessageId();

                    final MessageDatabaseObject messageDatabaseObject = roomMessageIdMessageDatabaseObjects.get(roomMessageId);

                    final StickerMessage stickerMessage = MessageDatabaseModelConverter.convert(messageDatabaseObject, stickerMessageDatabaseObject);
                    messages.add(stickerMessage);
                }
            }
            if (!roomTextMessageIds.isEmpty()) {
                final List<TextMessageDatabaseObject> textMessageDatabaseObjects = textMessageDatabaseManager.get(roomId, roomTextMessageIds);

                for (final TextMessageDatabaseObject textMessageDatabaseObject : textMessageDatabaseObjects) {
                    final Long roomMessageId = textMessageDatabaseObject.getRoomMessageId();

                    final MessageDatabaseObject messageDatabaseObject = roomMessageIdMessageDatabaseObjects.get(roomMessageId);

                    final TextMessage textMessage = MessageDatabaseModelConverter.convert(messageDatabaseObject, textMessageDatabaseObject);
                    messages.add(textMessage);
                }
            }
        }

        return messages;
    }

    /**
     * Reads a page from the network, converts each entry and saves the results locally without
     * notifying listeners. Entries whose conversion throws IllegalArgumentException are logged and
     * skipped. An IOException or StorageModificationException is logged and yields an empty list.
     */
    private List<Message> getRemotely(final Room room, final Message offsetMessage, final Integer count) {
        final long roomId = room.getId();

        List<Message> messages = new ArrayList<>();
        List<Message> savedMessages = new ArrayList<>();
        try {
            List<MessageNetworkObject> messageNetworkObjects;
            if (offsetMessage == null) {
                messageNetworkObjects = messageNetworkFacade.read(roomId, count);
            } else {
                final MessageNetworkObject offsetMessageNetworkObject = NetworkModelConverter.convert(offsetMessage);
                messageNetworkObjects = messageNetworkFacade.read(roomId, offsetMessageNetworkObject, count);
            }

            for (final MessageNetworkObject messageNetworkObject : messageNetworkObjects) {
                try {
                    final Message message = NetworkModelConverter.convert(messageNetworkObject);
                    messages.add(message);
                } catch (final IllegalArgumentException illegalArgumentException) {
                    LogUtils.e(SignalHandler.class, "Failed to parse MessageNetworkObject.", illegalArgumentException);
                }
            }

            // With no offset, the page is treated as the room's latest state and replaces its
            // local rows; replace then returns a reread of up to 50 rows, even when count was,
            // say, 20. With an offset, the page is merged through save, which keeps only new or
            // newer versions.
            if (offsetMessage == null) {
                savedMessages = replace(messages, room, false);
            } else {
                savedMessages = save(messages, false);
            }
        } catch (final IOException ioException) {
            LogUtils.e(AllRoomMessagesRefresherRunnable.class, "Failed to retrieve the latest messages from the network.", ioException);
        } catch (final StorageModificationException storageModificationException) {
            LogUtils.e(AllRoomMessagesRefresherRunnable.class, "Failed to save the latest messages retrieved from the network to local storage.", storageModificationException);
        }

        return savedMessages;
    }

    /**
     * Local-only read that rebuilds one sticker message from its common row and its sticker row.
     */
    public StickerMessage getStickerMessage(final long roomId, final long roomMessageId) {
        StickerMessageDatabaseObject stickerMessageDatabaseObject = stickerMessageDatabaseManager.get(roomId, roomMessageId);
        MessageDatabaseObject messageDatabaseObject = messageDatabaseManager.get(roomId, roomMessageId);

        return MessageDatabaseModelConverter.convert(messageDatabaseObject, stickerMessageDatabaseObject);
    }

    /**
     * Local-only read that rebuilds one text message from its common row and its text row.
     */
    public TextMessage getTextMessage(final long roomId, final long roomMessageId) {
        TextMessageDatabaseObject textMessageDatabaseObject = textMessageDatabaseManager.get(roomId, roomMessageId);
        MessageDatabaseObject messageDatabaseObject = messageDatabaseManager.get(roomId, roomMessageId);

        return MessageDatabaseModelConverter.convert(messageDatabaseObject, textMessageDatabaseObject);
    }

    /**
     * Counts from local storage; the unread rule is applied by the database manager.
     */
    public int getUnreadMessageCount(final Room room) {
        final RoomDatabaseObject roomDatabaseObject = RoomDatabaseModelConverter.convert(room);

        return messageDatabaseManager.getUnreadMessageCount(roomDatabaseObject);
    }

    /**
     * Listens for changes to any message; see the message-specific overload below.
     */
    public void registerForChanges(final OnChangeListener<Message> onChangeListener) {
        messageBus.register(onChangeListener);
    }

    /**
     * Registration is per message, handled by MessageBus.
     */
    public void registerForChanges(final Message message, final OnChangeListener<Message> onChangeListener) {
        messageBus.register(message, onChangeListener);
    }

    /**
     * Public entry point, which notifies listeners with the reread messages.
     */
    public List<Message> replace(final List<Message> messages, final Room room) throws StorageModificationException {
        return replace(messages, room, true);
    }

    /**
     * Splits each message into a common row and a content row. It then replaces the room's rows
     * table by table: the common table first, then image, sticker and text. If any step throws
     * StorageModificationException, the room's local rows are all cleared before rethrowing, so
     * the room ends up empty rather than half replaced. On success it rereads the newest 50 rows,
     * which is what it returns and what it reports when notifyListeners is true.
     */
    private List<Message> replace(final List<Message> messages, final Room room, final boolean notifyListeners) throws StorageModificationException {
        final List<MessageDatabaseObject> messageDatabaseObjects = new ArrayList<>();

        final List<ImageMessageDatabaseObject> imageMessageDatabaseObjects = new ArrayList<>();
        final List<StickerMessageDatabaseObject> stickerMessageDatabaseObjects = new ArrayList<>();
        final List<TextMessageDatabaseObject> textMessageDatabaseObjects = new ArrayList<>();

        for (final Message message : messages) {

            final MessageDatabaseObject messageDatabaseObject;

            final Message.Type type = message.getType();
            switch (type) {
                case IMAGE:
                    // The cast assumes getType agrees with the runtime class; if not, a
                    // ClassCastException is thrown before any storage write.
                    final ImageMessage imageMessage = (ImageMessage) message;
                    final Pair<MessageDatabaseObject, ImageMessageDatabaseObject> imageMessageDatabaseObjectPair = MessageDatabaseModelConverter.convert(imageMessage);
                    messageDatabaseObject = imageMessageDatabaseObjectPair.first;

                    final ImageMessageDatabaseObject imageMessageDatabaseObject = imageMessageDatabaseObjectPair.second;
                    imageMessageDatabaseObjects.add(imageMessageDatabaseObject);
                    break;
                case STICKER:
                    final StickerMessage stickerMessage = (StickerMessage) message;
                    final Pair<MessageDatabaseObject, StickerMessageDatabaseObject> stickerMessageDatabaseObjectPair = MessageDatabaseModelConverter.convert(stickerMessage);
                    messageDatabaseObject = stickerMessageDatabaseObjectPair.first;

                    final StickerMessageDatabaseObject stickerMessageDatabaseObject = stickerMessageDatabaseObjectPair.second;
                    stickerMessageDatabaseObjects.add(stickerMessageDatabaseObject);
                    break;
                case TEXT:
                    final TextMessage textMessage = (TextMessage) message;
                    final Pair<MessageDatabaseObject, TextMessageDatabaseObject> textMessageDatabaseObjectPair = MessageDatabaseModelConverter.convert(textMessage);
                    messageDatabaseObject = textMessageDatabaseObjectPair.first;

                    final TextMessageDatabaseObject textMessageDatabaseObject = textMessageDatabaseObjectPair.second;
                    textMessageDatabaseObjects.add(textMessageDatabaseObject);
                    break;
                default:
                    throw new IllegalArgumentException(new StringBuilder().append("Unknown message type found: \"").append(type).append("\".").toString());
            }

            messageDatabaseObjects.add(messageDatabaseObject);
        }

        // Every list is built before the first write, so an unknown type throws while storage is
        // still untouched.
        final RoomDatabaseObject roomDatabaseObject = RoomDatabaseModelConverter.convert(room);

        try {
            messageDatabaseManager.replace(messageDatabaseObjects, roomDatabaseObject);

            imageMessageDatabaseManager.replace(imageMessageDatabaseObjects, roomDatabaseObject);
            stickerMessageDatabaseManager.replace(stickerMessageDatabaseObjects, roomDatabaseObject);
            textMessageDatabaseManager.replace(textMessageDatabaseObjects, roomDatabaseObject);
        } catch (final StorageModificationException storageModificationException) {
            clearLocalStorage(room);

            throw storageModificationException;
        }

        final List<Message> savedMessages = getLocally(room);
        if (notifyListeners) {
            messageBus.onChange(savedMessages);
        }

        return savedMessages;
    }

    /**
     * Public entry point, which notifies listeners with the messages that were actually written.
     */
    public List<Message> save(final List<Message> messages) {
        return save(messages, true);
    }

    /**
     * Messages that saveMessage rejects (null) are left out, so the result can be shorter than the
     * input, or empty. Listeners get the same filtered list.
     */
    private List<Message> save(final List<Message> messages, final boolean notifyListeners) {
        final List<Message> savedMessages = new ArrayList<>();
        for (final Message message : messages) {
            final Message savedMessage = saveMessage(message);
            if (savedMessage != null) {
                savedMessages.add(savedMessage);
            }
        }
        if (notifyListeners) {
            messageBus.onChange(savedMessages);
        }

        return savedMessages;
    }

    /**
     * Passes saveMessage's result straight to onChange. That result is null when the incoming
     * version is not newer than the stored one.
     */
    public void save(final Message message) {
        final Message savedMessage = saveMessage(message);
        messageBus.onChange(savedMessage);
    }

    /**
     * Writes a message unless a stored copy is as new or newer. If no common row exists, the
     * message is saved as given. If one exists, only a strictly higher version is taken. Then the
     * stored message is reloaded, its content field (URL or body) and version are overwritten, and
     * its other stored fields, such as sender and dates, are kept. For example, stored version 3
     * with incoming 4 saves the new body as version 4; incoming 3 or 2 writes nothing and returns
     * null.
     */
    private Message saveMessage(final Message message) {
        final long roomId = message.getRoomId();
        final long roomMessageId = message.getRoomMessageId();

        final Message messageToSave;

        final MessageDatabaseObject existingMessageDatabaseObject = messageDatabaseManager.get(roomId, roomMessageId);
        if (existingMessageDatabaseObject == null) {
            messageToSave = message;
        } else {
            final long oldVersion = existingMessageDatabaseObject.getVersion();
            final long newVersion = message.getVersion();
            // Equal versions count as stale, so replaying the same message is a no-op.
            if (newVersion > oldVersion) {
                // Set before the stored rows are converted below, so the message to save carries
                // the new version.
                existingMessageDatabaseObject.setVersion(newVersion);
                final Message existingMessage;

                final Message.Type type = message.getType();
                switch (type) {
                    case IMAGE: {

                        // The incoming type picks the content table; the stored row for that table
                        // is merged with the incoming URL.
                        final ImageMessageDatabaseObject existingImageMessageDatabaseObject = imageMessageDatabaseManager.get(roomId, roomMessageId);
                        existingMessage = MessageDatabaseModelConverter.convert(existingMessageDatabaseObject, existingImageMessageDatabaseObject);

                        final ImageMessage newImageMessage = (ImageMessage) message;
                        final String newImageUrlString = newImageMessage.getUrlString();
                        ((ImageMessage) existingMessage).setUrlString(newImageUrlString);

                        break;
                    }
                    case STICKER: {

                        // Same merge for stickers: the stored row is kept and only the URL comes
                        // from the incoming message.
                        final StickerMessageDatabaseObject existingStickerMessageDatabaseObject = stickerMessageDatabaseManager.get(roomId, roomMessageId);
                        existingMessage = MessageDatabaseModelConverter.convert(existingMessageDatabaseObject, existingStickerMessageDatabaseObject);

                        final StickerMessage newStickerMessage = (StickerMessage) message;
                        final String newStickerUrlString = newStickerMessage.getUrlString();
                        ((StickerMessage) existingMessage).setUrlString(newStickerUrlString);

                        break;
                    }
                    case TEXT: {

                        // Same merge for text: the stored row is kept and only the body comes from
                        // the incoming message.
                        final TextMessageDatabaseObject existingTextMessageDatabaseObject = textMessageDatabaseManager.get(roomId, roomMessageId);
                        existingMessage = MessageDatabaseModelConverter.convert(existingMessageDatabaseObject, existingTextMessageDatabaseObject);

                        final TextMessage newTextMessage = (TextMessage) message;
                        final String newBody = newTextMessage.getBody();
                        ((TextMessage) existingMessage).setBody(newBody);

                        break;
                    }
                    default:
                        throw new IllegalArgumentException(new StringBuilder().append("Unknown message type found: \"").append(type).append("\".").toString());
                }

                messageToSave = existingMessage;
            } else {
                messageToSave = null;
            }
        }

        final Message savedMessage;

        if(messageToSave == null) {
            savedMessage = null;
        } else {
            // The incoming message's type matches messageToSave's, because the merge above read
            // from the table chosen by that type.
            final Message.Type type = message.getType();
            @SuppressWarnings("unchecked")
            final Pair<MessageDatabaseObject, ? extends DatabaseObject> updatedMessageDatabaseObjectPair = MessageDatabaseModelConverter.convert(messageToSave);

            final MessageDatabaseObject updatedMessageDatabaseObject = updatedMessageDatabaseObjectPair.first;

            // The common row is saved before the content row. The returned message is rebuilt from
            // what both saves returned, not from the input.
            final MessageDatabaseObject savedMessageDatabaseObject = messageDatabaseManager.save(updatedMessageDatabaseObject);

            switch (type) {
                case IMAGE:
                    final ImageMessageDatabaseObject imageMessageDatabaseObject = (ImageMessageDatabaseObject) updatedMessageDatabaseObjectPair.second;

                    final ImageMessageDatabaseObject savedImageMessageDatabaseObject = imageMessageDatabaseManager.save(imageMessageDatabaseObject);
                    savedMessage = MessageDatabaseModelConverter.convert(savedMessageDatabaseObject, savedImageMessageDatabaseObject);

                    break;
                case STICKER:
                    final StickerMessageDatabaseObject stickerMessageDatabaseObject = (StickerMessageDatabaseObject) updatedMessageDatabaseObjectPair.second;

                    final StickerMessageDatabaseObject savedStickerMessageDatabaseObject = stickerMessageDatabaseManager.save(stickerMessageDatabaseObject);
                    savedMessage = MessageDatabaseModelConverter.convert(savedMessageDatabaseObject, savedStickerMessageDatabaseObject);

                    break;
                case TEXT:
                    final TextMessageDatabaseObject textMessageDatabaseObject = (TextMessageDatabaseObject) updatedMessageDatabaseObjectPair.second;

                    final TextMessageDatabaseObject savedTextMessageDatabaseObject = textMessageDatabaseManager.save(textMessageDatabaseObject);
                    savedMessage = MessageDatabaseModelConverter.convert(savedMessageDatabaseObject, savedTextMessageDatabaseObject);

                    break;
                default:
                    throw new IllegalArgumentException(new StringBuilder().append("Unknown message type found: \"").append(type).append("\".").toString());
            }
        }

        return savedMessage;
    }

    /**
     * Creates the message remotely and stores the server's reply, not the original, through
     * save(Message), which also notifies listeners. If create throws IOException, nothing is
     * stored.
     */
    public void send(final Message message) throws IOException {
        final MessageNetworkObject messageNetworkObject = NetworkModelConverter.convert(message);
        final MessageNetworkObject updatedMessageNetworkObject = messageNetworkFacade.create(messageNetworkObject);

        final Message updatedMessage = NetworkModelConverter.convert(updatedMessageNetworkObject);

        save(updatedMessage);
    }

    /**
     * Stops bus delivery to a listener added by either registerForChanges overload.
     */
    public void unregisterForChanges(final OnChangeListener<Message> onChangeListener) {
        messageBus.unregister(onChangeListener);
    }

    /**
     * Updates one message at a time; an exception stops the remaining ones.
     */
    public void update(final List<Message> messages) {
        for (final Message message : messages) {
            update(message);
        }
    }

    /**
     * Overwrites without a version check, unlike saveMessage. Sender and both dates are copied to
     * the common row, then the content field goes to its table through the typed overloads. The
     * network update follows, and the bus gets the caller's message, not a reread. Local writes
     * finish before the network call, and the message's version is not copied.
     */
    public void update(final Message message) {

        final long roomId = message.getRoomId();

        final Long roomMessageId = message.getRoomMessageId();
        final MessageDatabaseObject messageDatabaseObject = messageDatabaseManager.get(roomId, roomMessageId);

        final Long senderId = message.getSenderId();
        final Date sentOn = message.getSentOn();
        final Date modifiedOn = message.getModifiedOn();

        messageDatabaseObject.setSenderId(senderId);
        messageDatabaseObject.setSentOn(sentOn);
        messageDatabaseObject.setModifiedOn(modifiedOn);

        messageDatabaseManager.save(messageDatabaseObject);

        final Message.Type type = message.getType();
        switch (type) {
            case IMAGE:
                final ImageMessage imageMessage = (ImageMessage) message;
                // The static type ImageMessage selects the private update(ImageMessage), not this
                // method again.
                update(imageMessage);
                break;
            case STICKER:
                final StickerMessage stickerMessage = (StickerMessage) message;
                update(stickerMessage);
                break;
            case TEXT:
                final TextMessage textMessage = (TextMessage) message;
                update(textMessage);
                break;
            default:
                throw new IllegalArgumentException("Unknown message type found: \"" + type + "\".");
        }

        final MessageNetworkObject messageNetworkObject = NetworkModelConverter.convert(message);
        messageNetworkFacade.update(messageNetworkObject);

        messageBus.onChange(message);
    }

    /**
     * Copies only the URL into the stored image row.
     */
    private void update(final ImageMessage imageMessage) {
        final long roomId = imageMessage.getRoomId();

        final Long roomMessageId = imageMessage.getRoomMessageId();
        final ImageMessageDatabaseObject imageMessageDatabaseObject = imageMessageDatabaseManager.get(roomId, roomMessageId);

        final String urlString = imageMessage.getUrlString();
        imageMessageDatabaseObject.setImageUrlString(urlString);

        imageMessageDatabaseManager.save(imageMessageDatabaseObject);
    }

    /**
     * The sticker URL is stored through the row's image URL setter.
     */
    private void update(final StickerMessage stickerMessage) {
        final long roomId = stickerMessage.getRoomId();

        final Long roomMessageId = stickerMessage.getRoomMessageId();
        final StickerMessageDatabaseObject stickerMessageDatabaseObject = stickerMessageDatabaseManager.get(roomId, roomMessageId);

        final String urlString = stickerMessage.getUrlString();
        stickerMessageDatabaseObject.setImageUrlString(urlString);

        stickerMessageDatabaseManager.save(stickerMessageDatabaseObject);
    }

    /**
     * Copies only the body into the stored text row.
     */
    private void update(final TextMessage textMessage) {
        final long roomId = textMessage.getRoomId();

        final Long roomMessageId = textMessage.getRoomMessageId();
        final TextMessageDatabaseObject textMessageDatabaseObject = textMessageDatabaseManager.get(roomId, roomMessageId);

        final String body = textMessage.getBody();
        textMessageDatabaseObject.setBody(body);

        textMessageDatabaseManager.save(textMessageDatabaseObject);
    }

    /**
     * One background refresh for a room page. Being a static nested class, it holds the manager,
     * bus and shared State itself.
     */
    private static final class AllRoomMessagesRefresherRunnable implements Runnable {

        private final Room room;
        private final Message offsetMessage;
        private final int count;

        private final MessageManager messageManager;
        private final MessageBus messageBus;
        private final State state;

        public AllRoomMessagesRefresherRunnable(final Room room, final int count, final MessageManager messageManager, final MessageBus messageBus, final State state) {
            this(room, null, count, messageManager, messageBus, state);
        }

        public AllRoomMessagesRefresherRunnable(final Room room, final Message offsetMessage, final int count, final MessageManager messageManager, final MessageBus messageBus, final State state) {
            this.room = room;
            this.offsetMessage = offsetMessage;
            this.count = count;

            this.messageManager = messageManager;
            this.messageBus = messageBus;
            this.state = state;
        }

        @Override
        public void run() {
            // Calls the private getRemotely, which is reachable from a nested class. Because
            // getRemotely saves without notifying, the onChange below is the only announcement.
            final List<Message> savedMessages = messageManager.getRemotely(room, offsetMessage, count);
            messageBus.onChange(savedMessages);

            // Cleared after the bus call, so the next get with local rows can queue a new refresh.
            state.setRefreshingAllRooms(false);
        }
    }

    /**
     * Holds the refresh-in-progress flag. get checks and sets it under a lock on this object,
     * while the runnable clears it without the lock.
     */
    private static final class State {

        /**
         * volatile makes the runnable's unlocked reset visible to the thread that next checks the
         * flag in get.
         */
        private volatile boolean refreshingAllRooms = false;

        public boolean isRefreshingAllRooms() {
            return refreshingAllRooms;
        }

        public void setRefreshingAllRooms(final boolean refreshingAllRooms) {
            this.refreshingAllRooms = refreshingAllRooms;
        }
    }
}
