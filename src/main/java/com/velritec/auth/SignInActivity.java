package com.velritec.auth;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;
import com.velritec.ClearErrorTextWatcher;
import com.velritec.MuzyActivity;
import com.velritec.R;

/**
 * Sign-in with user name and password. RESULT_OK once the server accepted them.
 */
public class SignInActivity extends MuzyActivity {
    private static final int DIALOG_SIGNING_IN = 200;

    private EditText username;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        username.addTextChangedListener(new ClearErrorTextWatcher(username));
        password.addTextChangedListener(new ClearErrorTextWatcher(password));
    }

    public void signIn(View view) {
        String name = username.getText().toString().trim();
        String pass = password.getText().toString();
        if (name.length() == 0) {
            username.setError(getString(R.string.auth_error_field_required));
            return;
        }
        if (pass.length() == 0) {
            password.setError(getString(R.string.auth_error_field_required));
            return;
        }

        RequestParams params = new RequestParams();
        params.put("login", name);
        params.put("password", pass);

        showDialog(DIALOG_SIGNING_IN);
        new AuthWithMuzy() {
            @Override
            protected void authSuccess() {
                removeDialog(DIALOG_SIGNING_IN);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            protected void authFailure(String errorReason) {
                removeDialog(DIALOG_SIGNING_IN);
                AuthWithMuzy.displayError(SignInActivity.this, errorReason);
            }
        }.auth(params, this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_SIGNING_IN) {
            return buildModalProgressDialog(getString(R.string.auth_progress_signing_in));
        }
        return super.onCreateDialog(id);
    }
}
