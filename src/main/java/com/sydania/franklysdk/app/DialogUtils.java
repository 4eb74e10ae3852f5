/*
 * Builds a login prompt dialog from a layout with close, register and log-in views. Taps on
 * register and log in reach DialogInterface listeners together with the matching button constant.
 * The one-argument factory supplies a single listener for both buttons that calls the callback
 * registered on FranklySdk. It dismisses the dialog only when such a callback exists.
 */
package com.sydania.franklysdk.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.sydania.franklysdk.FranklySdk;
import com.sydania.franklysdk.R;

public final class DialogUtils {

    /**
     * Either listener may be null, in which case that view gets no click handler and tapping it
     * does nothing.
     */
    public static AlertDialog createLoginAlertDialog(Context context,
                                                     DialogInterface.OnClickListener onClickRegisterListener,
                                                     DialogInterface.OnClickListener onClickLoginListener) {
        return new LoginAlertDialog(context, onClickRegisterListener, onClickLoginListener);
    }

    public static AlertDialog createLoginAlertDialog(final Context context) {
        // One listener serves both buttons and sends both to the same login request callback, so
        // which only filters out unknown ids.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FranklySdk.RequestCallback requestCallback;
                switch (which) {
                    case BUTTON_LOG_IN:
                    case BUTTON_REGISTER:
                        requestCallback = FranklySdk.getLoginRequestCallback();
                        break;
                    // Any other button id is handled like a missing callback and shows the toast.
                    default:
                        requestCallback = null;
                        break;
                }
                if (requestCallback == null) {
                    Toast.makeText(context, R.string.frankly_sdk_toast_no_callback_registered, Toast.LENGTH_SHORT).show();
                } else {
                    requestCallback.onRequest(context);
                    // Dismissal follows the callback; on the toast path the dialog stays open so
                    // the user can still close it.
                    dialog.dismiss();
                }
            }
        };
        return createLoginAlertDialog(context, onClickListener, onClickListener);
    }

    /**
     * Reuses AlertDialog's button constants so a listener can compare which against them just as
     * it would for a standard dialog.
     */
    public static final int BUTTON_REGISTER = AlertDialog.BUTTON_POSITIVE;
    public static final int BUTTON_LOG_IN = AlertDialog.BUTTON_NEUTRAL;

    /**
     * Swallows the IllegalArgumentException dismiss can throw when the dialog's window is no
     * longer attached, such as after its Activity has gone.
     */
    public static void dismissQuietly(Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException ignored) {}
    }

    /**
     * Replaces the standard AlertDialog content with a custom layout; the views are looked up in
     * onCreate, so they exist only once the dialog is first shown.
     */
    private static class LoginAlertDialog extends AlertDialog {
        private final OnClickListener onClickRegisterListener;
        private final OnClickListener onClickLoginListener;

        private View closeButton;
        private View buttonRegister;
        private View buttonLogin;
        private LoginAlertDialog(Context context,
                                OnClickListener onClickRegisterListener,
                                OnClickListener onClickLoginListener) {
            super(context);
            this.onClickRegisterListener = onClickRegisterListener;
            this.onClickLoginListener = onClickLoginListener;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.frankly_sdk_log_in);
            closeButton = findViewById(R.id.frankly_sdk_close);
            buttonRegister = findViewById(R.id.frankly_sdk_button_register);
            buttonLogin = findViewById(R.id.frankly_sdk_button_log_in);

            // Closing dismisses directly without notifying either listener.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            if (onClickRegisterListener != null) {
                buttonRegister.setOnClickListener(new OnClickListenerAdapter(this, BUTTON_REGISTER, onClickRegisterListener));
            }
            if (onClickLoginListener != null) {
                buttonLogin.setOnClickListener(new OnClickListenerAdapter(this, BUTTON_LOG_IN, onClickLoginListener));
            }
        }
    }

    /**
     * Turns a View click into a DialogInterface callback carrying the owning dialog and a fixed
     * button id, so handlers get the same arguments as from a standard AlertDialog button.
     */
    private static class OnClickListenerAdapter implements View.OnClickListener {
        final Dialog dialog;
        final int buttonId;
        final DialogInterface.OnClickListener dialogListener;
        private OnClickListenerAdapter(Dialog dialog, int buttonId, DialogInterface.OnClickListener dialogListener) {
            this.dialog = dialog;
            this.buttonId = buttonId;
            this.dialogListener = dialogListener;
        }

        @Override
        public void onClick(View v) {
            dialogListener.onClick(dialog, buttonId);
        }
    }

    private DialogUtils() {}
}
