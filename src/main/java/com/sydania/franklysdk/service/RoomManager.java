package com.sydania.franklysdk.service;

import android.content.Context;

import com.sydania.franklysdk.authenticate.Authenticator;
import com.sydania.franklysdk.model.Room;
import com.sydania.franklysdk.model.RoomCounts;
import com.sydania.franklysdk.model.User;
import com.sydania.franklysdk.service.bus.RoomBus;
import com.sydania.franklysdk.service.database.RoomDatabaseManager;
import com.sydania.franklysdk.service.database.SubscriptionDatabaseManager;
import com.sydania.franklysdk.service.database.model.RoomDatabaseObject;
import com.sydania.franklysdk.service.database.model.SubscriptionDatabaseObject;
import com.sydania.franklysdk.service.database.modelconverter.RoomDatabaseModelConverter;
import com.sydania.franklysdk.service.network.NetworkFacadeFactory;
import com.sydania.franklysdk.service.network.NetworkModelConverter;
import com.sydania.franklysdk.service.network.RoomNetworkFacade;
import com.sydania.franklysdk.service.network.model.RoomCountsNetworkObject;
import com.sydania.franklysdk.service.network.model.RoomNetworkObject;
import com.sydania.franklysdk.util.LogUtils;
import com.dortatra.databaselibrary.contentprovider.StorageModificationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This class is used to manage the rooms in the Frankly platform.
 * </p>
 */
public class RoomManager extends Manager {

    /**
     * The singleton instance of this class.
     */
    private static RoomManager ROOM_MANAGER = null;

    /**
     * The gets, saves, deletes, updates, and lists the {@link Room}s in the local storage.
     */
    private final RoomDatabaseManager roomDatabaseManager;

    /**
     * The retrieves, creates, updates, and deletes the {@link Room}s on the network.
     */
    private final RoomNetworkFacade roomNetworkFacade;

    /**
     * The gets, saves, and deletes the subscriptions information about the {@link Room}s
     * in the local storage.
     */
    private final SubscriptionDatabaseManager subscriptionDatabaseManager;

    /**
     * The registers, unregisters, informs, and removes the {@link OnChangeListener}s from the
     * collection of {@link OnChangeListener}s interested in changes with regards to {@link
     * Room}s.
     */
    private final RoomBus roomBus;

    /**
     * A convenience instance of the authenticator
     */
    private final Authenticator authenticator;

    /**
     * Used to acquire the singleton instance of this class.
     *
     * @param context The context on which to perform the operations
     * @return The singleton instance of this class
     */
    public static synchronized RoomManager getInstance(Context context) {
        // Synchronized so that concurrent first calls create only one manager. Only the first
        // caller's context is used; contexts passed later are ignored.
        if (ROOM_MANAGER == null) {
            ROOM_MANAGER = new RoomManager(context);
        }

        return ROOM_MANAGER;
    }

    /**
     * Creates instances of the object
     */
    private RoomManager(Context context) {
        // Every collaborator is fetched once from the first context and shared by all callers.
        this.authenticator = Authenticator.getInstance(context);
        this.roomDatabaseManager = RoomDatabaseManager.getInstance(context);
        this.roomNetworkFacade = NetworkFacadeFactory.createRoomNetworkFacade(context);
        this.subscriptionDatabaseManager = SubscriptionDatabaseManager.getInstance(context);
        this.roomBus = RoomBus.getInstance(context);
    }

    /**
     * <p>
     * <i>Boots</i> the user from the room.
     * </p>
     * <p>
     * This works like the {@link #leave(Room)} method does except that it applies to the
     * specified user rather than the current user.
     * </p>
     *
     * @param user The user to boot
     * @param room The room the user is to be booted from
     * @throws IOException Thrown if an I/O error occurred while booting the user from the room
     */
    public void boot(User user, Room room) throws IOException {
        long booteeId = user.getId();
        // Room IDs are Long; unboxing a null ID from an unsaved room throws NullPointerException.
        long roomId = room.getId();
        leave(booteeId, roomId);
    }

    /**
     * Used to clear the subscription/room data stored in the local storage.
     */
    public void clearLocalStorage() {
        clearRoomLocalStorage();
        clearSubscriptionLocalStorage();
    }

    /**
     * This also clears subscriptions, so clearLocalStorage runs the subscription delete twice.
     */
    public void clearRoomLocalStorage() {
        roomDatabaseManager.delete();
        subscriptionDatabaseManager.delete();
    }

