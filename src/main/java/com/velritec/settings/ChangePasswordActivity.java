package com.velritec.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velritec.ClearErrorTextWatcher;
import com.velritec.MuzyActivity;
import com.velritec.MuzyAsyncHttpClient;
import com.velritec.R;

import org.json.JSONObject;

/**
 * Sets a new password; a user who already has one also gives the current one. RESULT_OK once the
 * server saved it.
 */
public class ChangePasswordActivity extends MuzyActivity {
    private static final String UPDATE_PASSWORD_URL = "https://app.example/mobile_app/change_password";
    private static final String EXTRA_HAS_PASSWORD = "hasPassword";
    private static final int DIALOG_SAVING = 200;
    private static final int MIN_PASSWORD_LENGTH = 6;

    private boolean hasPassword;
    private EditText currentPassword;
    private EditText newPassword;
    private EditText confirmPassword;

    /**
     * hasPassword: the user has a password of their own (change it) rather than a default one
     * (set one).
     */
    public static Intent getIntent(Context context, boolean hasPassword) {
        Intent intent = new Intent(context, ChangePasswordActivity.class);
        intent.putExtra(EXTRA_HAS_PASSWORD, hasPassword);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        hasPassword = getIntent().getBooleanExtra(EXTRA_HAS_PASSWORD, false);
        setTitle(hasPassword ? R.string.settings_change_password : R.string.settings_set_password);

        currentPassword = (EditText) findViewById(R.id.currentPassword);
        newPassword = (EditText) findViewById(R.id.newPassword);
        confirmPassword = (EditText) findViewById(R.id.confirmPassword);
        currentPassword.setVisibility(hasPassword ? View.VISIBLE : View.GONE);
        currentPassword.addTextChangedListener(new ClearErrorTextWatcher(currentPassword));
        newPassword.addTextChangedListener(new ClearErrorTextWatcher(newPassword));
        confirmPassword.addTextChangedListener(new ClearErrorTextWatcher(confirmPassword));
    }

    public void savePassword(View view) {
        String password = newPassword.getText().toString();
        if (password.length() < MIN_PASSWORD_LENGTH) {
            newPassword.setError(getString(R.string.auth_error_password_too_short));
            return;
        }
        if (!password.equals(confirmPassword.getText().toString())) {
            confirmPassword.setError(getString(R.string.settings_passwords_differ));
            return;
        }

        RequestParams params = new RequestParams();
        params.put("new_password", password);
        if (hasPassword) {
            params.put("old_password", currentPassword.getText().toString());
        }

        showDialog(DIALOG_SAVING);
        new MuzyAsyncHttpClient(this).post(UPDATE_PASSWORD_URL, params, new JsonHttpResponseHandler() {
            boolean saved = false;
            String message = null;

            @Override
            public void onSuccess(JSONObject response) {
                saved = response.optBoolean("success");
                message = response.optString("message", null);
            }

            @Override
            public void onFinish() {
                removeDialog(DIALOG_SAVING);
                if (saved) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(ChangePasswordActivity.this,
                            message != null ? message : getString(R.string.oops_try_again),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_SAVING) {
            return buildModalProgressDialog(getString(R.string.progress_settings));
        }
        return super.onCreateDialog(id);
    }
}
