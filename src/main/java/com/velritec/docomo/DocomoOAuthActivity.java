/*
 * Runs one Docomo OAuth round. It fetches an authorize URL from the server, opens a web view
 * activity for the user to approve, then posts the verifier and identity to the endpoint of the
 * chosen AuthType. In IDENTITY mode an existing user is signed in; a new user gets a form whose
 * username and email are posted to create_user together with the server's auth_id. The caller
 * receives RESULT_OK with no data on success, RESULT_OK with action "Error" and a reason on
 * failure, and RESULT_CANCELED when the user backs out. The form state and authId survive
 * recreation, and a web view launch that arrives while the activity is stopped is held until
 * onStart.
 */
package com.velritec.docomo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velritec.ClearErrorTextWatcher;
import com.velritec.MuzyActivity;
import com.velritec.MuzyAsyncHttpClient;
import com.velritec.R;
import com.velritec.UsernameFilter;
import com.velritec.auth.AuthWithMuzy;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DocomoOAuthActivity extends MuzyActivity {
  private static final String CREATE_USER_URL = "https://service.example/docomo/create_user";

  /**
   * Dialog id for the blocking progress dialog shown while a new user is created.
   */
  private static final int DIALOG_CREATING_USER = 100;

  /**
   * Chooses the endpoint that finishOAuth posts to and how its reply is handled: IDENTITY signs a
   * user in or creates one, while OAUTH only reports success or failure.
   */
  public static enum AuthType {
    IDENTITY("/docomo/auth"),
    OAUTH("/docomo/access_token");

    private String url;
    private AuthType(String path) {
      this.url = "https://service.example" + path;
    }

    public String getUrl() {
      return url;
    }
  }

  private static final Pattern EMAIL_REGEX = Pattern.compile("^.+@.+\\..+$");

  /**
   * Request code for the web view activity.
   */
  private static final int AUTH = 1;

  public static Intent getIntent(Context context, AuthType authType) {
    Intent intent = new Intent(context, DocomoOAuthActivity.class);
    // The enum travels as a Serializable extra and is read back in onCreate with
    // getSerializableExtra.
    intent.putExtra("auth_type", authType);
    return intent;
  }

  /**
   * authId stays null until an IDENTITY reply marks the user as new; submitNewUser sends it back
   * to the server.
   */
  private AuthType authType;
  private String authId;
  private ViewGroup createUser;
  private EditText username;
  private EditText address;
  private View spinner;
  private View submit;
  private boolean isShowingNewUserFields = false;
  /**
   * isStopped starts true and only onStart clears it, so a token reply that comes before the first
   * start is deferred. pendingIntent holds that deferred web view intent.
   */
  private boolean isStopped = true;
  private Intent pendingIntent;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_docomo_oauth);

    createUser = (ViewGroup) findViewById(R.id.create_user);
    username = (EditText) findViewById(R.id.username);
    address = (EditText) findViewById(R.id.address);
    spinner = findViewById(R.id.spinner);
    submit = findViewById(R.id.submit);

    authType = (AuthType) getIntent().getSerializableExtra("auth_type");

    // Only the first creation starts a new round. On recreation the form and authId are restored
    // instead, and the web view's result still comes back to this new instance.
    if (savedInstanceState == null) {
      getRequestToken();
    } else {
      isShowingNewUserFields = savedInstanceState.getBoolean("isShowingNewUserFields");
      if (isShowingNewUserFields) {
        showNewUserFields();
      }

      authId = savedInstanceState.getString("authId");
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("isShowingNewUserFields", isShowingNewUserFields);
    if (authId != null) {
      // Saved only once authId is set, since before that there is nothing to restore.
      outState.putString("authId", authId.toString());
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    isStopped = true;
  }

  @Override
  protected void onStart() {
    super.onStart();
    isStopped = false;

    // Replays a launch that was held back while stopped, so the web view is opened only while this
    // activity is started.
    if (pendingIntent != null) {
      startActivityForResult(pendingIntent, AUTH);
      pendingIntent = null;
    }
  }

  private void getRequestToken() {
    OAuth.getRequestToken(this, new OAuth.AuthStartCallback() {
      public void response(String authorizeUrl) {
        // Replies that arrive after the activity has begun finishing are dropped, so it neither
        // starts children nor resets its result.
        if (!isFinishing()) {
          Intent authWebView = OAuthWebViewActivity.authIntent(DocomoOAuthActivity.this, authorizeUrl);
          if (isStopped) {
            pendingIntent = authWebView;
          } else {
            startActivityForResult(authWebView, AUTH);
          }
        }
      }
      public void error(Throwable e, String response) {
        if (!isFinishing()) {
          setErrorResult("could not connect with Muzy");
          finish();
        }
      }
    });
  }

  /**
   * Errors are returned as RESULT_OK with action "Error", so callers must check resultIsSuccess
   * rather than the result code.
   */
  private void setErrorResult(String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("Error");
    intent.putExtra("reason", errorMessage);
    setResult(RESULT_OK, intent);
  }

  public static boolean resultIsSuccess(Intent intent) {
    // Only the action "Error" counts as failure; any other action counts as success.
    return !intent.getAction().equals("Error");
  }

  public static String resultErrorReason(Intent intent) {
    return intent.getStringExtra("reason");
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == AUTH) {
      // Any result other than OK from the web view counts as the user backing out, so this
      // activity cancels and closes too.
      if (resultCode == RESULT_OK) {
        if (OAuthWebViewActivity.resultIsSuccess(data)) {
          String identity = OAuthWebViewActivity.getIdentityFromResult(data);
          // The redirect value returned by the web view is what is sent as the OAuth verifier.
          String verifier = OAuthWebViewActivity.getRedirectFromResult(data);

          finishOAuth(verifier, identity);
        } else {
          // On a web view error the reason is toasted if present, and this activity stays open.
          String errorReason = OAuthWebViewActivity.resultErrorReason(data);
          if (errorReason != null) {
            Toast.makeText(this, errorReason, Toast.LENGTH_SHORT).show();
          }
        }
      } else {
        //canceled
        setResult(RESULT_CANCELED);
        finish();
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_CREATING_USER:
        dialog = buildModalProgressDialog(getString(R.string.auth_create_user_progress));
        // Not cancelable, so Back cannot dismiss the dialog while the create request runs;
        // onFinish removes it.
        dialog.setCancelable(false);
        break;
      default:
        dialog = null;
        break;
    }
    return dialog;
  }

  private void finishOAuth(String verifier, String identity) {
    final OAuth.AuthCallback cb = new OAuth.AuthCallback() {
      public void response(JSONObject result, boolean success) {
        if (!isFinishing()) {
          switch (authType) {
            case IDENTITY:
              if (success) {
                try {
                  boolean isNewUser = result.getBoolean("new_user");
                  if (isNewUser) {
                    // auth_id is stored as the string form of whatever JSON type the server sent,
                    // and it is kept across recreation.
                    authId = result.get("auth_id").toString();
                    showNewUserFields();
                  } else {
                    // The application context is used because these preferences outlive this
                    // activity.
                    AuthWithMuzy.signedInAsUserId(getApplicationContext(), result.getInt("user_id"));
                    setResult(RESULT_OK);
                    finish();
                  }
                } catch (JSONException e) {
                }
              } else {
                // This reason and the ones below are fixed English strings, not resources.
                setErrorResult("problem getting your account, please retry");
                finish();
              }
              break;
            case OAUTH:
              if (success) {
                setResult(RESULT_OK);
                finish();
              } else {
                setErrorResult("problem getting access to your photos, please retry");
                finish();
              }
              break;
            default:
              break;
          }
        }
      }
      public void error(Throwable e, String response) {
        if (!isFinishing()) {
          setErrorResult("problem communicating, please retry");
          finish();
        }
      }
    };

    OAuth.finishOAuth(this, authType.getUrl(), verifier, identity, cb);
  }

  private void showNewUserFields() {
    // The flag is set first so that onSaveInstanceState keeps the form visible after recreation;
    // this method also runs again from onCreate on restore.
    isShowingNewUserFields = true;
    submit.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (validateUserFields()) {
          submitNewUser();
        }
      }
    });

    // setFilters replaces any filters set in the layout, leaving UsernameFilter as the only one.
    username.setFilters(new InputFilter[] { new UsernameFilter(this) });

    username.addTextChangedListener(new ClearErrorTextWatcher(username));
    address.addTextChangedListener(new ClearErrorTextWatcher(address));

    createUser.setVisibility(View.VISIBLE);
    spinner.setVisibility(View.GONE);
  }

  private void submitNewUser() {
    // The dialog is shown before the request starts, and onFinish removes it whether the request
    // succeeds or fails.
    showDialog(DIALOG_CREATING_USER);
    RequestParams params = new RequestParams();
    params.put("username", username.getText().toString());
    params.put("email", address.getText().toString());
    params.put("auth_id", authId);

    MuzyAsyncHttpClient client = new MuzyAsyncHttpClient(this);
    client.post(CREATE_USER_URL, params, new AsyncHttpResponseHandler() {
      @Override
      public void onSuccess(String content) {
        try {
          JSONObject json = new JSONObject(content);
          boolean success = json.getBoolean("success");
          if (success) {
            AuthWithMuzy.signedInAsUserId(getApplicationContext(), json.getInt("user_id"));
            setResult(RESULT_OK);
            finish();

          } else {
            // "errors" maps field names to messages. Each field's error is shown or cleared, and
            // an "identity" error ends the whole flow.
            JSONObject errors = json.getJSONObject("errors");

            // optString with a null fallback returns null when the key is absent, which clears any
            // earlier error on that field.
            String usernameError = errors.optString("username", null);
            if (usernameError != null) {
              username.setError(usernameError);
            } else {
              username.setError(null);
            }

            String emailError = errors.optString("email", null);
            if (emailError != null) {
              address.setError(emailError);
            } else {
              address.setError(null);
            }

            String identityError = errors.optString("identity", null);
            if (identityError != null) {
              Toast.makeText(DocomoOAuthActivity.this, identityError, Toast.LENGTH_LONG).show();
              // Ends with RESULT_CANCELED, which the auth screens shown here treat as no action.
              setResult(RESULT_CANCELED);
              finish();
            }
          }
        } catch (JSONException e) {
          // A reply that is not valid JSON or lacks an expected key is returned to the caller as a
          // generic error.
          setErrorResult(getString(R.string.oops_try_again));
          finish();
        }
      }

      @Override
      public void onFinish() {
        removeDialog(DIALOG_CREATING_USER);
      }

      @Override
      public void onFailure(Throwable e, String content) {
        setErrorResult(getString(R.string.oops_try_again));
        finish();
      }
    });
  }

  private boolean validateUserFields() {
    // Both fields are always checked, with no early return, so both errors can appear at once.
    boolean success = true;

    String name = username.getText().toString();
    // A name shorter than three characters is rejected: "ab" fails and "abc" passes. Character
    // rules are left to UsernameFilter.
    if (name.length() < 3) {
      username.setError(getString(R.string.auth_create_user_error_name_too_short));
      success = false;
    } else {
      username.setError(null);
    }

    String email = address.getText().toString();
    if (!isEmailValid(email)) {
      address.setError(getString(R.string.auth_create_user_error_email_invalid));
      success = false;
    } else {
      address.setError(null);
    }

    return success;
  }

  private boolean isEmailValid(String email) {
    return EMAIL_REGEX.matcher(email).matches();
  }
}