    public void clearSubscriptionLocalStorage() {
        subscriptionDatabaseManager.delete();
    }

    /**
     * Used to <i>create</i> (store) the specified room.
     *
     * @param room The room the create
     * @throws IOException              Thrown if an I/O error occurred while saving the room
     * @throws IllegalArgumentException Thrown if the specified room was already saved
     */
    public void create(Room room) throws IOException, IllegalArgumentException {
        // The room cannot be already saved
        Long id = room.getId();
        // A non-null ID marks a room that was already created. Only a room with a null ID may be
        // sent to the server.
        if (id != null) {
            throw new IllegalArgumentException(
                    "The room has already been created.");
        }

        // First create the room on the network
        RoomNetworkObject networkRoom = NetworkModelConverter
                .convert(room);
        // The server is called first so that the local rows use the ID the server assigns.
        networkRoom = roomNetworkFacade.create(networkRoom);

        // The room was successfully saved on the network, now update the local copy
        Room createdRoom = NetworkModelConverter.convert(networkRoom);

        RoomDatabaseObject roomDatabaseObject = RoomDatabaseModelConverter
                .convert(createdRoom);
        roomDatabaseObject = roomDatabaseManager.save(roomDatabaseObject);

        // Check if the room is subscribed
        boolean subscribed = room.isSubscribed();

        // Update the subscription map using the ID assigned to the created room
        SubscriptionDatabaseObject subscriptionDatabaseObject =
                new SubscriptionDatabaseObject(createdRoom.getId(), subscribed);

        // The subscription row is keyed by the server-assigned ID, but its flag comes from the
        // caller's room.
        subscriptionDatabaseObject = subscriptionDatabaseManager
                .save(subscriptionDatabaseObject);

        // Inform any listeners interested in updates to the room the update occurred
        Room changedRoom = RoomDatabaseModelConverter.convert(roomDatabaseObject,
                subscriptionDatabaseObject);
        roomBus.onChange(changedRoom);
    }

    /**
     * Deletes each of the specified rooms from the server and local storage.
     *
     * @param rooms The rooms to delete
     * @see #delete(Room)
     */
    public void delete(List<Room> rooms) {
        for (Room room : rooms) {
            delete(room);
        }
    }

    /**
     * Deletes the specified room from the server and local storage.
     *
     * @param room The room to delete
     * @throws IllegalArgumentException Thrown if the room or its subscription information is
     *                                  currently not in the local storage
     */
    public void delete(Room room) {
        // First delete the room from the server
        RoomNetworkObject roomNetworkObject =
                NetworkModelConverter.convert(room);
        // The server delete happens before any local check. If a check below throws, the room is
        // already gone from the server and listeners are not informed.
        roomNetworkFacade.delete(roomNetworkObject);

        // Everything so far has occurred (information deleted from the server), now update
        // the local data
        RoomDatabaseObject roomDatabaseObject =
                RoomDatabaseModelConverter.convert(room);
        // The subscription is looked up before the room row is deleted, using the same database
        // object.
        SubscriptionDatabaseObject subscriptionDatabaseObject = subscriptionDatabaseManager
                .get(roomDatabaseObject);

        // Exactly one stored row must be removed. Zero or several rows are treated as an unknown
        // room.
        int roomsDeleted = roomDatabaseManager.delete(roomDatabaseObject);
        if (roomsDeleted != 1) {
            throw new IllegalArgumentException(
                    "Room with ID '" + room.getId() + "' not stored.");
        }

        int subscriptionInformationDeleted = subscriptionDatabaseManager
                .delete(subscriptionDatabaseObject);
        if (subscriptionInformationDeleted != 1) {
            throw new IllegalArgumentException(
                    "Room with ID '" + room.getId() + "' did not have " +
                            "any subscription information stored.");
        }

        // Now update the listeners with regards to the removed room
        long roomId = room.getId();
        roomBus.onDelete(roomId);
    }

