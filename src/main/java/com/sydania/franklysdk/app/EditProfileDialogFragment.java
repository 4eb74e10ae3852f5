/*
 * Shows a user's avatar and display name in a dialog and, when the viewer is that same user, lets
 * them rename themselves or upload a new avatar. newInstance stores the user and an editable flag
 * in the arguments. onActivityCreated reads them, fills the views through applyUser and wires the
 * edit listeners only in editable mode, and onResume fetches the user again to refresh the views.
 * A name edit passes isDisplayNameValid, is set on the shared User and is saved by a background
 * task that restores the old name on failure. A picked or taken image comes back through
 * onActivityResult to a second task that uploads it, updates the same User and re-applies it.
 */
package com.sydania.franklysdk.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.os.AsyncTaskCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydania.franklysdk.FranklySdk;
import com.sydania.franklysdk.R;
import com.sydania.franklysdk.media.MediaUtils;
import com.sydania.franklysdk.media.PicassoFactory;
import com.sydania.franklysdk.model.User;
import com.sydania.franklysdk.network.DownloadUtils;
import com.sydania.franklysdk.os.GetUserAsyncTask;
import com.sydania.franklysdk.service.UserManager;
import com.sydania.franklysdk.util.PatternUtils;
import com.sydania.franklysdk.widget.CircularTransformation;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.ParseException;

public class EditProfileDialogFragment extends DialogFragment {

    /**
     * Opacity of the edit-name and set-image buttons while idle;
     * setDrawableForEditNameButton(false) restores it after editing ends.
     */
    private static final float ALPHA = 0.3f;
    /**
     * The take-picture and pick-image flows use one request code, so onActivityResult handles both
     * results the same way.
     */
    private static final int REQUEST_GET_IMAGE = 3;

