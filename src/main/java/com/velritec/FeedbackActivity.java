/*
 * Takes the feedback text from one field, refuses it when it is blank, and posts it to the server
 * while a modal progress dialog is up. onCreateDialog builds the dialog on demand, and it is
 * removed when the request finishes either way.
 */
package com.velritec;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Sends the user's feedback to the app's server.
 */
public class FeedbackActivity extends MuzyActivity {
    private static final String FEEDBACK_URL = "https://photoapp.example/mobile_app/feedback";
    private static final int DIALOG_SENDING = 200;

    private EditText feedbackText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        feedbackText = (EditText) findViewById(R.id.feedbackText);
    }

    public void sendFeedback(View view) {
        String text = feedbackText.getText().toString().trim();
        // Input made only of whitespace counts as empty, since the text was trimmed above.
        if (text.length() == 0) {
            feedbackText.setError(getString(R.string.feedback_empty));
            return;
        }

        showDialog(DIALOG_SENDING);
        MuzyAsyncHttpClient client = new MuzyAsyncHttpClient(this);
        client.post(FEEDBACK_URL, new RequestParams("body", text), new JsonHttpResponseHandler() {
            // Stays false unless a JSON answer arrives with success set to true, so network errors
            // and any other answer end in the retry message.
            boolean sent = false;

            @Override
            public void onSuccess(JSONObject response) {
                sent = response.optBoolean("success");
            }

            @Override
            public void onFinish() {
                // onFinish follows both success and failure, so the dialog goes away in either
                // case. The screen closes only after a confirmed send.
                removeDialog(DIALOG_SENDING);
                if (sent) {
                    Toast.makeText(FeedbackActivity.this, R.string.feedback_thanks, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(FeedbackActivity.this, R.string.oops_try_again, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_SENDING) {
            return buildModalProgressDialog(getString(R.string.progress_sending_feedback));
        }
        return super.onCreateDialog(id);
    }
}