    /**
     * Used to delete all rooms from the server and the local storage.
     */
    public void deleteAll() {
        // First delete the rooms from network and local storage
        List<RoomDatabaseObject> databaseRoomList = roomDatabaseManager.get();
        // Each stored room is rebuilt with its subscription and deleted on the server one at a
        // time. Local rows are only cleared after the loop finishes.
        for (RoomDatabaseObject roomDatabaseObject : databaseRoomList) {
            SubscriptionDatabaseObject subscriptionDatabaseObject = subscriptionDatabaseManager
                    .get(roomDatabaseObject);
            Room room = RoomDatabaseModelConverter.convert(roomDatabaseObject,
                    subscriptionDatabaseObject);
            RoomNetworkObject roomNetworkObject =
                    NetworkModelConverter.convert(room);
            roomNetworkFacade.delete(roomNetworkObject);
        }
        // Only the room rows are cleared here; subscription rows are left as they are.
        roomDatabaseManager.delete();

        // Now inform the listeners that the rooms were deleted
        for (RoomDatabaseObject roomDatabaseObject : databaseRoomList) {
            // The IDs come from the list read before the local delete, so listeners still learn
            // which rooms were removed.
            roomBus.onDelete(roomDatabaseObject.getId());
        }
    }

    /**
     * <p>
     * Returns the rooms to which the current user belongs.  If there are no rooms to which this
     * user belongs, then an empty list is returned.  The rooms are read from the local storage
     * first.  If any rooms are retrieved from the local storage, then the server is
     * asynchronously contacted to update the local storage with any changes to these rooms.
     * </p>
     *
     * @return The rooms to which the current user belongs
     * @throws StorageModificationException Thrown if an error occurs while processing the locally
     *                                      stored rooms
     * @throws IOException                  Thrown if an unrecoverable error occurs while
     *                                      retrieving the rooms from the network and there are
     *                                      no locally stored rooms
     * @see #get(long)
     */
    public List<Room> get() throws StorageModificationException, IOException {
        List<Room> rooms = getLocally();

        // With nothing stored locally, the network is read synchronously and any IOException
        // reaches the caller. Otherwise the local rooms are returned at once and refreshed in the
        // background.
        if (rooms.isEmpty()) {
            // No rooms locally retrieved, search for them remotely
            List<Room> remoteRooms = getRemotely();
            // rooms is the mutable ArrayList built by getLocally, so the remote rooms can be
            // appended to it.
            rooms.addAll(remoteRooms);

            // Update the local data with the remote data
            replace(rooms, false);
        } else {
            // At least one room is locally available, therefore asynchronously update all of the
            // rooms locally
            AllRoomsRefresherRunnable runnable = new AllRoomsRefresherRunnable(this);
            // The refresh runs on the executor inherited from Manager. Its results reach callers
            // only through registered listeners.
            MODEL_REFRESHER_EXECUTOR.execute(runnable);
        }

        return rooms;
    }

    /**
     * Retrieves the room with the specified ID.  The room is retrieved from the local storage
     * first, if it is not there then the server is contacted directly.
     *
     * @param id The ID of the room to retrieve from the server or local storage
     * @return The room with the specified ID
     * @throws IOException Thrown if an unrecoverable error occurs while retrieving the room from
     *                     the network
     * @see #get()
     */
    public Room get(long id) throws IOException {
        RoomDatabaseObject databaseObject = roomDatabaseManager.get(id);

        Room room;
        // When the room is missing locally, the network copy is returned without being stored and
        // no refresh is scheduled.
        if (databaseObject == null) {
            // The room was not retrieved locally, retrieve it from the server
            RoomNetworkObject networkObject = roomNetworkFacade.read(id);
            room = NetworkModelConverter.convert(networkObject);
        } else {
            // A copy of the room was stored in the local storage
            SubscriptionDatabaseObject subscriptionDatabaseObject = subscriptionDatabaseManager
                    .get(databaseObject);
            room = RoomDatabaseModelConverter.convert(databaseObject,
                    subscriptionDatabaseObject);

            // Asynchronously update the room
            RoomRefresherRunnable roomRefresherRunnable =
                    new RoomRefresherRunnable(roomNetworkFacade, this, id);
            // The cached copy is returned now. The refresher reads the server copy later and
            // applies it through update(room, true).
            MODEL_REFRESHER_EXECUTOR.execute(roomRefresherRunnable);
        }

        return room;
    }

    /**
     * Returns the rooms locally stored.
     *
     * @return The rooms locally stored
     */
    private List<Room> getLocally() {
        // First get the locally stored rooms from the database
        List<RoomDatabaseObject> roomDatabaseObjects = roomDatabaseManager.get();
        List<Room> rooms = new ArrayList<Room>();
        for (RoomDatabaseObject roomDatabaseObject : roomDatabaseObjects) {
            SubscriptionDatabaseObject subscriptionDatabaseObject = subscriptionDatabaseManager
                    .get(roomDatabaseObject);
            Room room = RoomDatabaseModelConverter.convert(roomDatabaseObject,
                    subscriptionDatabaseObject);

            rooms.add(room);
        }
        return rooms;
    }

