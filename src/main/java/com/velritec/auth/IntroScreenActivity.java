/*
 * The first-run registration screen, with the same Facebook, Docomo, sign-in and sign-up routes as
 * the plain auth screen. It adds Flurry analytics events for each chosen action and for the
 * outcome of a Facebook login. Child activities return through onActivityResult under fixed
 * request codes. Any successful route sets RESULT_OK and finishes; failures leave the screen open.
 */
package com.velritec.auth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.velritec.MuzyFacebookActivity;
import com.velritec.R;
import com.velritec.docomo.DocomoOAuthActivity;
import com.velritec.flurry.FlurryUtil;

public class IntroScreenActivity extends MuzyFacebookActivity {

  /**
   * Distinct request codes that onActivityResult uses to tell the returning child activity apart.
   */
  private static final int ACTION_SIGN_IN = 100;
  private static final int ACTION_SIGN_UP = 101;
  private static final int ACTION_DOCOMO_AUTH = 102;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before any content is set, so this call comes before
    // super.onCreate and setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_intro_screen);
    // onCreate runs again whenever the activity is recreated, so this event is sent on each
    // creation, not once per visit.
    FlurryUtil.sendEvent("Registration");
  }

  public void facebookConnectPressed(View view) {
    // Also logged when the user reaches Facebook from the sign-up dialog, since that dialog calls
    // this method.
    FlurryUtil.sendEventWithParams(
        "Registration:Action",
        "Type", "Facebook");
    facebookLoginWithMuzyAuth();
  }

  /**
   * The Docomo choice sends no analytics event.
   */
  public void docomoLoginPressed(View view) {
    startActivityForResult(
        DocomoOAuthActivity.getIntent(this, DocomoOAuthActivity.AuthType.IDENTITY),
        ACTION_DOCOMO_AUTH);
  }

  @Override
  protected void facebookLoginSuccess() {
    // Outcome events are sent only for Facebook; sign-in, sign-up and Docomo results are not
    // logged here.
    FlurryUtil.sendEventWithParams(
        "Registration:Status",
        "Type", "Facebook",
        "Status", "success");
    setResult(RESULT_OK);
    finish();
  }

  @Override
  protected void facebookLoginFailure(String errorMessage) {
    FlurryUtil.sendEventWithParams(
        "Registration:Status",
        "Type", "Facebook",
        "Status", "failure");
    AuthWithMuzy.displayError(this, errorMessage);
  }

  public void signInPressed(View view) {
    FlurryUtil.sendEventWithParams(
        "Registration:Action",
        "Type", "SignIn");
    Intent signInIntent = new Intent(this, SignInActivity.class);
    startActivityForResult(signInIntent, ACTION_SIGN_IN);
  }

  public void signUpPressed(View view) {
    FlurryUtil.sendEventWithParams(
        "Registration:Action",
        "Type", "SignUp");
    new AlertDialog.Builder(this)
      .setMessage(getString(R.string.auth_offer_facebook_again))
      .setPositiveButton(R.string.confirm_no_thanks, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // IntroScreenActivity.this is needed because inside the listener, this refers to the
          // anonymous class.
          Intent signUpIntent = new Intent(IntroScreenActivity.this, SignUpActivity.class);
          startActivityForResult(signUpIntent, ACTION_SIGN_UP);
        }
      })
      .setNegativeButton(R.string.auth_confirm_facebook, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // Passing null is fine because the view argument is unused, and the Facebook action
          // event is still logged.
          facebookConnectPressed(null);
        }
      })
      .show();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Results that are cancelled or not OK leave the registration screen in place.
    if ((requestCode == ACTION_SIGN_IN || requestCode == ACTION_SIGN_UP) &&
          resultCode == RESULT_OK) {
      setResult(RESULT_OK);
      finish();
    } else if (requestCode == ACTION_DOCOMO_AUTH && resultCode == RESULT_OK) {
      // Docomo returns RESULT_OK even on error; a success carries no intent, so null data counts
      // as success, and an intent whose action is "Error" carries the reason.
      if (data == null || DocomoOAuthActivity.resultIsSuccess(data)) {
        setResult(RESULT_OK);
        finish();
      } else {
        String errorMessage = DocomoOAuthActivity.resultErrorReason(data);
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
      }
    }
  }
}
