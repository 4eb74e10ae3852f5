/*
 * Routes incoming signal packets by their path segments to handlers that turn payloads into model
 * objects, write them to the local database and announce the result. handleSignal is the single
 * entry point: it tests the packet path against four fixed patterns, where null segments are
 * wildcards, and calls the handler for the first match. Room, message and ban info changes are
 * saved through the database managers and then published on the room, message or ban info bus.
 * Room counts are not stored and are only sent as a local broadcast. The one shared instance keeps
 * the context and buses it was created with.
 */
package com.sydania.franklysdk.network;

import android.content.Context;
import android.util.Pair;

import com.sydania.franklysdk.model.BanInfo;
import com.sydania.franklysdk.model.Room;
import com.sydania.franklysdk.model.RoomCounts;
import com.sydania.franklysdk.model.message.Message;
import com.sydania.franklysdk.network.packet.SignalPacket;
import com.sydania.franklysdk.network.packet.payload.Payload;
import com.sydania.franklysdk.service.bus.BanInfoBus;
import com.sydania.franklysdk.service.bus.MessageBus;
import com.sydania.franklysdk.service.bus.RoomBus;
import com.sydania.franklysdk.service.database.BanInfoDatabaseManager;
import com.sydania.franklysdk.service.database.ImageMessageDatabaseManager;
import com.sydania.franklysdk.service.database.MessageDatabaseManager;
import com.sydania.franklysdk.service.database.RoomDatabaseManager;
import com.sydania.franklysdk.service.database.StickerMessageDatabaseManager;
import com.sydania.franklysdk.service.database.SubscriptionDatabaseManager;
import com.sydania.franklysdk.service.database.TextMessageDatabaseManager;
import com.sydania.franklysdk.service.database.model.BanInfoDatabaseObject;
import com.sydania.franklysdk.service.database.model.ImageMessageDatabaseObject;
import com.sydania.franklysdk.service.database.model.MessageDatabaseObject;
import com.sydania.franklysdk.service.database.model.RoomDatabaseObject;
import com.sydania.franklysdk.service.database.model.StickerMessageDatabaseObject;
import com.sydania.franklysdk.service.database.model.SubscriptionDatabaseObject;
import com.sydania.franklysdk.service.database.model.TextMessageDatabaseObject;
import com.sydania.franklysdk.service.database.modelconverter.BanInfoDatabaseModelConverter;
import com.sydania.franklysdk.service.database.modelconverter.MessageDatabaseModelConverter;
import com.sydania.franklysdk.service.database.modelconverter.RoomDatabaseModelConverter;
import com.sydania.franklysdk.service.network.NetworkModelConverter;
import com.sydania.franklysdk.service.network.model.BanInfoNetworkObject;
import com.sydania.franklysdk.service.network.model.RoomCountsNetworkObject;
import com.sydania.franklysdk.service.network.model.RoomNetworkObject;
import com.sydania.franklysdk.service.network.model.message.MessageNetworkObject;
import com.sydania.franklysdk.util.LocalBroadcastHelper;
import com.sydania.franklysdk.util.LogUtils;
import com.dortatra.databaselibrary.model.DatabaseObject;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Handles deserializing and analyzing parsed signals.
 *
 */
public class SignalHandler {

    private static SignalHandler signalHandler = null;

    /**
     * Lazily creates the shared instance; synchronized so that two threads calling at once cannot
     * each build one. Only the context from the first call is kept, and the context passed on any
     * later call is ignored.
     */
    public synchronized static SignalHandler getInstance(Context context) {
        if (SignalHandler.signalHandler == null) {
            SignalHandler.signalHandler = new SignalHandler(context);
        }

        return SignalHandler.signalHandler;
    }

    private final Context context;

    private final BanInfoBus banInfoBus;

    private final MessageBus messageBus;

    private final RoomBus roomBus;

    /**
     * Each bus is fetched once here and reused for every signal this instance handles.
     */
    private SignalHandler(Context context) {
        this.context = context;

        this.banInfoBus = BanInfoBus.getInstance(context);

        this.messageBus = MessageBus.getInstance(context);

        this.roomBus = RoomBus.getInstance(context);
    }