    /**
     * Returns the rooms to which this user is a member that were remotely available.
     *
     * @return The rooms remotely available
     * @throws IOException Thrown if an unrecoverable error occurs while retrieving the rooms from
     *                     the network
     */
    private List<Room> getRemotely() throws IOException {
        List<RoomNetworkObject> networkRooms = roomNetworkFacade.read();
        List<Room> rooms = new ArrayList<Room>();
        for (RoomNetworkObject networkRoom : networkRooms) {
            Room room = NetworkModelConverter.convert(networkRoom);
            rooms.add(room);
        }

        return rooms;
    }

    /**
     * Provides a list of the room's active users and spectators.
     *
     * @param room The room to retrieve the user/spectator counts for
     * @return The room's user and spectator counts
     * @throws IOException              Thrown if an I/O error occurred while retrieving the room's
     *                                  user/spectator counts
     * @throws IllegalArgumentException Thrown if the specified room has not been saved
     */
    public RoomCounts getRoomCounts(Room room) throws
            IllegalArgumentException, IOException {
        Long roomId = room.getId();

        RoomCountsNetworkObject roomCountsNetworkObject = roomNetworkFacade
                .getRoomCounts(roomId);
        return NetworkModelConverter
                .convert(roomCountsNetworkObject);
    }

    /**
     * Used to invite a user to a room.
     *
     * @param inviteeId The ID of the user to invite
     * @param roomId    The ID of the room the invitee is to be invited to
     * @throws IOException Thrown if an I/O error occurred while inviting the user
     */
    private void invite(long inviteeId, long roomId) throws IOException {
        roomNetworkFacade.invite(inviteeId, roomId);
    }

    /**
     * Used to invite a user to a room.
     *
     * @param user The user to invite
     * @param room The room the specified user is to be invited to
     * @throws IOException Thrown if an I/O error occurred while inviting the user
     */
    public void invite(User user, Room room) throws IOException {
        long inviteeId = user.getId();
        // A null room ID fails here on unboxing before the network is called.
        long roomId = room.getId();
        invite(inviteeId, roomId);
    }

    /**
     * Used to bring the current user into the room.
     *
     * @param room The room into which the current user is to be brought
     * @throws IOException               Thrown if an I/O error occurred while bringing the current
     *                                   user into the room
     * @throws IllegalUserStateException Thrown if the current user is an anonymous user
     */
    public void join(Room room) throws IOException {
        Long inviteeId = authenticator.getAppUserId();
        if (inviteeId == null) {
            // A null app user ID marks an anonymous user, who cannot be invited into or removed
            // from a room.
            throw new IllegalUserStateException("Anonymous user couldn't join/leave a room");
        } else {
            long roomId = room.getId();
            // Joining is an invite of the current user into the room.
            invite(inviteeId, roomId);
        }
    }

    /**
     * <p>
     * <i>Removes</i> the specified user from the room.
     * </p>
     * <p>
     * This method works the same as the {@link #boot(User, Room)} method except that this method
     * takes the IDs of the user and the room.
     * </p>
     *
     * @param leaverId The ID of the user leaving the room
     * @param roomId   The ID of the room the user is leaving
     * @throws IOException Thrown if an I/O error occurred while removing the user from the room
     */
    private void leave(long leaverId, long roomId) throws IOException {
        // Both boot and leave reach this same network call, differing only in whose ID is passed.
        roomNetworkFacade.leave(leaverId, roomId);
    }

    /**
     * <p>
     * Used to cause the current user to leave the room.
     * </p>
     *
     * @param room The room the current user is to leave
     * @throws IOException               Thrown if an I/O error occurred while leaving the room
     * @throws IllegalUserStateException Thrown if the current user is an anonymous user
     */
    public void leave(Room room) throws IOException {
        Long leaverId = authenticator.getAppUserId();
        if (leaverId == null) {
            throw new IllegalUserStateException("Anonymous user couldn't join/leave a room");
        } else {
            // Same unboxing rule as in join: the room must have an ID.
            long roomId = room.getId();
            leave(leaverId, roomId);
        }
    }

