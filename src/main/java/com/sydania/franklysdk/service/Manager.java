/*
 * Base class for service managers. It provides one shared thread pool for refreshing models and a
 * listener contract for notifying callers about changed and deleted stored objects.
 */
package com.sydania.franklysdk.service;

import com.sydania.franklysdk.model.StoredObject;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class Manager {

    private static final int MAX_NUMBER_OF_SIMULTANEOUS_THREADS = 3;

    /**
     * Static, so every subclass shares one pool; at most three refresh tasks run at once and any
     * others wait in its queue.
     */
    protected final static Executor MODEL_REFRESHER_EXECUTOR = Executors.newFixedThreadPool(MAX_NUMBER_OF_SIMULTANEOUS_THREADS);

    public interface OnChangeListener<T extends StoredObject> {
        public void onChange(T object);
        public void onChange(List<T> objects);
        public void onDelete(long id);
    }
}
