/*
 * Otto event bus for one kind of stored object that delivers change and delete notifications to
 * registered listeners on the main thread. Callers report changes through onChange or onDelete
 * from any thread. Each call is wrapped in a runnable and posted to a main-looper Handler, which
 * then posts the object, list or id on the bus. One private subscriber, also registered through
 * that Handler, receives these events. It passes each event first to listeners registered for
 * every object, then to listeners registered for the affected object's id. Because the Handler
 * runs runnables in posting order, the subscriber is registered before any event queued after
 * construction is delivered.
 */
package com.sydania.franklysdk.service.bus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sydania.franklysdk.model.StoredObject;
import com.sydania.franklysdk.service.Manager;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class StoredObjectBus<T extends StoredObject> extends Bus {

    /**
     * Bound to the main looper; every event post and the subscriber registration go through it, so
     * Otto always sees them on one thread.
     */
    protected final Handler handler;
    /**
     * The only Otto subscriber of this bus; it owns all listener bookkeeping, so listeners never
     * register with Otto directly.
     */
    private final StoredObjectBusSubscriber<T> storedObjectBusSubscriber = new StoredObjectBusSubscriber<>();

    protected StoredObjectBus(final Context context) {
        final Looper mainLooper = context.getMainLooper();
        this.handler = new Handler(mainLooper);

        // Registration is posted instead of done here, so it runs on the main thread as Otto's
        // default bus expects; it still runs before any event queued later, because the Handler
        // keeps posting order.
        final RegisterSubscriberRunnable<T> registerSubscriberRunnable = new RegisterSubscriberRunnable<>(storedObjectBusSubscriber, this);
        handler.post(registerSubscriberRunnable);
    }

    /**
     * Delivery is asynchronous: the call returns at once and listeners are notified later on the
     * main thread. Otto finds the list handler only when the runtime list is an ArrayList or a
     * subclass of it.
     */
    public void onChange(final List<T> storedObjects) {
        final StoredObjectPostRunnable<T> storedObjectPostRunnable = new StoredObjectPostRunnable<>(this, storedObjects);
        handler.post(storedObjectPostRunnable);
    }

    public void onChange(final T storedObject) {
        final StoredObjectPostRunnable<T> storedObjectPostRunnable = new StoredObjectPostRunnable<>(this, storedObject);
        handler.post(storedObjectPostRunnable);
    }

    /**
     * The primitive id is boxed to a Long, the type the subscriber's onDelete handler is matched
     * on.
     */
    public void onDelete(final long deletedStoredObjectId) {
        final StoredObjectPostRunnable<T> storedObjectPostRunnable = new StoredObjectPostRunnable<>(this, deletedStoredObjectId);
        handler.post(storedObjectPostRunnable);
    }

    /**
     * Listener for every change and delete of this bus's type; it is called before the per-object
     * listeners.
     */
    public void register(final Manager.OnChangeListener<T> onChangeListener) {
        storedObjectBusSubscriber.register(onChangeListener);
    }

    /**
     * Listener for a single object, keyed by the object's id at registration time; it receives
     * that object's changes and its deletion.
     */
    public void register(final T storedObject, final Manager.OnChangeListener<T> onChangeListener) {
        storedObjectBusSubscriber.register(storedObject, onChangeListener);
    }

    /**
     * Overloads Bus.unregister(Object); it only removes the listener from the subscriber's
     * bookkeeping and leaves Otto registrations untouched.
     */
    public void unregister(final Manager.OnChangeListener<T> onChangeListener) {
        storedObjectBusSubscriber.unregister(onChangeListener);
    }

    /**
     * Carries one of three payloads, chosen by the public constructor that built it, and posts
     * that payload on the bus when run on the main thread.
     */
    private static final class StoredObjectPostRunnable<T extends StoredObject> implements Runnable {

        private final StoredObjectBus<T> storedObjectBus;
        private final T changedStoredObject;
        private final List<T> replacementStoredObjects;
        /**
         * Boxed so that null can mean "no deletion"; the long constructor always sets it.
         */
        private final Long deletedStoredObjectId;

        public StoredObjectPostRunnable(final StoredObjectBus<T> storedObjectBus, final long deletedStoredObjectId) {
            this(storedObjectBus, null, null, deletedStoredObjectId);
        }

        public StoredObjectPostRunnable(final StoredObjectBus<T> storedObjectBus, final List<T> replacementStoredObjects) {
            this(storedObjectBus, null, replacementStoredObjects, null);
        }

        public StoredObjectPostRunnable(final StoredObjectBus<T> storedObjectBus, final T changedStoredObject) {
            this(storedObjectBus, changedStoredObject, null, null);
        }

        private StoredObjectPostRunnable(final StoredObjectBus<T> storedObjectBus, final T changedStoredObject, final List<T> replacementStoredObjects, final Long deletedStoredObjectId) {
            this.storedObjectBus = storedObjectBus;
            this.changedStoredObject = changedStoredObject;
            this.replacementStoredObjects = replacementStoredObjects;
            this.deletedStoredObjectId = deletedStoredObjectId;
        }

        @Override
        public void run() {
            // Each public constructor leaves two of the three fields null, so one run posts at
            // most one event.
            if (changedStoredObject != null) {
                storedObjectBus.post(changedStoredObject);
            }
            if (replacementStoredObjects != null) {
                storedObjectBus.post(replacementStoredObjects);
            }
            if (deletedStoredObjectId != null) {
                storedObjectBus.post(deletedStoredObjectId);
            }
        }

    }

    /**
     * Keeps the listener registrations and receives the bus's events. Otto picks the handler by
     * the posted object's class: an ArrayList goes to the list onChange, a StoredObject to the
     * single onChange, and a Long to onDelete.
     */
    private static final class StoredObjectBusSubscriber<T extends StoredObject> {

        private final List<Manager.OnChangeListener<T>> onChangeListeners = new ArrayList<>();
        /**
         * Maps an object id to the listeners for that object. This map's monitor also guards the
         * reverse map below.
         */
        private final Map<Long, List<Manager.OnChangeListener<T>>> storedObjectOnChangeListeners = new HashMap<>();
        /**
         * Maps a listener to the object id it was registered for, so unregister can find its list.
         * A listener holds a single id here, the one from its latest registration.
         */
        private final Map<Manager.OnChangeListener<T>, Long> onChangeListenerStoredObjectIds = new HashMap<>();

        @Subscribe
        public void onChange(final ArrayList<T> changedStoredObjects) {
            synchronized (onChangeListeners) {
                // Iterating a copy lets a listener register or unregister during its callback. The
                // lock is reentrant and callbacks run on the same thread, so this neither
                // deadlocks nor throws ConcurrentModificationException.
                for (final Manager.OnChangeListener<T> onChangeListener : new ArrayList<>(onChangeListeners)) {
                    onChangeListener.onChange(changedStoredObjects);
                }
            }
            // Per-object listeners get each changed object on its own, not the whole list; for
            // objects with ids 3 and 5, the listeners keyed 3 and then those keyed 5 are called
            // once each.
            for (final T changedStoredObject : changedStoredObjects) {
                final Long changedStoredObjectId = changedStoredObject.getId();
                synchronized (storedObjectOnChangeListeners) {
                    final List<Manager.OnChangeListener<T>> storedObjectOnChangeListeners = this.storedObjectOnChangeListeners.get(changedStoredObjectId);
                    if (storedObjectOnChangeListeners != null) {
                        for (final Manager.OnChangeListener<T> storedObjectOnChangeListener : new ArrayList<>(storedObjectOnChangeListeners)) {
                            storedObjectOnChangeListener.onChange(changedStoredObject);
                        }
                    }
                }
            }
        }

        @Subscribe
        public void onChange(final T changedStoredObject) {
            synchronized (onChangeListeners) {
                for (final Manager.OnChangeListener<T> onChangeListener : new ArrayList<>(onChangeListeners)) {
                    onChangeListener.onChange(changedStoredObject);
                }
            }
            // Same order as the list handler: listeners for every object first, then those keyed
            // by this object's id.
            final Long changedStoredObjectId = changedStoredObject.getId();
            synchronized (storedObjectOnChangeListeners) {
                final List<Manager.OnChangeListener<T>> storedObjectOnChangeListeners = this.storedObjectOnChangeListeners.get(changedStoredObjectId);
                if (storedObjectOnChangeListeners != null) {
                    for (final Manager.OnChangeListener<T> storedObjectOnChangeListener : new ArrayList<>(storedObjectOnChangeListeners)) {
                        storedObjectOnChangeListener.onChange(changedStoredObject);
                    }
                }
            }
        }

        /**
         * A deletion carries only the id, so both groups get onDelete with it; per-object
         * listeners stay registered after the object is deleted.
         */
        @Subscribe
        public void onDelete(final Long deletedStoredObjectId) {
            synchronized (onChangeListeners) {
                for (final Manager.OnChangeListener<T> onChangeListener : new ArrayList<>(onChangeListeners)) {
                    onChangeListener.onDelete(deletedStoredObjectId);
                }
            }
            synchronized (storedObjectOnChangeListeners) {
                final List<Manager.OnChangeListener<T>> storedObjectOnChangeListeners = this.storedObjectOnChangeListeners.get(deletedStoredObjectId);
                if (storedObjectOnChangeListeners != null) {
                    for (final Manager.OnChangeListener<T> storedObjectOnChangeListener : new ArrayList<>(storedObjectOnChangeListeners)) {
                        storedObjectOnChangeListener.onDelete(deletedStoredObjectId);
                    }
                }
            }
        }

        /**
         * Duplicates are kept: a listener added twice is called twice per event, and one
         * unregister removes one occurrence.
         */
        public void register(final Manager.OnChangeListener<T> onChangeListener) {
            synchronized (onChangeListeners) {
                onChangeListeners.add(onChangeListener);
            }
        }

        /**
         * An id with no entry gets a new list, which the put stores. An existing list is changed
         * in place, and the put then just rewrites the same entry.
         */
        public void register(final T storedObject, final Manager.OnChangeListener<T> onChangeListener) {
            final long storedObjectId = storedObject.getId();
            synchronized (storedObjectOnChangeListeners) {
                final List<Manager.OnChangeListener<T>> onChangeListeners;
                if (storedObjectOnChangeListeners.containsKey(storedObjectId)) {
                    onChangeListeners = storedObjectOnChangeListeners.get(storedObjectId);
                } else {
                    onChangeListeners = new ArrayList<>();
                }
                onChangeListeners.add(onChangeListener);
                onChangeListenerStoredObjectIds.put(onChangeListener, storedObjectId);
                storedObjectOnChangeListeners.put(storedObjectId, onChangeListeners);
            }
        }

        /**
         * The all-object list is tried first, and the per-object registration is looked up only
         * when the listener was not found there. A listener registered both ways therefore needs
         * two calls to drop both registrations.
         */
        public void unregister(final Manager.OnChangeListener<T> onChangeListener) {
            final boolean successful;
            synchronized (onChangeListeners) {
                successful = onChangeListeners.remove(onChangeListener);
            }
            if (!successful) {
                synchronized (storedObjectOnChangeListeners) {
                    // The reverse entry is removed first, so a second unregister finds no id;
                    // HashMap.get(null) then returns null and nothing more happens.
                    final Long storedObjectId = onChangeListenerStoredObjectIds.remove(onChangeListener);
                    final List<Manager.OnChangeListener<T>> onChangeListeners = storedObjectOnChangeListeners.get(storedObjectId);
                    // The listener may not be registered (anymore)
                    if (onChangeListeners != null) {
                        // A list left empty stays in the map under its id.
                        onChangeListeners.remove(onChangeListener);
                    }
                }
            }
        }

    }

    /**
     * Registers the subscriber with Otto when run on the main thread.
     */
    private static final class RegisterSubscriberRunnable<T extends StoredObject> implements Runnable {

        private final StoredObjectBusSubscriber<T> storedObjectBusSubscriber;
        private final StoredObjectBus<T> storedObjectBus;

        private RegisterSubscriberRunnable(final StoredObjectBusSubscriber<T> storedObjectBusSubscriber, final StoredObjectBus<T> storedObjectBus) {
            this.storedObjectBusSubscriber = storedObjectBusSubscriber;
            this.storedObjectBus = storedObjectBus;
        }

        @Override
        public void run() {
            // This resolves to Bus.register(Object), not the listener overload, because the
            // subscriber is not a Manager.OnChangeListener; Otto then scans its @Subscribe
            // methods.
            storedObjectBus.register(storedObjectBusSubscriber);
        }

    }

}