    /**
     * Path templates in which a null element matches any single segment, such as a room or user
     * ID. The four templates are disjoint, because they differ in length or in a fixed segment, so
     * a path can match at most one of them.
     */
    private static final class Pattern {

        private static final List<String> BAN_INFO = Arrays.asList("users", null, "ban");

        private static final List<String> ROOM = Arrays.asList("rooms", null);

        private static final List<String> ROOM_COUNT = Arrays.asList("rooms", null, "count");

        private static final List<String> ROOM_MESSAGE = Arrays.asList("rooms", null, "messages", null);

    }

    /**
     * Matches only when both lists have the same length and every non-null pattern element equals
     * the path element at that position. For example, the pattern ["rooms", null, "count"] matches
     * ["rooms", "42", "count"] but not ["rooms", "42"], because the sizes differ. A null path
     * element matches only a null pattern element, because a non-null pattern element does not
     * equal null.
     */
    private static boolean matchPath(List<String> pattern, List<String> path) {
        boolean matchesPath = false;

        if (pattern.size() == path.size()) {
            matchesPath = true;

            Iterator<String> patternIterator = pattern.iterator();

            Iterator<String> pathIterator = path.iterator();

            // The loop stops at the first mismatch, and the two iterators advance in step because
            // the sizes are known to be equal.
            while (matchesPath && patternIterator.hasNext()) {
                String patternItem = patternIterator.next();

                String pathItem = pathIterator.next();

                if (patternItem != null && !patternItem.equals(pathItem)) {
                    matchesPath = false;
                }
            }
        }

        return matchesPath;
    }

    public void handleSignal(SignalPacket signalPacket) {
        List<String> path = signalPacket.getPath();

        // The templates are disjoint, so the order of these checks does not change which handler
        // runs. Only a bare room path also depends on the packet type.
        if (matchPath(Pattern.ROOM_MESSAGE, path)) {
            handleRoomMessageSignal(signalPacket);
        } else if (matchPath(Pattern.ROOM_COUNT, path)) {
            handleRoomCountSignal(signalPacket);
        } else if (matchPath(Pattern.ROOM, path)) {
            SignalPacket.Type type = signalPacket.getType();

            // NumberFormatException is a subclass of IllegalArgumentException, so a non-numeric
            // room ID lands in this catch. The same catch handles the row-count errors thrown by
            // the delete handler.
            if (type == SignalPacket.Type.DELETE) {
                try {
                    handleRoomDeletedSignal(signalPacket);
                } catch (IllegalArgumentException illegalArgumentException) {
                    LogUtils.e(SignalHandler.class, "Failed to properly handle room delete signal.", illegalArgumentException);
                }
            } else if (type == SignalPacket.Type.PUSH) {
                handleRoomCreatedOrUpdatedSignal(signalPacket);
            } else {
                // A room path whose type is neither DELETE nor PUSH is only logged and has no
                // other effect.
                LogUtils.d(SignalHandler.class, "Unexpected room path: " + signalPacket);
            }
        } else if (matchPath(Pattern.BAN_INFO, path)) {
            // As with room deletion, a non-numeric user ID in the path surfaces here as an
            // IllegalArgumentException and is logged.
            try {
                handleUserBanInfoChangedSignal(signalPacket);
            } catch (IllegalArgumentException illegalArgumentException) {
                LogUtils.e(SignalHandler.class, "Failed to properly handle ban info signal.", illegalArgumentException);
            } catch (ParseException parseException) {
                LogUtils.e(SignalHandler.class, "Failed to properly handle the result of querying for the user related to the ban info signal.", parseException);
            } catch (IOException ioException) {
                LogUtils.e(SignalHandler.class, "Failed to retrieve the user related to the ban info signal.", ioException);
            }
        } else {
            LogUtils.d(SignalHandler.class, "Unexpected path: " + signalPacket);
        }
    }

