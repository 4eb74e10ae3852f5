/*
 * UserManager keeps one shared instance that sits between the remote user service, a local
 * database cache and the change buses. Create and update call the network first, then turn the
 * server's reply into a User and then a database object, save it, and publish the stored copy on
 * userBus. Reads are served from the cache when possible; otherwise the data is fetched and
 * cached. A cache hit can queue UpdateUserRunnable or UpdateBanInfoRunnable on
 * MODEL_REFRESHER_EXECUTOR, and these later push fresher data to listeners through the buses.
 * Avatar upload first reserves a target URI, then streams the image bytes from either a content
 * URI or a bitmap extra.
 */
package com.sydania.franklysdk.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.sydania.franklysdk.authenticate.Authenticator;
import com.sydania.franklysdk.model.BanInfo;
import com.sydania.franklysdk.model.Room;
import com.sydania.franklysdk.model.User;
import com.sydania.franklysdk.network.UploadUtils;
import com.sydania.franklysdk.service.bus.BanInfoBus;
import com.sydania.franklysdk.service.bus.UserBus;
import com.sydania.franklysdk.service.database.BanInfoDatabaseManager;
import com.sydania.franklysdk.service.database.UserDatabaseManager;
import com.sydania.franklysdk.service.database.model.BanInfoDatabaseObject;
import com.sydania.franklysdk.service.database.model.UserDatabaseObject;
import com.sydania.franklysdk.service.database.modelconverter.BanInfoDatabaseModelConverter;
import com.sydania.franklysdk.service.database.modelconverter.UserDatabaseModelConverter;
import com.sydania.franklysdk.service.network.NetworkFacadeFactory;
import com.sydania.franklysdk.service.network.NetworkModelConverter;
import com.sydania.franklysdk.service.network.UserNetworkFacade;
import com.sydania.franklysdk.service.network.model.BanInfoNetworkObject;
import com.sydania.franklysdk.service.network.model.RoomNetworkObject;
import com.sydania.franklysdk.service.network.model.UserNetworkObject;
import com.sydania.franklysdk.util.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserManager extends Manager {

    /**
     * Created lazily by the synchronized getInstance, so two threads making the first call at the
     * same time cannot build two managers.
     */
    private static UserManager USER_MANAGER = null;

    private final Authenticator authenticator;
    private final BanInfoBus banInfoBus;
    private final BanInfoDatabaseManager banInfoDatabaseManager;
    private final UserBus userBus;
    private final UserDatabaseManager userDatabaseManager;
    private final UserNetworkFacade userNetworkFacade;

    /**
     * Only the context from the first call is used to build the collaborators. Later calls ignore
     * their argument and return the existing instance.
     */
    public static synchronized UserManager getInstance(Context context) {
        if (USER_MANAGER == null) {
            USER_MANAGER = new UserManager(context);
        }
        return USER_MANAGER;
    }

    /**
     * The buses and database managers come from their own getInstance calls, and the network
     * facade comes from NetworkFacadeFactory.
     */
    private UserManager(Context context) {
        authenticator = Authenticator.getInstance(context);
        banInfoBus = BanInfoBus.getInstance(context);
        banInfoDatabaseManager = BanInfoDatabaseManager.getInstance(context);
        userBus = UserBus.getInstance(context);
        userDatabaseManager = UserDatabaseManager.getInstance(context);
        userNetworkFacade = NetworkFacadeFactory.createUserNetworkFacade(context);
    }

    /**
     * Clears only the ban info cached in the local storage.
     */
    public void clearBanInfoLocalStorage() {
        banInfoDatabaseManager.delete();
    }

    /**
     * Clears the users and the ban info cached in the local storage.
     */
    public void clearLocalStorage() {
        // Clears the users and then the ban info. The two deletions do not depend on each other.
        this.clearUserLocalStorage();
        this.clearBanInfoLocalStorage();
    }

    /**
     * Clears only the users cached in the local storage.
     */
    public void clearUserLocalStorage() {
        userDatabaseManager.delete();
    }

    /**
     * Create user
     */
    public void create(User user) throws ParseException {
        // A non-null id marks a user the server already has, so only users without an id may be
        // created.
        Long currentId = user.getId();
        if (currentId != null) {
            throw new IllegalArgumentException("The user has already been created.");
        }

        // Create
        UserNetworkObject userNetworkObject = NetworkModelConverter.convert(user);
        // The server's reply is what gets cached, not the input, so fields the server sets, such
        // as the id, reach the database and the bus notification.
        UserNetworkObject savedUserNetworkObject = userNetworkFacade.create(userNetworkObject);
        User remotelySavedUser = NetworkModelConverter.convert(savedUserNetworkObject);

        // Save
        UserDatabaseObject userDatabaseObject = UserDatabaseModelConverter.convert(remotelySavedUser);
        UserDatabaseObject savedUserDatabaseObject = userDatabaseManager.save(userDatabaseObject);
        // The object returned by save is converted back, so listeners see the record exactly as it
        // was stored.
        User locallySavedUser = UserDatabaseModelConverter.convert(savedUserDatabaseObject);
        userBus.onChange(locallySavedUser);
    }

    /**
     * Delete user
     */
    public void delete(User user) {
        // Only the local cached copy is removed, and no network call is made. Listeners are then
        // told the id through onDelete.
        UserDatabaseObject userDatabaseObject = UserDatabaseModelConverter.convert(user);
        userDatabaseManager.delete(userDatabaseObject);

        // Notify
        long deletedUserId = user.getId();
        userBus.onDelete(deletedUserId);
    }

    /**
     * Get all locally cached users
     */
    public List<User> get() {
        // Reads the cache only, with no network fallback. An empty database gives an empty list.
        List<UserDatabaseObject> userDatabaseObjects = userDatabaseManager.get();
        List<User> users = new ArrayList<>();
        for (UserDatabaseObject userDatabaseObject : userDatabaseObjects) {
            User user = UserDatabaseModelConverter.convert(userDatabaseObject);
            users.add(user);
        }
        return users;
    }

    /**
     * Get user
     */
    public User get(long id) throws IOException, ParseException {
        // Same as get(id, false): a cache hit also queues a background refresh.
        return this.get(id, false);
    }

    /**
     * Get user; a cached user is refreshed in the background unless skipUpdate is set.
     */
    public User get(long id, boolean skipUpdate) throws IOException, ParseException {
        User user;
        // Looks in the cache first. On a miss, the user is fetched synchronously and saved, and
        // IOException or ParseException reaches the caller. On a hit, the cached copy is returned
        // at once, and any fresher data arrives later through userBus, not through this return
        // value.
        UserDatabaseObject userDatabaseObject = userDatabaseManager.get(id);
        if (userDatabaseObject == null) {
            UserNetworkObject userNetworkObject = userNetworkFacade.read(id);
            User retrievedUser = NetworkModelConverter.convert(userNetworkObject);

            UserDatabaseObject retrievedUserDatabaseObject = UserDatabaseModelConverter.convert(retrievedUser);
            // Saving before returning means the next call for this id hits the cache.
            UserDatabaseObject savedUserDatabaseObject = userDatabaseManager.save(retrievedUserDatabaseObject);
            user = UserDatabaseModelConverter.convert(savedUserDatabaseObject);
        } else {
            user = UserDatabaseModelConverter.convert(userDatabaseObject);

            // skipUpdate set to true makes a cache hit a pure local read, with no network traffic.
            if (!skipUpdate) {
                UpdateUserRunnable updateUserRunnable = new UpdateUserRunnable(id, userBus,
                        userDatabaseManager, userNetworkFacade);
                MODEL_REFRESHER_EXECUTOR.execute(updateUserRunnable);
            }
        }
        return user;
    }

    /**
     * Get participants
     */
    public List<User> getParticipants(Room room) throws IOException, ParseException {
        // Always goes to the network. Every participant is cached in one batch save, but the
        // caller gets the network-converted users, not the stored copies, and no bus notification
        // is sent.
        RoomNetworkObject roomNetworkObject = NetworkModelConverter.convert(room);
        List<UserNetworkObject> userNetworkObjects = userNetworkFacade.getParticipants(roomNetworkObject);
        List<User> users = new ArrayList<>();
        List<UserDatabaseObject> userDatabaseObjects = new ArrayList<>();
        for (UserNetworkObject userNetworkObject : userNetworkObjects) {
            User user = NetworkModelConverter.convert(userNetworkObject);
            users.add(user);

            UserDatabaseObject userDatabaseObject = UserDatabaseModelConverter.convert(user);
            userDatabaseObjects.add(userDatabaseObject);
        }
        userDatabaseManager.save(userDatabaseObjects);
        return users;
    }

    /**
     * Get subscribers
     */
    public List<User> getSubscribers(Room room) throws IOException, ParseException {
        // Works the same way as getParticipants, but uses the subscriber call of the facade.
        RoomNetworkObject roomNetworkObject = NetworkModelConverter.convert(room);
        List<UserNetworkObject> userNetworkObjects = userNetworkFacade.getSubscribers(roomNetworkObject);
        List<User> users = new ArrayList<>();
        List<UserDatabaseObject> userDatabaseObjects = new ArrayList<>();
        for (UserNetworkObject userNetworkObject : userNetworkObjects) {
            User user = NetworkModelConverter.convert(userNetworkObject);
            users.add(user);

            UserDatabaseObject userDatabaseObject = UserDatabaseModelConverter.convert(user);
            userDatabaseObjects.add(userDatabaseObject);
        }
        userDatabaseManager.save(userDatabaseObjects);
        return users;
    }

    /**
     * Gets the ban info about the current user.
     *
     * @return The ban info that corresponds to the current user
     */
    public BanInfo getBanInfo() throws IOException, IllegalArgumentException {
        BanInfo banInfo;
        // Ban info is keyed by the authenticated app user's id, so there is no parameter.
        long currentUserId = authenticator.getAppUserId();
        BanInfoDatabaseObject locallySavedBanInfoDatabaseObject = banInfoDatabaseManager.getByUserId(currentUserId);
        if (locallySavedBanInfoDatabaseObject == null) {
            BanInfoNetworkObject remotelySavedBanInfoNetworkObject = userNetworkFacade.readBanInfo(currentUserId);
            // A missing remote record is reported as IllegalArgumentException rather than a null
            // return. Nothing is cached in that case.
            if (remotelySavedBanInfoNetworkObject == null) {
                String errorMessage = "No ban info for the current user (having ID '" + currentUserId + "') exists.";
                throw new IllegalArgumentException(errorMessage);
            }
            BanInfo remotelySavedBanInfo = NetworkModelConverter.convert(remotelySavedBanInfoNetworkObject);
            BanInfoDatabaseObject remotelySavedBanInfoDatabaseObject = BanInfoDatabaseModelConverter.convert(remotelySavedBanInfo);
            BanInfoDatabaseObject savedBanInfoDatabaseObject = banInfoDatabaseManager.save(remotelySavedBanInfoDatabaseObject);
            banInfo = BanInfoDatabaseModelConverter.convert(savedBanInfoDatabaseObject);
        } else {
            banInfo = BanInfoDatabaseModelConverter.convert(locallySavedBanInfoDatabaseObject);
            // A cache hit always queues a refresh here; unlike get there is no flag to skip it.
            // The cached value is returned without waiting.
            UpdateBanInfoRunnable updateBanInfoRunnable = new UpdateBanInfoRunnable(currentUserId, banInfoBus,
                    banInfoDatabaseManager, userNetworkFacade);
            MODEL_REFRESHER_EXECUTOR.execute(updateBanInfoRunnable);
        }
        return banInfo;
    }

    /**
     * Opens an input stream to the image picked from the gallery or captured with the camera.
     *
     * @param context    The context that launched the given intent
     * @param dataIntent The intent associated with the context; data extracted from the URI if the
     *                   image has been picked from the gallery; data extracted from the bitmap if
     *                   the image has been captured with the camera
     * @return The input stream from which the image can be read
     */
    private InputStream openInputStream(Context context, Intent dataIntent) throws FileNotFoundException {
        // A URI in the intent is read through the ContentResolver. With no URI, the image is taken
        // from the Bitmap in the "data" extra.
        Uri uri = dataIntent.getData();
        InputStream inputStream;
        if (uri == null) {
            // Get the image data from the bitmap
            Bitmap imageBitmap = (Bitmap) dataIntent.getExtras().get("data");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is a lossless format, so the quality argument has no effect. The whole encoded
            // image is held in memory before it is wrapped as a stream.
            imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            inputStream = new ByteArrayInputStream(byteArray);
        } else {
            // Get the image data from the URI
            ContentResolver contentResolver = context.getContentResolver();
            // Throws FileNotFoundException if the URI cannot be opened; that exception reaches
            // uploadUserAvatar's caller.
            inputStream = contentResolver.openInputStream(uri);
        }
        return inputStream;
    }

    /**
     * Registers the given listener with the ban info bus.
     */
    public void registerForBanInfoChanges(OnChangeListener<BanInfo> onBanInfoChange) {
        // Listeners added here receive the ban info that UpdateBanInfoRunnable saves after a
        // background refresh.
        banInfoBus.register(onBanInfoChange);
    }

    /**
     * Registers the given listener with the user bus.
     */
    public void registerForUserChanges(OnChangeListener<User> onUserChange) {
        userBus.register(onUserChange);
    }

    /**
     * Registers the given listener with the user bus for a certain user.
     */
    public void registerForUserChanges(User user, OnChangeListener<User> onUserChange) {
        // Passes the user to the bus together with the listener, so the bus can tie the listener
        // to that user.
        userBus.register(user, onUserChange);
    }

    /**
     * Unregisters from the ban info bus.
     */
    public void unregisterForBanInfoChanges(OnChangeListener<BanInfo> onBanInfoChange) {
        banInfoBus.unregister(onBanInfoChange);
    }

    /**
     * Unregisters from the user bus.
     */
    public void unregisterForUserChanges(OnChangeListener<User> onUserChange) {
        userBus.unregister(onUserChange);
    }

    /**
     * The server is updated first, and its reply is cached and broadcast. A network or parse
     * failure therefore leaves the cache and the listeners untouched.
     */
    public void update(User user) throws IOException, ParseException {
        UserNetworkObject userNetworkObject = NetworkModelConverter.convert(user);
        UserNetworkObject remotelySavedUserNetworkObject = userNetworkFacade.update(userNetworkObject);
        User remotelySavedUser = NetworkModelConverter.convert(remotelySavedUserNetworkObject);
        UserDatabaseObject remotelySavedUserDatabaseObject =
                UserDatabaseModelConverter.convert(remotelySavedUser);
        UserDatabaseObject locallySavedUserDatabaseObject =
                userDatabaseManager.save(remotelySavedUserDatabaseObject);
        User locallySavedUser = UserDatabaseModelConverter.convert(locallySavedUserDatabaseObject);
        userBus.onChange(locallySavedUser);
    }

    /**
     * Uploads the user avatar.
     *
     * @param context    The context that launched the given intent
     * @param dataIntent The intent associated with the context; data extracted from the URI if image
     *                   has been picked from the gallery; data extracted from the bitmap if image
     *                   has been captured with the camera
     * @return The reserved target URI of the image; null if the image has not been
     * uploaded successfully
     */
    public String uploadUserAvatar(Context context, Intent dataIntent) throws IOException {
        String token = authenticator.getToken();
        // The reservation happens before the image is opened, so a failed reservation never opens
        // a stream. The same token authorizes both the reservation and the upload.
        String targetUri = UploadUtils.reserve(context, "useravatar", "image", token);
        InputStream inputStream = this.openInputStream(context, dataIntent);
        boolean uploaded;
        // The finally block closes the stream even if upload throws. The reserved URI is returned
        // only when upload reports success; otherwise the result is null.
        try {
            uploaded = UploadUtils.upload(inputStream, targetUri, token);
        } finally {
            inputStream.close();
        }
        return uploaded ? targetUri : null;
    }

    /**
     * Refreshes a cached user from the network and notifies the user bus.
     */
    private static final class UpdateUserRunnable implements Runnable {

        /**
         * The class is static and gets the manager's shared collaborators through its constructor,
         * so it needs no reference to the outer UserManager.
         */
        private final UserBus userBus;
        private final UserDatabaseManager userDatabaseManager;
        private final long userId;
        private final UserNetworkFacade userNetworkFacade;

        private UpdateUserRunnable(long userId, UserBus userBus, UserDatabaseManager userDatabaseManager,
                                   UserNetworkFacade userNetworkFacade) {
            this.userBus = userBus;
            this.userDatabaseManager = userDatabaseManager;
            this.userId = userId;
            this.userNetworkFacade = userNetworkFacade;
        }

        @Override
        public void run() {
            // Runs on the executor thread, where no caller is waiting. Failures are logged and
            // swallowed, and the cache stays as it was. Unlike the ban info refresh, this saves
            // the fetched user without any version check, overwriting the cached row.
            try {
                UserNetworkObject userNetworkObject = userNetworkFacade.read(userId);
                User user = NetworkModelConverter.convert(userNetworkObject);
                UserDatabaseObject remotelySavedUserDatabaseObject =
                        UserDatabaseModelConverter.convert(user);
                UserDatabaseObject locallySavedUserDatabaseObject =
                        userDatabaseManager.save(remotelySavedUserDatabaseObject);
                // A null result from save counts as nothing stored, so listeners are told only
                // when a row was actually saved.
                if (locallySavedUserDatabaseObject != null) {
                    User locallySavedUser =
                            UserDatabaseModelConverter.convert(locallySavedUserDatabaseObject);
                    userBus.onChange(locallySavedUser);
                }
            } catch (IOException ioException) {
                LogUtils.e(UpdateUserRunnable.class, "Failed to retrieve user with ID: " + userId,
                        ioException);
            } catch (ParseException parseException) {
                LogUtils.e(UpdateUserRunnable.class, "Failed to parse user with ID: " + userId,
                        parseException);
            }
        }

    }

    /**
     * Refreshes the cached ban info of a user when the remote version is newer and notifies the ban info bus.
     */
    private static final class UpdateBanInfoRunnable implements Runnable {

        private final BanInfoBus banInfoBus;
        private final BanInfoDatabaseManager banInfoDatabaseManager;
        private final long userId;
        private final UserNetworkFacade userNetworkFacade;

        private UpdateBanInfoRunnable(long userId, BanInfoBus banInfoBus, BanInfoDatabaseManager banInfoDatabaseManager,
                                      UserNetworkFacade userNetworkFacade) {
            this.banInfoBus = banInfoBus;
            this.banInfoDatabaseManager = banInfoDatabaseManager;
            this.userId = userId;
            this.userNetworkFacade = userNetworkFacade;
        }

        @Override
        public void run() {
            // Only IOException is caught here, since nothing in this path declares ParseException.
            try {
                BanInfoNetworkObject remotelySavedBanInfoNetworkObject = userNetworkFacade.readBanInfo(userId);
                // A missing remote record is only logged, and the cached ban info is left as it
                // is.
                if (remotelySavedBanInfoNetworkObject == null) {
                    LogUtils.e(UpdateBanInfoRunnable.class, "No ban info exists for the user with ID '" +
                            userId + "'.");
                } else {
                    BanInfo remotelySavedBanInfo = NetworkModelConverter.convert(remotelySavedBanInfoNetworkObject);
                    BanInfoDatabaseObject remotelySavedBanInfoDatabaseObject =
                            BanInfoDatabaseModelConverter.convert(remotelySavedBanInfo);
                    // The local row is read again on the worker thread instead of reusing the copy
                    // getBanInfo saw, because it may have been cleared or replaced since then.
                    BanInfoDatabaseObject locallySavedBanInfoDatabaseObject =
                            banInfoDatabaseManager.getByUserId(userId);
                    BanInfoDatabaseObject banInfoDatabaseObjectToSave;
                    // If there is no local row, for example after clearBanInfoLocalStorage, the
                    // converted remote object is saved as it is.
                    if (locallySavedBanInfoDatabaseObject == null) {
                        banInfoDatabaseObjectToSave = remotelySavedBanInfoDatabaseObject;
                    } else {
                        long localVersion = locallySavedBanInfoDatabaseObject.getVersion();
                        long remoteVersion = remotelySavedBanInfo.getVersion();
                        // For example, a local version of 3 and a remote version of 4 copies
                        // banned, modifiedOn and version onto the existing local row, which keeps
                        // its own database identity. A remote version of 3 or lower saves nothing
                        // and sends no notification.
                        if (remoteVersion > localVersion) {
                            boolean banned = remotelySavedBanInfo.isBanned();
                            Date modifiedOn = remotelySavedBanInfo.getModifiedOn();
                            locallySavedBanInfoDatabaseObject.setBanned(banned);
                            locallySavedBanInfoDatabaseObject.setModifiedOn(modifiedOn);
                            locallySavedBanInfoDatabaseObject.setVersion(remoteVersion);
                            banInfoDatabaseObjectToSave = locallySavedBanInfoDatabaseObject;
                        } else {
                            banInfoDatabaseObjectToSave = null;
                        }
                    }
                    // Null means the remote data was not newer, so nothing is saved.
                    if (banInfoDatabaseObjectToSave != null) {
                        BanInfoDatabaseObject savedBanInfoDatabaseObject = banInfoDatabaseManager.save(banInfoDatabaseObjectToSave);
                        // As in UpdateUserRunnable, listeners are notified only when save returned
                        // a row.
                        if (savedBanInfoDatabaseObject != null) {
                            BanInfo banInfo = BanInfoDatabaseModelConverter.convert(savedBanInfoDatabaseObject);
                            banInfoBus.onChange(banInfo);
                        }
                    }
                }
            } catch (IOException ioException) {
                LogUtils.e(UpdateBanInfoRunnable.class, "Failed to retrieve ban info for user with ID: " + userId,
                        ioException);
            }
        }
    }
}
