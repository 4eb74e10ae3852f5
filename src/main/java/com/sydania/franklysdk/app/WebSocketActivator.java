/*
 * Keeps the web socket of a shared FranklyClientDelegator active while any registered activity is
 * resumed, and switches it off once none is. setup adds a headless fragment, support or framework
 * depending on the activity, whose lifecycle callbacks feed attach, detach, resume and pause.
 * These maintain two static sets, attached and running activities, and post two runnables on a
 * main-thread handler: the first resume starts an activator that calls activateWebSocket and
 * reposts itself every 5 seconds while anything runs; the last pause schedules the deactivator one
 * minute later, and the last detach posts it at once.
 */
package com.sydania.franklysdk.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.sydania.franklysdk.network.FranklyClientDelegator;
import com.sydania.franklysdk.util.LogUtils;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Monitors activity stack and automatically activates and deactivates web socket.
 */
public class WebSocketActivator {

    /**
     * The sole purpose of this fragment is to be notified about lifecycle events.
     */
    public static class ActivationFragmentSupport extends Fragment {
        /**
         * Kept from onAttach because onDetach receives no activity but detach needs the same one
         * that attach registered.
         */
        private Activity activity;

        public ActivationFragmentSupport() {
            super();
        }


        @Override
        public void onAttach(Activity activity) {
            this.activity = activity;
            super.onAttach(activity);
            attach(activity);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            detach(activity);
        }

        @Override
        public void onResume() {
            super.onResume();
            resume(activity);
        }

        @Override
        public void onPause() {
            super.onPause();
            pause(activity);
        }
    }

    /**
     * The sole purpose of this fragment is to be notified about lifecycle events.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class ActivationFragmentHoneycomb extends android.app.Fragment {
        /**
         * Same role as in the support variant: onDetach passes this stored activity to detach.
         */
        private Activity activity;

        public ActivationFragmentHoneycomb() {
            super();
        }


        @Override
        public void onAttach(Activity activity) {
            this.activity = activity;
            super.onAttach(activity);
            attach(activity);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            detach(activity);
        }

        @Override
        public void onResume() {
            super.onResume();
            resume(activity);
        }