    /**
     * Registers an {@link OnChangeListener} interested in <i>all</i> updates to any {@link Room}.
     *
     * @param onChangeListener The listener to register
     */
    public void registerForChanges(OnChangeListener<Room> onChangeListener) {
        roomBus.register(onChangeListener);
    }

    /**
     * Registers an {@link OnChangeListener} interested in updates on only the specified {@link
     * Room}.
     *
     * @param room             The room in which to get updates
     * @param onChangeListener The listener to register
     */
    public void registerForChanges(Room room,
                                   OnChangeListener<Room> onChangeListener) {
        roomBus.register(room, onChangeListener);
    }

    /**
     * Replaces the rooms in the 'local storage' with the specified rooms.
     *
     * @param rooms The rooms that should exist in the local storage
     * @throws StorageModificationException Thrown when a critical error occurs while attempting to
     *                                      replace the contents of the local storage
     */
    public void replace(List<Room> rooms) throws StorageModificationException {
        replace(rooms, true);
    }

    /**
     * Replaces the rooms in the 'local storage' with the specified rooms.
     *
     * @param rooms           The rooms that should exist in the local storage
     * @param informListeners <code>true</code> to cause the registered listeners to be given full
     *                        updates while <code>false</code> prevents any full update from being
     *                        given to the listeners
     * @throws StorageModificationException Thrown when a critical error occurs while attempting to
     *                                      replace the contents of the local storage
     */
    private void replace(List<Room> rooms,
                         boolean informListeners) throws StorageModificationException {
        // Both lists are built in the same order, with one subscription row per room, keyed by the
        // room's own ID.
        List<RoomDatabaseObject> roomDatabaseObjects = new ArrayList<RoomDatabaseObject>();
        List<SubscriptionDatabaseObject> subscriptionDatabaseObjects
                = new ArrayList<SubscriptionDatabaseObject>();
        for (Room room : rooms) {
            // Update the database object
            RoomDatabaseObject roomDatabaseObject = RoomDatabaseModelConverter
                    .convert(room);
            roomDatabaseObjects.add(roomDatabaseObject);

            // Create the associated subscription database object
            SubscriptionDatabaseObject subscriptionDatabaseObject = new
                    SubscriptionDatabaseObject(room.getId(), room.isSubscribed());
            subscriptionDatabaseObjects.add(subscriptionDatabaseObject);
        }

        // Room rows are replaced before subscription rows. If the second replace throws, the room
        // rows are already replaced.
        roomDatabaseManager.replace(roomDatabaseObjects);
        subscriptionDatabaseManager.replace(subscriptionDatabaseObjects);

        // Inform any of the registered listeners that the information for all rooms were updated
        if (informListeners) {
            // Listeners get the whole list in a single call rather than one call per room.
            roomBus.onChange(rooms);
        }
    }

    /**
     * <p>
     * Used to <i>subscribe</i> to the specified room.
     * </p>
     * <p>
     * The subscription is performed on the network; the local data is only updated when the
     * subscriber is the current user.
     * </p>
     *
     * @param subscriberId The ID of the user subscribing to the room
     * @param room         The room to subscribe the user to
     * @throws IOException  Thrown if an I/O error occurred
     */
    private void subscribe(long subscriberId, Room room) throws IOException {
        // The network call comes first. If it fails, the passed room is marked unsubscribed, local
        // storage is not touched, no listener is informed and the IOException is rethrown.
        try {
            long roomId = room.getId();
            roomNetworkFacade.subscribe(subscriberId, roomId);
        } catch (IOException e) {
            // We update the pubsub status only upon successful subscription
            room.setSubscribed(false);

            // Forward the exception to let the caller know that the operation failed
            throw e;
        }

        // Now we need to check against the current user id before applying local updates
        long currentUserId = authenticator.getAppUserId();

        // Local storage and listeners change only when the subscriber is the signed-in user.
        // Subscribing someone else changes the server alone.
        if (currentUserId == subscriberId) {
            // Convert to database objects
            room.setSubscribed(true);

            RoomDatabaseObject databaseRoom = RoomDatabaseModelConverter
                    .convert(room);
            SubscriptionDatabaseObject databaseSubscription = null;

            // Retry with the latest stored subscription until it is saved
            boolean stored = false;
            // Each pass re-reads the stored subscription so that the save is tried against its
            // latest version. Only an IllegalArgumentException from save for a stale version, one
            // older than the stored row's, causes another pass. Any other exception leaves the
            // method.
            while (!stored) {
                databaseSubscription = subscriptionDatabaseManager.get(databaseRoom);
                // A room with no stored subscription gets a new row.
                if (databaseSubscription == null) {
                    databaseSubscription = new SubscriptionDatabaseObject(databaseRoom.getId(), true);
                }
                // The stored row's version is kept and only the flag is changed before saving.
                databaseSubscription.setSubscribed(true);

                try {
                    databaseSubscription = subscriptionDatabaseManager
                            .save(databaseSubscription);
                    stored = true;
                } catch (IllegalArgumentException e) {
                    Long version = databaseSubscription.getVersion();
                    Long roomId = databaseRoom.getId();
                    if (!subscriptionDatabaseManager.isStoredNewerThan(databaseRoom, version)) {
                        throw e;
                    }
                    LogUtils.w(RoomManager.class, "Attempted to save stale " +
                            "subscription with version " + version + " for room " +
                            "with ID " + roomId + ".  Retrying with latest data...", e);
                }
            }

            // Now convert the model and inform the event listeners
            room = RoomDatabaseModelConverter.convert(databaseRoom,
                    databaseSubscription);
            roomBus.onChange(room);
        }
    }

