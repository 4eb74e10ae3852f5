/*
 * Exposes three shared executors, chosen once at class load: a serial one, a parallel one, and one
 * that runs commands on the Android main thread. On Honeycomb and later the first two are
 * AsyncTask's own executors. On older levels a single-thread executor and a wrapper that starts
 * one AsyncTask per command are used instead.
 */
package com.sydania.franklysdk.os;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AndroidExecutors {

    public static Executor SERIAL_EXECUTOR;
    public static Executor THREAD_POOL_EXECUTOR;
    public static final Executor MAIN_EXECUTOR;

    static {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            SERIAL_EXECUTOR = AsyncTask.SERIAL_EXECUTOR;
            THREAD_POOL_EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;
        }
        else {
            SERIAL_EXECUTOR = Executors.newSingleThreadExecutor();
            // Before Honeycomb, AsyncTask.execute already ran tasks in parallel, so wrapping each
            // command in its own AsyncTask yields parallel execution.
            THREAD_POOL_EXECUTOR = new Executor() {
                @Override
                public void execute(final Runnable command) {
                    new AsyncTask<Object, Object, Object>() {
                        @Override
                        protected Object doInBackground(Object[] params) {
                            command.run();
                            return null;
                        }
                    }.execute();
                }
            };
        }

        MAIN_EXECUTOR = new Executor() {
            private final Handler handler = new Handler(Looper.getMainLooper());
            @Override
            public void execute(Runnable command) {
                // Posting to a Handler on the main Looper queues the command for the UI thread; it
                // runs later, not inline, even when execute is called from the main thread.
                handler.post(command);
            }
        };
    }
}
