/*
 * Hosts the chat input bar for one room: a text field, a send button and a sticker button that
 * swaps between the keyboard and a sticker panel. Tapping send or picking a sticker builds a text
 * or sticker message from the user and room ids read out of the fragment arguments. It then runs a
 * SendMessageAsyncTask on the parallel executor. Each task tells the hosting activity when it
 * starts and stops, and on the main thread reports success or maps the failure to a toast. Only
 * text sends are gated by the single-permit semaphore, so at most one text message is in flight at
 * a time.
 */
package com.sydania.franklysdk.app;

import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.os.AsyncTaskCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sydania.franklysdk.FranklySdk;
import com.sydania.franklysdk.R;
import com.sydania.franklysdk.model.message.Message;
import com.sydania.franklysdk.model.message.StickerMessage;
import com.sydania.franklysdk.model.message.TextMessage;
import com.sydania.franklysdk.resources.ResourcePack;
import com.sydania.franklysdk.service.MessageManager;
import com.sydania.franklysdk.util.ColorUtils;
import com.sydania.franklysdk.widget.MessageInputEditText;
import com.sydania.franklysdk.widget.TintImageView;
import com.sydania.franklysdk.widget.sticker.StickerPanel;

import java.util.concurrent.Semaphore;

import org.apache.commons.lang3.StringUtils;

public class MessageInputFragment extends InputFragment {
    /**
     * Argument keys carry the package name as a prefix so they stay distinct from other keys in
     * the same Bundle.
     */
    private static final String PREFIX = FranklySdk.PACKAGE_NAME;
    private static final String ARG_USER_ID = PREFIX + ".userId";
    private static final String ARG_ROOM_ID = PREFIX + ".roomId";

    private MessageInputEditText messageInputEditText;
    private TintImageView sendButton;
    private TintImageView stickerButton;

    private long userId;
    private long roomId;

    /**
     * A single permit taken with tryAcquire in sendTextMessage and given back in the task's
     * onFinish. A tap while a text is still sending is dropped rather than queued.
     */
    private final Semaphore sendMessageLock = new Semaphore(1);

