/*
 * Status strip that shows the device's connectivity state as text on a colored background. It
 * listens for connectivity broadcasts while attached to a window, and each broadcast runs refresh,
 * which compares the current state with the last one seen. A change slides the bar into view and
 * restyles it; a change to connected also schedules a second refresh that slides the bar out again
 * about a second later. Registration in onAttachedToWindow is paired with unregistration in
 * onDetachedFromWindow.
 */
package com.sydania.franklysdk.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.sydania.franklysdk.R;
import com.sydania.franklysdk.util.LogUtils;

public class NetworkStatusBar extends TextView {

    /**
     * How long the connected message stays up before the delayed refresh hides the bar.
     */
    private static final long SHOW_CONNECTED_DURATION = 1000L;

    private BroadcastReceiver networkStatusChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    private ConnectivityManager connectivityManager;

    private Animation showAnimation;
    private Animation hideAnimation;

    private State lastState = State.UNKNOWN;
    /**
     * Uptime of the last state change shown, used to tell the scheduled hide apart from an early
     * broadcast.
     */
    private long lastNotified = 0;

    public NetworkStatusBar(Context context) {
        super(context);
        init();
    }

    public NetworkStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NetworkStatusBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // In the layout editor no system service or animations are loaded.
        if (!isInEditMode()) {
            connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.frankly_sdk_slide_in_down);
            hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.frankly_sdk_slide_out_up);
        }
    }

    private State getNetworkState() {
        // In edit mode there is no connectivity manager, and the state is unknown.
        NetworkInfo network = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return network != null ? network.getState() : State.UNKNOWN;
    }

    private void refresh() {
        // uptimeMillis is monotonic, so wall-clock changes cannot affect the timing.
        final long now = SystemClock.uptimeMillis();
        final boolean currVisible = getVisibility() == VISIBLE;
        final State currState = getNetworkState();

        if (lastState != currState) {
            LogUtils.d(NetworkStatusBar.class, "Network state changed : " + lastState + " -> " + currState);

            lastState = currState;

            // The bar may still be showing from an earlier change; then only its text and color
            // change.
            if (!currVisible) {
                setVisibilityWithAnimation(VISIBLE);
            }
            lastNotified = now;

            // The delayed call finds the state unchanged and, if still connected, takes the hide
            // branch below.
            if (currState == State.CONNECTED) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                }, SHOW_CONNECTED_DURATION);
            }

            notifyStateChanged(currState);
        } else if (currState == State.CONNECTED) {
            // The threshold is 1000 * 4 / 5 = 800 ms, below the 1000 ms delay, so the scheduled
            // refresh passes it, while a broadcast arriving e.g. 300 ms after the change leaves
            // the bar shown.
            final boolean shouldHide = now - lastNotified > SHOW_CONNECTED_DURATION * 4 / 5;
            if (currVisible && shouldHide) {
                setVisibilityWithAnimation(INVISIBLE);
            }
        }
    }

    private void setVisibilityWithAnimation(int visibility) {
        setVisibility(visibility);

        // Anything other than VISIBLE plays the slide-out animation.
        if (visibility == VISIBLE) {
            startAnimation(showAnimation);
        } else {
            startAnimation(hideAnimation);
        }
    }

    private void notifyStateChanged(State newState) {
        String newStateText;
        int newStateColor;
        final Resources res = getResources();

        // Every state other than CONNECTED and CONNECTING, including UNKNOWN when no network is
        // active, is shown as no connection.
        switch (newState) {
            case CONNECTED:
                newStateText = res.getString(R.string.frankly_sdk_network_state_connected);
                newStateColor = res.getColor(R.color.frankly_sdk_network_status_bar_background_connected);
                break;

            case CONNECTING:
                newStateText = res.getString(R.string.frankly_sdk_network_state_connecting);
                newStateColor = res.getColor(R.color.frankly_sdk_network_status_bar_background_connecting);
                break;

            default:
                newStateText = res.getString(R.string.frankly_sdk_network_state_no_connect);
                newStateColor = res.getColor(R.color.frankly_sdk_network_status_bar_background_no_connect);
                break;
        }

        setText(newStateText);
        setBackgroundColor(newStateColor);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getContext().registerReceiver(networkStatusChangeListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The initial state is applied without animation or a timed hide: connected starts hidden,
        // anything else starts visible.
        State currState = getNetworkState();
        lastState = currState;
        notifyStateChanged(currState);

        if (currState == State.CONNECTED) {
            setVisibility(INVISIBLE);
        } else {
            setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(networkStatusChangeListener);
    }
}