    /**
     * Subscribes the <i>current</i> user to the specified room.
     *
     * @param room The room to subscribe
     * @throws IOException  Thrown if an unrecoverable error occurred while subscribing the user to
     *                      the room
     */
    public void subscribe(Room room) throws IOException {
        // getAppUserId returns a Long. Unboxing here requires a signed-in user; unlike join and
        // leave, no IllegalUserStateException is raised.
        long subscriberId = authenticator.getAppUserId();
        subscribe(subscriberId, room);
    }

    /**
     * Subscribes the specified user to the specified room.
     *
     * @param subscriberToRoom The user being subscribed to the room
     * @param room             The room to subscribe the specified user to
     * @throws IOException  Thrown if an I/O error occurred
     */
    public void subscribe(User subscriberToRoom, Room room) throws IOException {
        long subscriberToRoomId = subscriberToRoom.getId();
        subscribe(subscriberToRoomId, room);
    }

    /**
     * Unregisters the specified listener from the list of registered listeners.
     *
     * @param onChangeListener The listener interested in being unregistered as the listener for
     *                         room updates
     */
    public void unregisterForChanges(OnChangeListener<Room> onChangeListener) {
        roomBus.unregister(onChangeListener);
    }

    /**
     * <p>
     * Used to <i>unsubscribe</i> to the specified room.
     * </p>
     * <p>
     * The unsubscription is performed on the network; the local data is only updated when the
     * subscriber is the current user.
     * </p>
     *
     * @param subscriberId The ID of the user unsubscribing to the room
     * @param room         The room to unsubscribe the user to
     * @throws IOException  Thrown if an I/O error occurred
     */
    private void unsubscribe(long subscriberId, Room room) throws IOException {
        long roomId = room.getId();
        // Unlike subscribe, a network failure here leaves the room's flag unchanged and simply
        // propagates.
        roomNetworkFacade.unsubscribe(subscriberId, roomId);

        // Now we need to check against the current user id before applying local updates
        long currentUserId = authenticator.getAppUserId();

        // Update the local database
        if (currentUserId == subscriberId) {
            // Convert to database objects and set the subscription status to false
            room.setSubscribed(false);
            RoomDatabaseObject databaseRoom = RoomDatabaseModelConverter
                    .convert(room);

            SubscriptionDatabaseObject databaseSubscription = subscriptionDatabaseManager
                    .get(databaseRoom);
            // A room with no stored subscription gets a new row.
            if (databaseSubscription == null) {
                databaseSubscription = new SubscriptionDatabaseObject(databaseRoom.getId(), false);
            }
            databaseSubscription.setSubscribed(false);

            // This save is tried once. A stale-version IllegalArgumentException goes to the caller
            // instead of being retried.
            databaseSubscription = subscriptionDatabaseManager.save(databaseSubscription);

            // Now convert the model and inform the event listeners
            room = RoomDatabaseModelConverter.convert(databaseRoom, databaseSubscription);
            roomBus.onChange(room);
        }
    }