        @Override
        public void onPause() {
            super.onPause();
            pause(activity);
        }
    }

    private static final String TAG = WebSocketActivator.class.getSimpleName();
    /**
     * Posting instead of calling directly lets removeCallbacks cancel a pending activation or
     * deactivation before it runs.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper()); // Run webSocket activate/deactivate in ui thread.

    /**
     * 5000 ms between repeated activateWebSocket calls while an activity is running.
     */
    private static final long REACTIVATE_DELAY = TimeUnit.SECONDS.toMillis(5);
    /**
     * 60000 ms grace after the last pause, so switching between activities does not close the
     * socket.
     */
    private static final long DEACTIVATE_DELAY = TimeUnit.MINUTES.toMillis(1);

    /**
     * Created by the first attach and never reset to null here; the activator dereferences it
     * without a check, relying on a fragment being attached before it resumes.
     */
    private static FranklyClientDelegator franklyClientDelegator  = null;
    /**
     * Backed by weak keys, so an activity that is collected without a detach drops out of the set
     * instead of being held.
     */
    private static final Set<Activity> ATTACHED_ACTIVITIES = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());;
    private static final Set<Activity> RUNNING_ACTIVITIES = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    /**
     * Example: a resume at t=0 runs this at once, then at 5 s, 10 s and so on; the first run that
     * finds the running set empty stops reposting.
     */
    private static Runnable WEB_SOCKET_ACTIVATOR = new Runnable() {
        @Override
        public void run() {
            if (!RUNNING_ACTIVITIES.isEmpty()) {
                franklyClientDelegator.activateWebSocket();
                LogUtils.d(WebSocketActivator.class, "activated");
                /**
                 * Re-activate WebSocket receipt with a short delay
                 */
                MAIN_HANDLER.postDelayed(this, REACTIVATE_DELAY);
            }
        }
    };


    private static Runnable WEB_SOCKET_DEACTIVATOR = new Runnable() {
        @Override
        public void run() {
            // Re-checks the running set because an activity may have resumed after this was
            // posted.
            // Without an attached activity so far, nothing was activated and there is no delegator.
            if (RUNNING_ACTIVITIES.isEmpty() && franklyClientDelegator != null) {
                franklyClientDelegator.deactivateWebSocket();
                LogUtils.d(WebSocketActivator.class, "deactivated");
            }
        }
    };


    /**
     * The delegator comes from whichever activity attaches first; later attaches reuse it.
     */
    private static void attach(Activity activity) {
        if (franklyClientDelegator == null) {
            franklyClientDelegator = FranklyClientDelegator.getInstance(activity);
        }
        ATTACHED_ACTIVITIES.add(activity);
        LogUtils.d(WebSocketActivator.class, "attach : " + System.identityHashCode(activity));
    }

    /**
     * Only the last detach acts; removing both callbacks first cancels a delayed deactivator and
     * the reposting activator, so exactly one immediate deactivation remains queued.
     */
    private static void detach(Activity activity) {
        ATTACHED_ACTIVITIES.remove(activity);
        final boolean noAttachedActivities = ATTACHED_ACTIVITIES.isEmpty();
        if (noAttachedActivities) {
            MAIN_HANDLER.removeCallbacks(WEB_SOCKET_DEACTIVATOR);
            MAIN_HANDLER.removeCallbacks(WEB_SOCKET_ACTIVATOR);
            MAIN_HANDLER.post(WEB_SOCKET_DEACTIVATOR);
        }
        LogUtils.d(WebSocketActivator.class, "detach : " + System.identityHashCode(activity));
    }


    /**
     * Emptiness is read before the add, so only the change from no running activity to one
     * restarts the chain; a second activity resuming alongside does not start another activator.
     */
    private static void resume(Activity activity) {
        final boolean noRunningActivities = RUNNING_ACTIVITIES.isEmpty();
        RUNNING_ACTIVITIES.add(activity);
        if (noRunningActivities) {
            MAIN_HANDLER.removeCallbacks(WEB_SOCKET_DEACTIVATOR);
            MAIN_HANDLER.removeCallbacks(WEB_SOCKET_ACTIVATOR);
            MAIN_HANDLER.post(WEB_SOCKET_ACTIVATOR);
        }
        LogUtils.d(WebSocketActivator.class, "resume : "+System.identityHashCode(activity));
    }


    /**
     * Remove activity from active and deactivate WebSocket if needed.
     * @param activity Activity which becomes inactive.
     */
    private static void pause(Activity activity) {
        // If another activity resumes within the 60 s window, resume removes this delayed
        // deactivator, so the socket is never closed in between.
        RUNNING_ACTIVITIES.remove(activity);
        final boolean noRunningActivities = RUNNING_ACTIVITIES.isEmpty();
        if (noRunningActivities) {
            MAIN_HANDLER.removeCallbacks(WEB_SOCKET_DEACTIVATOR);
            MAIN_HANDLER.removeCallbacks(WEB_SOCKET_ACTIVATOR);
            MAIN_HANDLER.postDelayed(WEB_SOCKET_DEACTIVATOR, DEACTIVATE_DELAY);
        }
        LogUtils.d(WebSocketActivator.class, "pause : " + System.identityHashCode(activity));
    }

    /**
     * Forcefully deactivate web socket.
     */
    public static void deactivate() {
        // The deactivator still checks the running set, so this only deactivates when no activity
        // is running, and then the activator chain is stopped; a running activity keeps it.
        MAIN_HANDLER.removeCallbacks(WEB_SOCKET_DEACTIVATOR);
        if (RUNNING_ACTIVITIES.isEmpty()) {
            MAIN_HANDLER.removeCallbacks(WEB_SOCKET_ACTIVATOR);
        }
        MAIN_HANDLER.post(WEB_SOCKET_DEACTIVATOR);
        LogUtils.d(WebSocketActivator.class, "force deactivate");

    }




    /**
     * Sets up web-socket activation/deactivation base observers.
     * @param activity An activity events from which to be notified about.
     */
    public static void setup(Activity activity) {
        // FragmentActivity gets a support fragment; other activities need framework fragments,
        // which exist only from Honeycomb on, and below that setup throws.
        if (activity instanceof FragmentActivity) {
            final FragmentActivity fragmentActivity = (FragmentActivity) activity;
            setupInSupport(fragmentActivity);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setupInHoneycomb(activity);
        } else {
            final String message = "Activity should be a subclass of "+ FragmentActivity.class.getName();
            throw new IllegalArgumentException(message);
        }
    }








    /**
     * commit only schedules the transaction, so attach and resume arrive when the manager executes
     * it, not during setup; commit also throws if the activity has already saved its state.
     */
    private static void setupInSupport(FragmentActivity activity) {
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(new ActivationFragmentSupport(), TAG);
        transaction.commit();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void setupInHoneycomb(Activity activity) {
        // Framework-fragment path with the same tag and the same commit behaviour as the support
        // path.
        final android.app.FragmentManager fragmentManager = activity.getFragmentManager();
        final  android.app.FragmentTransaction transaction =fragmentManager.beginTransaction();
        transaction.add(new ActivationFragmentHoneycomb(), TAG);
        transaction.commit();
    }
}
