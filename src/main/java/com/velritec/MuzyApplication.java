package com.velritec;

import android.app.Application;

import com.sydania.franklysdk.FranklySdk;
import com.sydania.franklysdk.authenticate.Authenticator;
import com.velritec.frankly.AuthenticationRequestListener;

/**
 * The app's process-wide setup: the chat SDK, with the app answering its authentication
 * requests. The Docomo (carrier) variant is chosen by the bool resource show_docomo, so a resource
 * qualifier picks the variant.
 */
public class MuzyApplication extends Application {
    private static boolean showDocomo = false;

    @Override
    public void onCreate() {
        super.onCreate();
        showDocomo = getResources().getBoolean(R.bool.show_docomo);

        FranklySdk.initialize(this);
        Authenticator.getInstance(this).setOnAuthenticationRequestListener(new AuthenticationRequestListener(this));
    }

    /**
     * Static, so views can ask it without an application at hand (it is false until the
     * application has started).
     */
    public static boolean showDocomo() {
        return showDocomo;
    }
}
