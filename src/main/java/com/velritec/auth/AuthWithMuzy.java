/*
 * Posts auth parameters to the mobile auth endpoint and parses the JSON reply. On success it
 * records the signed-in state before calling the subclass's authSuccess; every parse, server or
 * network failure ends in authFailure with a message. A subclass supplies those two hooks and
 * calls auth. The static signedInAsUserId is also used directly by the Docomo flow, and
 * displayError is a shared helper that shows a toast.
 */
package com.velritec.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.Toast;

import com.facebook.Session;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velritec.GCMManager;
import com.velritec.MuzyAsyncHttpClient;
import com.velritec.R;

import java.net.ConnectException;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Authenticates a user with Muzy and stores the signed-in state.
 */
public abstract class AuthWithMuzy {

  public static void signedInAsUserId(Context context, int userId) {
    // The private "auth" preferences hold loggedIn, userId and, when a Facebook session is active,
    // its access token.
    SharedPreferences settings = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();

    Session session = Session.getActiveSession();
    if (session != null) {
      editor.putString("access_token", session.getAccessToken());
    }
    editor.putBoolean("loggedIn", true);
    editor.putInt("userId", userId);
    // commit writes the values synchronously, so they are stored before GCMManager.sync runs.
    editor.commit();

    GCMManager.sync(context);
  }

  /** To be implemented by the caller of AuthWithMuzy on successful authorization. */
  protected abstract void authSuccess();

  /**
   * To be implemented by the caller of AuthWithMuzy on authorization failure. Provides
   * the reason for the authorization failure.
   */
  protected abstract void authFailure(String errorReason);

  public void auth(RequestParams params, final Context context) {
    final MuzyAsyncHttpClient client = new MuzyAsyncHttpClient(context);
    client.post("https://service.example/mobile_auth", params, new AsyncHttpResponseHandler() {
      @Override
      public void onSuccess(String response) {
        try {
          // A reply that is not a JSON object fails the cast, and a missing key throws. Both land
          // in the catch below as the generic retry message.
          JSONObject responseObject = (JSONObject) new JSONTokener(response).nextValue();
          if (responseObject.getBoolean("success")) {
            signedInAsUserId(context, responseObject.getInt("user_id"));
            authSuccess();
          } else {
            // The server's "errors" value is passed on as its raw string form.
            authFailure(responseObject.getString("errors"));
          }
        } catch (Exception e) {
          e.printStackTrace();
          authFailure(context.getString(R.string.oops_try_again));
        }
      }
      @Override
      public void onFailure(Throwable e, String response) {
        // Only ConnectException gets the network message; any other failure, such as an HTTP error
        // status, gets the generic retry message.
        if (e instanceof ConnectException) {
          authFailure(context.getString(R.string.oops_check_network));
        } else {
          authFailure(context.getString(R.string.oops_try_again));
        }
      }
    });
  }

  public static void displayError(Context context, String message) {
    Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
    // Places the toast at the top centre, offset 80 pixels down.
    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 80);
    toast.show();
  }
}