    /**
     * The user ID is taken from the second path segment, so ["users", "17", "ban"] yields 17. It
     * is set on the network object before conversion, so the BanInfo is built with that ID.
     */
    private void handleUserBanInfoChangedSignal(SignalPacket signalPacket) throws IllegalArgumentException, IOException, ParseException {
        List<String> path = signalPacket.getPath();

        String userIdString = path.get(1);

        long userId = Long.parseLong(userIdString);

        Payload payload = signalPacket.getPayload();

        BanInfoNetworkObject banInfoNetworkObject = payload.toObject(BanInfoNetworkObject.class);

        banInfoNetworkObject.setUserId(userId);

        BanInfo banInfo = NetworkModelConverter.convert(banInfoNetworkObject);

        BanInfoDatabaseManager banInfoDatabaseManager = BanInfoDatabaseManager.getInstance(context);

        BanInfoDatabaseObject cachedBanInfoDatabaseObject = banInfoDatabaseManager.getByUserId(userId);

        BanInfoDatabaseObject banInfoDatabaseObject;

        // If no row is stored for the user, a new one is built from the converted BanInfo.
        // Otherwise the stored row is reused, and only its banned flag and modification time are
        // overwritten, so its other fields stay as stored.
        if (cachedBanInfoDatabaseObject == null) {
            banInfoDatabaseObject = BanInfoDatabaseModelConverter.convert(banInfo);
        } else {
            banInfoDatabaseObject = cachedBanInfoDatabaseObject;
            banInfoDatabaseObject.setBanned(banInfo.isBanned());
            banInfoDatabaseObject.setModifiedOn(banInfo.getModifiedOn());
        }

        BanInfoDatabaseObject savedBanInfoDatabaseObject = banInfoDatabaseManager.save(banInfoDatabaseObject);

        // Listeners hear about the change only when save returns a row, and they get the BanInfo
        // rebuilt from that returned row rather than the one parsed from the payload.
        if (savedBanInfoDatabaseObject != null) {
            BanInfo savedBanInfo = BanInfoDatabaseModelConverter.convert(savedBanInfoDatabaseObject);

            banInfoBus.onChange(savedBanInfo);
        }
    }

    /**
     * Room counts are never written to the database. They are parsed and then sent only as a local
     * broadcast keyed by the room ID from the path, so ["rooms", "42", "count"] broadcasts for
     * room 42. Nothing in this method catches parse errors, so a non-numeric ID propagates out of
     * handleSignal.
     */
    private void handleRoomCountSignal(SignalPacket signalPacket) {
        List<String> path = signalPacket.getPath();

        String roomIdString = path.get(1);

        long roomId = Long.parseLong(roomIdString);

        Payload payload = signalPacket.getPayload();

        RoomCountsNetworkObject roomCountsNetworkObject = payload.toObject(RoomCountsNetworkObject.class);

        RoomCounts roomCounts = NetworkModelConverter.convert(roomCountsNetworkObject);

        LocalBroadcastHelper.broadcastRoomCount(context, roomId, roomCounts);
    }

