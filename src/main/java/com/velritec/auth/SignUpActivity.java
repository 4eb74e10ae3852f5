package com.velritec.auth;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;
import com.velritec.ClearErrorTextWatcher;
import com.velritec.MuzyActivity;
import com.velritec.R;
import com.velritec.UsernameFilter;

/**
 * Creates an account from user name, e-mail and password. RESULT_OK once the server created it
 * and signed the user in.
 */
public class SignUpActivity extends MuzyActivity {
    private static final int DIALOG_SIGNING_UP = 200;
    private static final int MIN_NAME_LENGTH = 3;
    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final String EMAIL_PATTERN = "^.+@.+\\..+$";

    private EditText username;
    private EditText email;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        username = (EditText) findViewById(R.id.username);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        username.setFilters(new InputFilter[]{new UsernameFilter(this)});
        username.addTextChangedListener(new ClearErrorTextWatcher(username));
        email.addTextChangedListener(new ClearErrorTextWatcher(email));
        password.addTextChangedListener(new ClearErrorTextWatcher(password));
    }

    public void signUp(View view) {
        String name = username.getText().toString();
        String address = email.getText().toString().trim();
        String pass = password.getText().toString();

        if (name.length() < MIN_NAME_LENGTH) {
            username.setError(getString(R.string.auth_create_user_error_name_too_short));
            return;
        }
        if (!address.matches(EMAIL_PATTERN)) {
            email.setError(getString(R.string.auth_create_user_error_email_invalid));
            return;
        }
        if (pass.length() < MIN_PASSWORD_LENGTH) {
            password.setError(getString(R.string.auth_error_password_too_short));
            return;
        }

        RequestParams params = new RequestParams();
        params.put("username", name);
        params.put("email", address);
        params.put("password", pass);

        showDialog(DIALOG_SIGNING_UP);
        new AuthWithMuzy() {
            @Override
            protected void authSuccess() {
                removeDialog(DIALOG_SIGNING_UP);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            protected void authFailure(String errorReason) {
                removeDialog(DIALOG_SIGNING_UP);
                AuthWithMuzy.displayError(SignUpActivity.this, errorReason);
            }
        }.auth(params, this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_SIGNING_UP) {
            return buildModalProgressDialog(getString(R.string.auth_create_user_progress));
        }
        return super.onCreateDialog(id);
    }
}