    /**
     * Unsubscribes the <i>current</i> user to the specified room.
     *
     * @param room The room to unsubscribe
     * @throws IOException  Thrown if an unrecoverable error occurred while unsubscribing the user
     *                      to the room
     */
    public void unsubscribe(Room room) throws IOException {
        // The same unboxing rule as subscribe(Room) applies: there must be a signed-in user.
        long subscriberId = authenticator.getAppUserId();
        unsubscribe(subscriberId, room);
    }

    /**
     * Unsubscribes the specified user from the specified room.
     *
     * @param subscriberToRoom The user being unsubscribed from the room
     * @param room             The room to unsubscribe the specified user from
     * @throws IOException  Thrown if an I/O error occurred
     */
    public void unsubscribe(User subscriberToRoom, Room room) throws IOException {
        long subscriberToRoomId = subscriberToRoom.getId();
        unsubscribe(subscriberToRoomId, room);
    }

    /**
     * <p>
     * Used to <i>update</i> the locally stored room.
     * </p>
     * <p>
     * <i>Note</i> - The passed room must have come either from a call to the {@link #get()} or
     * {@link #get(long)} methods.  At least the {@link Room#getId()} field must be populated
     * before this method call is performed.
     * </p>
     *
     * @param room The room to update
     * @throws IOException              Thrown if an I/O error occurred
     * @throws IllegalArgumentException Thrown if the specified room has not been saved
     */
    public void update(Room room) throws IOException, IllegalArgumentException {
        update(room, false);
    }

    /**
     * Updates the specified room.  When <code>serverUpdate</code> is <code>true</code>, this
     * method assumes that the data received from the server is the latest copy of the room's
     * information available.
     *
     * @param room The room to update
     * @throws IOException              Thrown if an I/O error occurred
     * @throws IllegalArgumentException Thrown if the specified room has not been saved
     */
    private void update(Room room,
                        boolean serverUpdate) throws IOException, IllegalArgumentException {
        // The room must have been created already
        Long id = room.getId();
        // Only a room that was already created, with a non-null ID, can be updated.
        if (id == null) {
            throw new IllegalArgumentException("The room has not been created yet.");
        }

        // Update the local copy
        RoomDatabaseObject roomDatabaseObject =
                RoomDatabaseModelConverter.convert(room);
        // Only local storage is written here. The room's other fields are never sent to the server
        // by this method.
        RoomDatabaseObject savedRoomDatabaseObject = roomDatabaseManager.save(roomDatabaseObject);

        // Check if the room is subscribed
        boolean subscribed = room.isSubscribed();

        // Update the subscription list if the subscription was changed, retrying on stale data
        SubscriptionDatabaseObject savedSubscriptionDatabaseObject = null;
        boolean subscriptionStored = false;
        // The loop ends in one of four ways. A new subscription row is created; the stored flag
        // already matches; a server update is saved directly, retrying while the save reports a
        // stale version; or the change is handed to subscribe/unsubscribe. A null
        // savedSubscriptionDatabaseObject means no subscription row was saved in this method.
        while (!subscriptionStored) {
            // Get the last known copy of the subscription
            SubscriptionDatabaseObject subscriptionDatabaseObject = subscriptionDatabaseManager
                    .get(roomDatabaseObject);

            // There is no stored row for this room yet, so one is created from the room's own flag
            // and saved once.
            if (subscriptionDatabaseObject == null) {
                // The subscription wasn't stored, create a new one
                subscriptionDatabaseObject =
                        new SubscriptionDatabaseObject(id, subscribed);
                savedSubscriptionDatabaseObject = subscriptionDatabaseManager
                        .save(subscriptionDatabaseObject);
                subscriptionStored = true;
            } else {
                boolean previouslySubscribed = subscriptionDatabaseObject.isSubscribed();
                // When the stored flag already matches, nothing is written for the subscription.
                // Listeners are informed only if the room save returned an object.
                if (previouslySubscribed == subscribed) {
                    // Nothing changed with regards to the subscription
                    savedSubscriptionDatabaseObject = null;
                    subscriptionStored = true;
                } else if (serverUpdate) {
                    subscriptionDatabaseObject.setSubscribed(subscribed);
                    try {
                        savedSubscriptionDatabaseObject = subscriptionDatabaseManager
                                .save(subscriptionDatabaseObject);
                        subscriptionStored = true;
                    } catch (IllegalArgumentException e) {
                        Long version = subscriptionDatabaseObject.getVersion();
                        Long roomId = roomDatabaseObject.getId();
                        LogUtils.w(RoomManager.class,
                                "Attempted to save stale subscription with version " +
                                version +
                                " for room with ID " + roomId +
                                ".  Retrying with latest data...",
                                e);
                    }
                } else {
                    // These already store the subscription and inform the listeners
                    if (subscribed) {
                        // With serverUpdate false, a changed flag goes through the network via
                        // subscribe/unsubscribe. These act for the current user, save the
                        // subscription and inform listeners themselves, so listeners can also be
                        // informed again below.
                        subscribe(room);
                    } else {
                        unsubscribe(room);
                    }
                    savedSubscriptionDatabaseObject = null;
                    subscriptionStored = true;
                }
            }
        }

        // Listeners are informed only if either store returned a saved object. The half that is
        // null is read back from storage so the listener gets a complete room.
        if (savedRoomDatabaseObject != null || savedSubscriptionDatabaseObject != null) {
            if (savedRoomDatabaseObject == null) {
                savedRoomDatabaseObject = roomDatabaseManager.get(id);
            }

            if (savedSubscriptionDatabaseObject == null) {
                savedSubscriptionDatabaseObject = subscriptionDatabaseManager
                        .get(savedRoomDatabaseObject);
            }

            // Inform any listeners interested in updates to the room the update occurred
            Room changedRoom = RoomDatabaseModelConverter.convert(savedRoomDatabaseObject,
                    savedSubscriptionDatabaseObject);
            roomBus.onChange(changedRoom);
        }
    }