    /**
     * Created in onAttach at the profile image dimension, so it exists before applyUser first
     * crops the avatar to a circle.
     */
    private CircularTransformation circularTransformation;
    /**
     * Read from the arguments in onActivityCreated. The update tasks receive this same instance
     * and change its name or avatar URL in place.
     */
    private User user;
    private EditText displayNameEdit;
    private ImageView closeButton;
    private ImageView profileImageView;
    private View chooseImageContainer;
    private InputMethodManager inputMethodManager;
    private TextView takeImageButton;
    private TextView chooseImageButton;
    private ImageView setProfileImageButton;
    private ImageView editNameButton;
    private TextView warningText;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        int profileImageSize = getResources().getDimensionPixelSize(R.dimen.frankly_sdk_profile_image_size);
        circularTransformation = new CircularTransformation(profileImageSize);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frankly_sdk_profile, container, false);

        closeButton = (ImageView) view.findViewById(R.id.frankly_sdk_button_close);
        profileImageView = (ImageView) view.findViewById(R.id.frankly_sdk_image_profile);
        displayNameEdit = (EditText) view.findViewById(R.id.frankly_sdk_edit_display_name);
        chooseImageContainer = view.findViewById(R.id.frankly_sdk_container_choose_image);
        takeImageButton = (TextView) view.findViewById(R.id.frankly_sdk_button_take_image);
        chooseImageButton = (TextView) view.findViewById(R.id.frankly_sdk_button_choose_image);
        setProfileImageButton = (ImageView) view.findViewById(R.id.frankly_sdk_button_set_profile_image);
        warningText = (TextView) view.findViewById(R.id.frankly_sdk_text_warning);
        editNameButton = (ImageView) view.findViewById(R.id.frankly_sdk_button_edit_name);

        // View.setAlpha only exists from Honeycomb, so older versions hold the same opacity with a
        // zero-length animation instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            editNameButton.setAlpha(ALPHA);
            setProfileImageButton.setAlpha(ALPHA);
        } else {
            AlphaAnimation alphaAnimation = createAlphaAnimation(ALPHA);

            editNameButton.startAnimation(alphaAnimation);
            setProfileImageButton.startAnimation(alphaAnimation);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be set before hideSoftInput or showSoftInput is called, and both of those are only
        // reached from listeners wired below.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        Bundle args = getArguments();
        // Expects the arguments written by newInstance.
        user = args.getParcelable(ARG_DISPLAY_USER);
        boolean editable = args.getBoolean(ARG_EDITABLE);

        applyUser(user);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // True only when the viewer's id matched the shown user's id in newInstance; otherwise the
        // controls are made read-only below.
        if (editable) {
            setProfileImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChangeProfileImageOptions();
                }
            });

            profileImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChangeProfileImageOptions();
                }
            });

            editNameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button toggles. While the field has focus it acts as the save checkmark;
                    // otherwise a tap starts editing.
                    if (displayNameEdit.isFocused()) {
                        // Validated and saved without the surrounding whitespace.
                        String editedDisplayName = displayNameEdit.getText().toString().trim();
                        // Besides returning the result, isDisplayNameValid updates the warning
                        // text and the button icon.
                        boolean valid = isDisplayNameValid(editedDisplayName);

                        if (valid) {
                            String previousDisplayName = user.getDisplayName();
                            // An unchanged name makes no network call and only resets the icon and
                            // hint. For example, "Alice " trims to "Alice", which equals the
                            // stored name.
                            if (!previousDisplayName.equals(editedDisplayName)) {
                                // The name is set before the save; the task puts
                                // previousDisplayName back if the save fails.
                                user.setDisplayName(editedDisplayName);

                                Context context = v.getContext();
                                UpdateUserDisplayNameAsyncTask updateUserDisplayNameAsyncTask = new UpdateUserDisplayNameAsyncTask(context, user, previousDisplayName, EditProfileDialogFragment.this);
                                AsyncTaskCompat.executeParallel(updateUserDisplayNameAsyncTask);
                            } else {
                                setDrawableForEditNameButton(false);
                                warningText.setVisibility(View.INVISIBLE);
                            }

                            // Dropping focus means the next tap on the button starts editing again
                            // instead of saving.
                            displayNameEdit.clearFocus();
                            hideSoftInput();
                        } else {
                            // An invalid name keeps the field in edit mode, with the error left
                            // showing.
                            makeDisplayNameEditable();
                        }
                    } else {
                        makeDisplayNameEditable();
                    }
                }
            });

            // Returning true consumes every touch, so the field's own touch handling never runs
            // and each touch goes through makeDisplayNameEditable.
            displayNameEdit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    makeDisplayNameEditable();
                    return true;
                }
            });

            displayNameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Do nothing.
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Do nothing.
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The result is ignored; this call only refreshes the warning text and the
                    // icon on each change, including the setText done in applyUser.
                    isDisplayNameValid(s.toString());
                }
            });

            takeImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result returns to onActivityResult under REQUEST_GET_IMAGE.
                    MediaUtils.startTakePicture(EditProfileDialogFragment.this, REQUEST_GET_IMAGE);
                }
            });

            chooseImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MediaUtils.startPickImage(EditProfileDialogFragment.this, REQUEST_GET_IMAGE, getString(R.string.frankly_sdk_select_image));
                }
            });
        } else {
            // Read-only mode disables the field and hides both edit buttons, so none of the
            // listeners above are needed.
            displayNameEdit.setEnabled(false);
            editNameButton.setVisibility(View.INVISIBLE);
            setProfileImageButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog returns null when the fragment is not shown as a dialog, and then the window
        // is left untouched.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = getResources().getDimensionPixelSize(R.dimen.frankly_sdk_dialog_width);
            // Fixed width from a dimension resource and wrap-content height; the transparent
            // window background leaves only the layout's own drawing visible.
            dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume so the views show the latest data. Only the views are refreshed:
        // the lambda's user parameter shadows the field, and the field is not replaced.
        GetUserAsyncTask getUserAsyncTask = new GetUserAsyncTask(getActivity(), user.getId()) {
            @Override
            protected void onResult(User user) {
                applyUser(user);
            }
        };
        AsyncTaskCompat.executeParallel(getUserAsyncTask);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_GET_IMAGE: {
                // A cancelled pick or capture is ignored; on success the result Intent is handed
                // to the upload task.
                if (resultCode == Activity.RESULT_OK) {
                    Context context = getActivity();
                    UpdateUserAvatarAsyncTask updateUserAvatarAsyncTask = new UpdateUserAvatarAsyncTask(context, data, user, this);
                    AsyncTaskCompat.executeParallel(updateUserAvatarAsyncTask);
                }

                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);

                break;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // A window feature must be requested before the dialog's content is set, and
        // DialogFragment sets the content later, so the title bar is removed here.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    /**
     * Argument keys carry the SDK package name as a prefix so they cannot clash with other keys in
     * the Bundle.
     */
    private static final String PREFIX = FranklySdk.PACKAGE_NAME;
    private static final String ARG_DISPLAY_USER = PREFIX + ".displayUser";
    private static final String ARG_EDITABLE = PREFIX + ".editable";

    public static EditProfileDialogFragment newInstance(long currentUserId, User displayUser) {
        EditProfileDialogFragment editProfileDialogFragment = new EditProfileDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_DISPLAY_USER, displayUser);
        // displayUser must not be null. The dialog is editable only when the ids match.
        args.putBoolean(ARG_EDITABLE, currentUserId == displayUser.getId());
        editProfileDialogFragment.setArguments(args);

        return editProfileDialogFragment;
    }

    /**
     * Trims the name and records an error message for each rule it breaks. Later checks overwrite
     * earlier ones, so the precedence is: too short, then bad character, then too long. For
     * example, "a!" breaks both the character rule and the minimum, and the minimum message is
     * shown. Returns true only when no message was set.
     */
    private boolean isDisplayNameValid(String displayName) {
        displayName = displayName.trim();

        String errorMessage = null;

        // Inner spaces count toward the length, so a 19-character name such as "abc def ghi jkl
        // mno" fails.
        if (displayName.length() > 18) {
            errorMessage = getString(R.string.frankly_sdk_error_display_name_maximum);
        }

        int numberOfNonWhitespace = 0;
        for (char character : displayName.toCharArray()) {
            if (!Character.isWhitespace(character)) {
                ++numberOfNonWhitespace;
            }

            // Letters, digits, whitespace, '.', '-' and '_' are the only characters allowed.
            if (!Character.isLetterOrDigit(character) && !Character.isWhitespace(character) && character != '.' && character != '-' && character != '_') {
                errorMessage = getString(R.string.frankly_sdk_error_display_name_invalid);
            }
        }

        // Only non-whitespace characters count, so "a b" is too short even though its length is 3.
        if (numberOfNonWhitespace < 3) {
            errorMessage = getString(R.string.frankly_sdk_error_display_name_minimum);
        }

        boolean displayNameValid = TextUtils.isEmpty(errorMessage);

        // The checkmark and save hint appear only while the field has focus, so validation
        // triggered by applyUser's setText on an unfocused field does not switch the button.
        if (displayNameValid) {
            if (displayNameEdit.isFocused()) {
                setDrawableForEditNameButton(true);
                showTextTapCheckmarkToSave();
            }
        } else {
            // With the icon cleared, a tap on the button re-validates, finds the name invalid and
            // keeps editing open.
            editNameButton.setImageDrawable(null);

            warningText.setText(errorMessage);
            warningText.setTextAppearance(getActivity(), R.style.FranklySdk_Text_Error);
            warningText.setVisibility(View.VISIBLE);
        }

        return displayNameValid;
    }

    /**
     * The parameter shadows the field, and only the views are updated. A value that is a URL is
     * rewritten for the view's size and loaded resized, center-cropped and circular; any other
     * value shows the placeholder card drawable.
     */
    private void applyUser(User user) {
        Context context = getActivity();
        Picasso picasso = PicassoFactory.get(context);

        String avatarImageUrlString = user.getAvatarImageUrlString();
        if (PatternUtils.isUrl(avatarImageUrlString)) {
            DownloadUtils.Size size = DownloadUtils.getSize(profileImageView);
            avatarImageUrlString = DownloadUtils.reviseImageUrl(size, avatarImageUrlString);

            picasso.load(avatarImageUrlString)
                    .resize(size.width, size.height)
                    .centerCrop()
                    .transform(circularTransformation)
                    .into(profileImageView);
        } else {
            profileImageView.setImageResource(R.drawable.frankly_sdk_profile_card);
        }

        displayNameEdit.setText(user.getDisplayName());
        // Moves the cursor to the end of the new text.
        displayNameEdit.setSelection(user.getDisplayName().length());
    }

    /**
     * Toggles the image-source picker. While a name edit is in progress the picker is not opened;
     * the save hint is shown instead.
     */
    private void showChangeProfileImageOptions() {
        if (chooseImageContainer.getVisibility() == View.VISIBLE) {
            chooseImageContainer.setVisibility(View.GONE);
        } else {
            if (displayNameEdit.isFocused()) {
                showTextTapCheckmarkToSave();
            } else {
                hideSoftInput();

                chooseImageContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    private void makeDisplayNameEditable() {
        // Closes the image picker so only one kind of edit is open at a time.
        chooseImageContainer.setVisibility(View.INVISIBLE);

        setDrawableForEditNameButton(true);

        displayNameEdit.requestFocus();
        displayNameEdit.setSelection(displayNameEdit.getText().length());

        showSoftInput();
    }

    /**
     * true shows a tinted checkmark at full opacity plus the save hint; false shows the pencil
     * icon at ALPHA. The false branch leaves the hint as it is, so callers hide warningText
     * themselves.
     */
    private void setDrawableForEditNameButton(boolean checkmark) {
        if (checkmark) {
            Drawable checkMarkDrawable = getActivity().getResources().getDrawable(R.drawable.frankly_sdk_icon_checkmark);
            // SRC_ATOP paints the color only over the drawable's opaque pixels, so the icon's
            // shape is kept.
            checkMarkDrawable.setColorFilter(getResources().getColor(R.color.frankly_sdk_text_info), PorterDuff.Mode.SRC_ATOP);
            editNameButton.setImageDrawable(checkMarkDrawable);
            setAlphaEditNameButton(1f);
            showTextTapCheckmarkToSave();
        } else {
            editNameButton.setImageResource(R.drawable.frankly_sdk_icon_edit_fill);
            setAlphaEditNameButton(ALPHA);
        }
    }

    private void setAlphaEditNameButton(float alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            editNameButton.setAlpha(alpha);
        } else {
            editNameButton.startAnimation(createAlphaAnimation(alpha));
        }
    }

    private void showTextTapCheckmarkToSave() {
        warningText.setText(R.string.frankly_sdk_tap_checkmark_to_save);
        warningText.setTextAppearance(getActivity(), R.style.FranklySdk_Text_Info);
        warningText.setVisibility(View.VISIBLE);
    }

    /**
     * The from and to values are equal, the duration is zero and fillAfter is set, so the view
     * simply stays at that opacity after the animation ends.
     */
    private AlphaAnimation createAlphaAnimation(float alpha) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
        alphaAnimation.setDuration(0);
        alphaAnimation.setFillAfter(true);
        return alphaAnimation;
    }

    private void hideSoftInput() {
        inputMethodManager.hideSoftInputFromWindow(displayNameEdit.getWindowToken(), 0);
    }

    private void showSoftInput() {
        inputMethodManager.showSoftInput(displayNameEdit, 0);
    }

    /**
     * Saves the renamed User off the main thread. The result is the User on success and null on
     * IOException or ParseException. It holds the fragment so it can reset the fragment's views
     * afterwards.
     */
    private static class UpdateUserDisplayNameAsyncTask extends AsyncTask<Void, Void, User> {

        private final Context context;
        private final User user;
        private final String previousDisplayName;
        private final EditProfileDialogFragment editProfileDialogFragment;

        private UpdateUserDisplayNameAsyncTask(Context context, User user, String previousDisplayName, EditProfileDialogFragment editProfileDialogFragment) {
            this.context = context;
            this.user = user;
            this.previousDisplayName = previousDisplayName;
            this.editProfileDialogFragment = editProfileDialogFragment;
        }

        @Override
        protected User doInBackground(Void... params) {
            User savedUser = null;

            try {
                UserManager userManager = UserManager.getInstance(context);
                userManager.update(user);
                // Set only after update returns without throwing.
                savedUser = user;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return savedUser;
        }

        @Override
        protected void onPostExecute(User user) {
            super.onPostExecute(user);

            if (user == null) {
                // Puts back the shared User's name so it matches the stored value again.
                this.user.setDisplayName(previousDisplayName);

                Toast.makeText(context, R.string.frankly_sdk_toast_update_profile_failed, Toast.LENGTH_SHORT).show();
            } else {
                editProfileDialogFragment.setDrawableForEditNameButton(false);

                editProfileDialogFragment.profileImageView.clearFocus();

                editProfileDialogFragment.warningText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Uploads the image described by the result Intent, stores the returned URL on the User and
     * saves it. A progress dialog is shown in onPreExecute and dismissed in onPostExecute, both on
     * the main thread.
     */
    private static class UpdateUserAvatarAsyncTask extends AsyncTask<Void, Void, User> {

        public ProgressDialog progressDialog = null;

        private final Context context;
        private final Intent dataIntent;
        private final User user;
        private final EditProfileDialogFragment editProfileDialogFragment;

        private UpdateUserAvatarAsyncTask(Context context, Intent dataIntent, User user, EditProfileDialogFragment editProfileDialogFragment) {
            this.context = context;
            this.dataIntent = dataIntent;
            this.user = user;
            this.editProfileDialogFragment = editProfileDialogFragment;
        }

        @Override
        protected User doInBackground(Void... params) {
            UserManager userManager = UserManager.getInstance(context);

            String userAvatarUrlString = null;
            try {
                // An IOException leaves the URL null, which the check below treats as a failed
                // upload.
                userAvatarUrlString = userManager.uploadUserAvatar(context, dataIntent);
            } catch (IOException e) {
                // Do nothing.
            }

            User savedUser;
            // A null or empty URL counts as a failed upload, and the user is not updated. A failed
            // update fails the task too.
            if (TextUtils.isEmpty(userAvatarUrlString)) {
                savedUser = null;
            } else {
                user.setAvatarImageUrlString(userAvatarUrlString);
                savedUser = user;
                try {
                    userManager.update(user);
                } catch (IOException e) {
                    e.printStackTrace();
                    savedUser = null;
                } catch (ParseException e) {
                    e.printStackTrace();
                    savedUser = null;
                }
            }

            return savedUser;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            String message = context.getString(R.string.frankly_sdk_uploading_profile_image);
            // The Context passed in is the fragment's Activity, which a ProgressDialog needs in
            // order to show a window.
            progressDialog = ProgressDialog.show(context, null, message);
        }

        @Override
        protected void onPostExecute(User user) {
            super.onPostExecute(user);

            // Dismissed before either outcome is handled, so the spinner never outlives the task.
            DialogUtils.dismissQuietly(progressDialog);

            if (user == null) {
                Toast.makeText(context, R.string.frankly_sdk_toast_upload_image_failed, Toast.LENGTH_SHORT).show();
            } else {
                // Reloads the avatar from the new URL and rewrites the name field.
                editProfileDialogFragment.applyUser(user);

                String avatarImageUrlString = user.getAvatarImageUrlString();
                if (avatarImageUrlString != null) {
                    editProfileDialogFragment.chooseImageContainer.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