    public static MessageInputFragment newInstance(long userId, long roomId) {
        MessageInputFragment fragment = new MessageInputFragment();
        Bundle args = new Bundle();

        args.putLong(ARG_USER_ID, userId);
        args.putLong(ARG_ROOM_ID, roomId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both ids keep their default of 0.
        if (getArguments() != null) {
            userId = getArguments().getLong(ARG_USER_ID);
            roomId = getArguments().getLong(ARG_ROOM_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frankly_sdk_message_input, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        StickerPanel stickerPanel = (StickerPanel) view.findViewById(R.id.frankly_sdk_sticker_panel);
        messageInputEditText = (MessageInputEditText) view.findViewById(R.id.frankly_sdk_message_input);
        sendButton = (TintImageView) view.findViewById(R.id.frankly_sdk_send_button);
        stickerButton = (TintImageView) view.findViewById(R.id.frankly_sdk_sticker_button);

        // ColorStateList uses the first row whose states match, so the disabled row comes first
        // and a disabled but pressed button still shows grey. The empty row matches every state
        // and has to stay last as the fallback.
        int[][] states = new int[][] {
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };
        int primaryColor = getResources().getColor(R.color.frankly_sdk_primary);
        // The colours line up with the state rows by index: grey when disabled, primary adjusted
        // by factor 0.8 when pressed, plain primary otherwise.
        int[] colors = new int[] {
                getResources().getColor(R.color.frankly_sdk_grey),
                ColorUtils.adjustColorBrightness(primaryColor, 0.8f),
                primaryColor
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        sendButton.setSrcTintList(colorStateList);

        sendButton.setOnClickListener(new OnClickSendListener());
        // Sets the starting state from whatever text the field already holds. The watcher below
        // only reacts to later edits.
        sendButton.setEnabled(StringUtils.isNotBlank(messageInputEditText.getText()));

        stickerPanel.setOnChooseListener(onStickerChooseListener);
        messageInputEditText.setStickerPanel(stickerPanel);

        messageInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // isNotBlank treats whitespace-only input like empty input, so typing "   " leaves
                // send disabled.
                sendButton.setEnabled(StringUtils.isNotBlank(editable));
            }
        });
        messageInputEditText.setInputMethodChangedListener(new MessageInputEditText.OnInputMethodListener() {
            @Override
            public void onInputMethodChanged(boolean stickerActive, boolean softInputActive) {
                // While the sticker panel is active the button shows the keyboard icon, offering
                // the way back to typing.
                if (stickerActive) {
                    stickerButton.setImageResource(R.drawable.frankly_sdk_icon_keyboard);
                } else {
                    stickerButton.setImageResource(R.drawable.frankly_sdk_icon_sticker);
                }
            }
        });
        // The listener sits on the whole sticker container rather than only the icon, so a tap
        // anywhere in it toggles between keyboard and stickers.
        view.findViewById(R.id.frankly_sdk_sticker_container).setOnClickListener(new OnClickStickerListener());
    }

    private void sendTextMessage() {
        String body = messageInputEditText.getText().toString();
        // The blank check comes first, so an empty field never takes the permit. If tryAcquire
        // fails, the tap is silently ignored.
        if (StringUtils.isNotBlank(body) && sendMessageLock.tryAcquire()) {
            TextMessage textMessage = new TextMessage(roomId, userId, false, body);
            SendMessageAsyncTask textMessageSender = new SendMessageAsyncTask(textMessage) {
                @Override
                protected void onFinish() {
                    // Runs from the base class's onPostExecute and onCancelled, so the permit is
                    // released on success, failure and cancellation alike.
                    super.onFinish();
                    sendMessageLock.release();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // Only a sent body leaves the field, and text typed while it was sending stays.
                    String text = messageInputEditText.getText().toString();
                    // Example: body "hi" was sent and the field now reads "hi there", so it
                    // becomes " there". If the user edited the start of the text, the prefix no
                    // longer matches and the field is left as is.
                    if (result && text.startsWith(body)) {
                        messageInputEditText.setText(text.substring(body.length()));
                    }
                }
            };
            // The parallel executor lets a text send and sticker sends run at the same time
            // instead of waiting on the serial queue.
            AsyncTaskCompat.executeParallel(textMessageSender);
        }
    }

    private StickerPanel.OnChooseListener onStickerChooseListener = new StickerPanel.OnChooseListener() {
        @Override
        public void onChoose(ResourcePack.Item stickerItem) {
            String urlString = stickerItem.getUrlString();
            String name = stickerItem.getName();
            // Sticker sends skip the semaphore, so picking several stickers quickly starts one
            // task per pick.
            StickerMessage stickerMessage = new StickerMessage(roomId, userId, false, urlString, name);
            SendMessageAsyncTask sendMessageAsyncTask = new SendMessageAsyncTask(stickerMessage);
            AsyncTaskCompat.executeParallel(sendMessageAsyncTask);
        }

        @Override
        public void onSelectDisabled(ResourcePack.Item stickerItem) {
            // A disabled sticker only produces a toast with its name; no message is built or sent.
            Toast.makeText(getActivity(), "Disabled sticker selected : " + stickerItem.getName(), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Carries one message through send, progress reporting and result handling. A failure's
     * exception is kept in a field because only the Boolean result crosses from the background
     * thread to onPostExecute.
     */
    private class SendMessageAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private Exception exception;
        private final Message message;

        private SendMessageAsyncTask(Message message) {
            this.message = message;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            FragmentActivity activity = getActivity();
            // The same task instance is passed to onProgressStart here and to onProgressStop in
            // onFinish, so the activity can pair the two calls.
            if (activity instanceof OnProgressChangedListener) {
                ((OnProgressChangedListener) activity).onProgressStart(this);
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            FragmentActivity activity = getActivity();
            boolean sent;
            try {
                MessageManager messageManager = MessageManager.getInstance(activity);
                messageManager.send(message);
                sent = true;
            } catch (Exception e) {
                exception = e;
                sent = false;
            }
            return sent;
        }

        protected void onFinish() {
            FragmentActivity activity = getActivity();
            if (activity instanceof OnProgressChangedListener) {
                ((OnProgressChangedListener) activity).onProgressStop(this);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            onFinish();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Progress is stopped before the outcome is handled, so the activity gets
            // onProgressStop even when the code below finishes it.
            onFinish();
            FragmentActivity activity = getActivity();
            if (result) {
                if (activity instanceof OnMessageSentListener) {
                    ((OnMessageSentListener) activity).onMessageSent();
                }
            } else {
                // The exception type picks the outcome: IllegalArgumentException means the room
                // was deleted, IllegalStateException means the user is banned, and both also close
                // the activity. Any other exception only shows the generic send-failure toast.
                boolean roomDeleted = exception instanceof IllegalArgumentException;
                boolean userIsBanned = exception instanceof IllegalStateException;
                int messageResId;
                boolean pendingFinish = false;
                if (roomDeleted) {
                    pendingFinish = true;
                    messageResId = R.string.frankly_sdk_room_has_been_deleted;
                } else if (userIsBanned) {
                    messageResId = R.string.frankly_sdk_toast_message_user_banned;
                    pendingFinish = true;
                } else {
                    messageResId = R.string.frankly_sdk_error_send_message_failed;
                }
                // If the fragment is no longer attached, getActivity returns null and the failure
                // is dropped with no toast and no finish.
                if (activity != null) {
                    Toast.makeText(activity, messageResId, Toast.LENGTH_SHORT).show();
                    if (pendingFinish) {
                        activity.finish();
                    }
                }
            }
        }
    }

    private class OnClickSendListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            sendTextMessage();
        }
    }

    private class OnClickStickerListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            messageInputEditText.toggleInputMethod();
        }
    }

    /**
     * Implemented by the hosting activity, which onPostExecute calls once for each message sent
     * without an exception.
     */
    public interface OnMessageSentListener {
        void onMessageSent();
    }
}