    /**
     * Unlike the other room handlers, the room ID comes from the payload rather than from the
     * path. The room row is saved first, and its subscription is then looked up against that row.
     */
    private void handleRoomCreatedOrUpdatedSignal(SignalPacket signalPacket) {
        Payload payload = signalPacket.getPayload();

        RoomNetworkObject roomNetworkObject = payload.toObject(RoomNetworkObject.class);

        Room room = NetworkModelConverter.convert(roomNetworkObject);

        RoomDatabaseObject roomDatabaseObject = RoomDatabaseModelConverter.convert(room);

        RoomDatabaseManager roomDatabaseManager = RoomDatabaseManager.getInstance(context);

        RoomDatabaseObject savedRoomDatabaseObject = roomDatabaseManager.save(roomDatabaseObject);

        // When save returns null, the unsaved row built from the payload is used for the
        // subscription lookup and for the final Room.
        if (savedRoomDatabaseObject == null) {
            savedRoomDatabaseObject = roomDatabaseObject;
        }

        SubscriptionDatabaseManager subscriptionDatabaseManager = SubscriptionDatabaseManager.getInstance(context);

        SubscriptionDatabaseObject savedSubscriptionDatabaseObject = null;

        boolean saved = false;

        // The subscription is re-read on every pass. A save that throws IllegalArgumentException
        // for a stale version, one older than the stored row's, is retried with the latest row.
        // Any other such failure ends the loop, and the stored row is used as it is.
        while (!saved) {
            SubscriptionDatabaseObject cachedSubscriptionDatabaseObject = subscriptionDatabaseManager.get(savedRoomDatabaseObject);

            boolean subscribed = roomNetworkObject.isSubscribed();

            SubscriptionDatabaseObject subscriptionDatabaseObject;

            // The subscribed flag always comes from the payload. A missing subscription is created
            // with the payload's room ID, and an existing one keeps its stored fields except for
            // that flag.
            if (cachedSubscriptionDatabaseObject == null) {
                Long roomId = roomNetworkObject.getId();
                subscriptionDatabaseObject = new SubscriptionDatabaseObject(roomId, subscribed);
            } else {
                subscriptionDatabaseObject = cachedSubscriptionDatabaseObject;
                subscriptionDatabaseObject.setSubscribed(subscribed);
            }

            try {
                savedSubscriptionDatabaseObject = subscriptionDatabaseManager.save(subscriptionDatabaseObject);
                saved = true;
            } catch (IllegalArgumentException illegalArgumentException) {
                // The version read here is that of the object whose save just failed. The room ID
                // used in the log messages comes from the unsaved room row.
                Long version = subscriptionDatabaseObject.getVersion();
                Long roomId = roomDatabaseObject.getId();
                if (!subscriptionDatabaseManager.isStoredNewerThan(savedRoomDatabaseObject, version)) {
                    LogUtils.e(SignalHandler.class, "Failed to save subscription for room with ID " + roomId + ".", illegalArgumentException);
                    break;
                }

                LogUtils.w(SignalHandler.class, "Attempted to save stale subscription with version " + version + " for room with ID " + roomId + ".  Retrying with latest data...", illegalArgumentException);
            }
        }

        // The loop ends with a null result only when it broke out after a failed save, and this
        // fallback reads the stored subscription instead. That lookup can itself return null when
        // no subscription row exists.
        if (savedSubscriptionDatabaseObject == null) {
            savedSubscriptionDatabaseObject = subscriptionDatabaseManager.get(savedRoomDatabaseObject);
        }

        // The Room sent to listeners combines the stored room row with its subscription.
        Room savedRoom = RoomDatabaseModelConverter.convert(savedRoomDatabaseObject, savedSubscriptionDatabaseObject);

        roomBus.onChange(savedRoom);
    }

    /**
     * The room ID comes from the second path segment. If no room row is stored for that ID,
     * nothing is deleted and no event is sent.
     */
    private void handleRoomDeletedSignal(SignalPacket signalPacket) {
        List<String> path = signalPacket.getPath();

        String roomIdString = path.get(1);

        long roomId = Long.parseLong(roomIdString);

        RoomDatabaseManager roomDatabaseManager = RoomDatabaseManager.getInstance(context);

        RoomDatabaseObject roomDatabaseObject = roomDatabaseManager.get(roomId);

        if (roomDatabaseObject != null) {
            // Dependent rows go first: the subscription, if there is one, and then the room's
            // messages. After that the room row itself is deleted.
            SubscriptionDatabaseManager subscriptionDatabaseManager = SubscriptionDatabaseManager.getInstance(context);

            SubscriptionDatabaseObject subscriptionDatabaseObject = subscriptionDatabaseManager.get(roomDatabaseObject);

            if (subscriptionDatabaseObject != null) {
                subscriptionDatabaseManager.delete(subscriptionDatabaseObject);
            }

            MessageDatabaseManager messageDatabaseManager = MessageDatabaseManager.getInstance(context);

            messageDatabaseManager.delete(roomDatabaseObject);

            int rowsDeleted = roomDatabaseManager.delete(roomDatabaseObject);

            // Exactly one deleted row leads to roomBus.onDelete. Zero rows, or more than one,
            // throws an IllegalArgumentException for handleSignal to log, and in those cases
            // listeners are not told. By that point the subscription and messages have already
            // been deleted.
            if (rowsDeleted != 0) {
                if (rowsDeleted > 1) {
                    throw new IllegalArgumentException("Managed to delete multiple rooms with ID '" + roomId + "'.");
                }

                roomBus.onDelete(roomId);
            } else {
                throw new IllegalArgumentException("Unable to delete room with ID '" + roomId + "'.");
            }
        }
    }

