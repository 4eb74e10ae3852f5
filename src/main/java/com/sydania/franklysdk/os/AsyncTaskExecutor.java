/*
 * Launches AsyncTasks either on the parallel executor or on a bounded pool that drops the oldest
 * queued work when full. Each launched task is remembered weakly so that cancelAll can cancel
 * every one still referenced. The static pool is built only on Honeycomb and later; below that
 * DISCARDABLE_EXECUTOR stays null, and executeOnDiscardableExecutor falls back to execute.
 */
package com.sydania.franklysdk.os;

import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.os.AsyncTaskCompat;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncTaskExecutor {

    public static Executor DISCARDABLE_EXECUTOR;

    static {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            DISCARDABLE_EXECUTOR = null;
        }
        else {
            final int cpuCount = Runtime.getRuntime().availableProcessors();
            final int corePoolSize = cpuCount + 1;
            // With 4 processors the pool keeps 5 core threads and grows to at most 9.
            final int maximumPoolSize = cpuCount * 2 + 1;

            final ThreadFactory threadFactory = new ThreadFactory() {
                private final AtomicInteger mCount = new AtomicInteger(1);

                public Thread newThread(Runnable r) {
                    return new Thread(r, "FranklyAsyncTask #" + mCount.getAndIncrement());
                }
            };

            // Holds at most 128 waiting tasks; a ThreadPoolExecutor adds threads beyond the core
            // count only once this queue is full.
            final BlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<>(128);

            // Idle threads above the core count exit after one second. When every thread is busy
            // and the queue is full, the oldest queued task is dropped to admit the new one, so
            // that AsyncTask never runs.
            DISCARDABLE_EXECUTOR = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 1, TimeUnit.SECONDS,
                    poolWorkQueue, threadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());
        }
    }

    /**
     * Weak keys let finished tasks be garbage-collected without explicit removal. Every access
     * locks the set because WeakHashMap does not synchronize itself.
     */
    private final Set<AsyncTask> asyncTasks = Collections.newSetFromMap(new WeakHashMap<AsyncTask, Boolean>());

    public <Params> void execute(AsyncTask<Params, ?, ?> asyncTask, Params... params) {
        synchronized (asyncTasks) {
            asyncTasks.add(asyncTask);
        }
        AsyncTaskCompat.executeParallel(asyncTask, params);
    }

    public <Params> void executeOnDiscardableExecutor(AsyncTask<Params, ?, ?> asyncTask, Params... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            synchronized (asyncTasks) {
                asyncTasks.add(asyncTask);
            }
            asyncTask.executeOnExecutor(DISCARDABLE_EXECUTOR, params);
        }
        else {
            execute(asyncTask, params);
        }
    }

    public void cancelAll(boolean mayInterruptIfRunning) {
        synchronized (asyncTasks) {
            for (AsyncTask asyncTask : asyncTasks) {
                asyncTask.cancel(mayInterruptIfRunning);
            }
            // Cancelled tasks are forgotten, so later calls track only tasks started afterwards.
            asyncTasks.clear();
        }
    }
}
