/*
 * Offers four ways to sign in: Facebook, Docomo, an email sign-in screen and a sign-up screen. The
 * sign-in, sign-up and Docomo routes start child activities with startActivityForResult, each
 * under its own request code, and onActivityResult maps the returned result back to its route. Any
 * route that succeeds sets RESULT_OK and closes this screen, so the caller only needs to watch for
 * RESULT_OK. A Facebook failure shows an error toast, and the user stays here to try again.
 */
package com.velritec.auth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.velritec.MuzyFacebookActivity;
import com.velritec.R;
import com.velritec.docomo.DocomoOAuthActivity;

public class AuthActivity extends MuzyFacebookActivity {

  /**
   * Request codes that tell onActivityResult which child activity returned, so the three values
   * must stay distinct.
   */
  private static final int ACTION_SIGN_IN = 100;
  private static final int ACTION_SIGN_UP = 101;
  private static final int ACTION_DOCOMO_AUTH = 102;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_auth);
  }

  public void facebookConnectPressed(View view) {
    facebookLoginWithMuzyAuth();
  }

  public void docomoLoginPressed(View view) {
    // IDENTITY mode signs in or creates a user from the Docomo account, and does not only grant
    // photo access.
    startActivityForResult(
        DocomoOAuthActivity.getIntent(this, DocomoOAuthActivity.AuthType.IDENTITY),
        ACTION_DOCOMO_AUTH);
  }

  @Override
  protected void facebookLoginSuccess() {
    setResult(RESULT_OK);
    finish();
  }

  @Override
  protected void facebookLoginFailure(String errorMessage) {
    AuthWithMuzy.displayError(this, errorMessage);
  }

  public void signInPressed(View view) {
    Intent signInIntent = new Intent(this, SignInActivity.class);
    startActivityForResult(signInIntent, ACTION_SIGN_IN);
  }

  public void signUpPressed(View view) {

    // Before sign-up, the user is asked once more to consider Facebook: the positive "no thanks"
    // button goes on to SignUpActivity, and the negative button switches to the Facebook login.
    new AlertDialog.Builder(this)
      .setMessage(getString(R.string.auth_offer_facebook_again))
      .setPositiveButton(R.string.confirm_no_thanks, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          Intent signUpIntent = new Intent(AuthActivity.this, SignUpActivity.class);
          startActivityForResult(signUpIntent, ACTION_SIGN_UP);
        }
      })
      .setNegativeButton(R.string.auth_confirm_facebook, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // A null view is passed because facebookConnectPressed never reads its argument.
          facebookConnectPressed(null);
        }
      })
      .show();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Results that are cancelled or not OK are ignored, so this screen stays open for another
    // attempt.
    if ((requestCode == ACTION_SIGN_IN || requestCode == ACTION_SIGN_UP) &&
        resultCode == RESULT_OK) {
      setResult(RESULT_OK);
      finish();
    } else if (requestCode == ACTION_DOCOMO_AUTH && resultCode == RESULT_OK) {
      // DocomoOAuthActivity reports errors with RESULT_OK as well, so the returned intent must be
      // checked: on success it sets no intent at all, which is why null data counts as success.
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