    /**
     * A runnable used to update the locally stored rooms with remote data.
     */
    private static final class AllRoomsRefresherRunnable implements Runnable {

        /**
         * The room manager responsible for performing the full room refresh.
         */
        private final RoomManager roomManager;

        /**
         * Creates instances of this object.
         *
         * @param roomManager The room manager responsible for performing the full room refresh.
         */
        private AllRoomsRefresherRunnable(RoomManager roomManager) {
            this.roomManager = roomManager;
        }

        @Override
        public void run() {
            // Failures are logged and swallowed because nothing waits on this background refresh.
            // The local data simply stays as it was.
            try {
                List<Room> rooms = roomManager.getRemotely();
                // The public replace informs listeners with the full list. The initial fill in
                // get() skips this because its caller receives the list directly.
                roomManager.replace(rooms);
            } catch (IOException e) {
                LogUtils.e(AllRoomsRefresherRunnable.class, "Failed to retrieve the " +
                        "entire list of rooms from the network.", e);
            } catch (StorageModificationException e) {
                LogUtils.e(AllRoomsRefresherRunnable.class, "Failed to save the " +
                        "updated list of rooms received from the network to the local storage.", e);
            } catch(IllegalStateException e) {
                LogUtils.d(RoomRefresherRunnable.class.getSimpleName(), "Token was invalidated");
            }
        }
    }

    /**
     * A runnable that exists to compare information stored by the local storage with the
     * information received on the network.
     */
    private static final class RoomRefresherRunnable implements Runnable {

        /**
         * The interface to the network for all room-related operations.
         */
        private final RoomNetworkFacade roomNetworkFacade;

        /**
         * The room manager responsible for updating the room locally via the {@link
         * #update} method.
         */
        private final RoomManager roomManager;

        /**
         * The ID of the room to retrieve from the network.
         */
        private final long id;

        /**
         * Creates instances of this class that can be executed to update the local room data.
         *
         * @param networkFacade The interface to the network for all room-related operations
         * @param roomManager   The room manager responsible for updating the room locally
         *                      via the {@link #update} method
         * @param id            The ID of the room to retrieve from the network
         */
        private RoomRefresherRunnable(RoomNetworkFacade networkFacade,
                                      RoomManager roomManager, long id) {
            this.roomNetworkFacade = networkFacade;
            this.roomManager = roomManager;
            this.id = id;
        }

        @Override
        public void run() {
            try {
                // Only IOException is caught here, so any other exception from read or update ends
                // this task.
                RoomNetworkObject networkRoom = roomNetworkFacade.read(id);
                Room room = NetworkModelConverter.convert(networkRoom);
                // serverUpdate is true because the data was just read from the server. A differing
                // subscription flag is then stored locally, not pushed back to the network.
                roomManager.update(room, true);
            } catch (IOException e) {
                LogUtils.e(RoomRefresherRunnable.class.getSimpleName(), "Unable to " +
                        "retrieve room with ID '" + id + "' from the network.", e);
            }
        }
    }
}