    /**
     * Payload parsing happens outside the try block, so only exceptions from conversion, saving
     * and type dispatch are caught and logged here.
     */
    private void handleRoomMessageSignal(SignalPacket signalPacket) {
        Payload payload = signalPacket.getPayload();

        MessageNetworkObject messageNetworkObject = payload.toObject(MessageNetworkObject.class);

        try {
            Message message = NetworkModelConverter.convert(messageNetworkObject);

            // The pair holds the common message row first and a type-specific row second. The
            // common row is saved before the switch, so it is written even when the type turns out
            // to be unknown.
            Pair<MessageDatabaseObject, ? extends DatabaseObject> messageDatabaseObjectPair = MessageDatabaseModelConverter.convert(message);

            MessageDatabaseObject messageDatabaseObject = messageDatabaseObjectPair.first;

            MessageDatabaseManager messageDatabaseManager = MessageDatabaseManager.getInstance(context);

            MessageDatabaseObject savedMessageDatabaseObject = messageDatabaseManager.save(messageDatabaseObject);

            Message.Type messageType = message.getType();

            Message savedMessage;

            // The type taken from the converted message decides how the second row of the pair is
            // cast and which manager saves it. Each branch then rebuilds the Message from both
            // saved rows. If the type and the second row's class did not agree, the cast would
            // throw ClassCastException, which this catch does not handle.
            switch (messageType) {
                case IMAGE:
                    ImageMessageDatabaseObject imageMessageDatabaseObject = (ImageMessageDatabaseObject) messageDatabaseObjectPair.second;

                    ImageMessageDatabaseManager imageMessageDatabaseManager = ImageMessageDatabaseManager.getInstance(context);

                    ImageMessageDatabaseObject savedImageMessageDatabaseObject = imageMessageDatabaseManager.save(imageMessageDatabaseObject);

                    savedMessage = MessageDatabaseModelConverter.convert(savedMessageDatabaseObject, savedImageMessageDatabaseObject);

                    break;
                case STICKER:
                    StickerMessageDatabaseObject stickerMessageDatabaseObject = (StickerMessageDatabaseObject) messageDatabaseObjectPair.second;

                    StickerMessageDatabaseManager stickerMessageDatabaseManager = StickerMessageDatabaseManager.getInstance(context);

                    StickerMessageDatabaseObject savedStickerMessageDatabaseObject = stickerMessageDatabaseManager.save(stickerMessageDatabaseObject);

                    savedMessage = MessageDatabaseModelConverter.convert(savedMessageDatabaseObject, savedStickerMessageDatabaseObject);

                    break;
                case TEXT:
                    TextMessageDatabaseObject textMessageDatabaseObject = (TextMessageDatabaseObject) messageDatabaseObjectPair.second;

                    TextMessageDatabaseManager textMessageDatabaseManager = TextMessageDatabaseManager.getInstance(context);

                    TextMessageDatabaseObject savedTextMessageDatabaseObject = textMessageDatabaseManager.save(textMessageDatabaseObject);

                    savedMessage = MessageDatabaseModelConverter.convert(savedMessageDatabaseObject, savedTextMessageDatabaseObject);

                    break;
                default:
                    // This IllegalArgumentException is caught just below, so an unknown type is
                    // logged and messageBus is not called.
                    throw new IllegalArgumentException("Unknown message type found: \"" + messageType + "\".");
            }

            messageBus.onChange(savedMessage);
        } catch (IllegalArgumentException illegalArgumentException) {
            LogUtils.e(SignalHandler.class, "Failed to parse MessageNetworkObject.", illegalArgumentException);
        }
    }

}
