/*
 * Replaces the message input when the user may not post. It tells anonymous users to log in and
 * banned users that they are banned. newInstance packs the user id and ban info into the arguments
 * and onCreate unpacks them. onResume chooses the message, and a click anywhere on the view
 * repeats the same check to show a login dialog or a ban toast.
 */
package com.sydania.franklysdk.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sydania.franklysdk.FranklySdk;
import com.sydania.franklysdk.R;
import com.sydania.franklysdk.authenticate.Authenticator;
import com.sydania.franklysdk.model.BanInfo;

public class LockedInputFragment extends InputFragment {

    private static final String PREFIX = FranklySdk.PACKAGE_NAME;
    private static final String ARG_USER_ID = PREFIX + ".userId";
    private static final String ARG_BAN_INFO = PREFIX + ".banInfo";
    private TextView inputMessageView;
    private long userId;
    private BanInfo banInfo;

    public static LockedInputFragment newInstance(long userId, BanInfo banInfo) {
        LockedInputFragment lockedInputFragment = new LockedInputFragment();

        Bundle args = new Bundle();
        args.putLong(ARG_USER_ID, userId);
        args.putParcelable(ARG_BAN_INFO, banInfo);
        lockedInputFragment.setArguments(args);

        return lockedInputFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Without arguments, userId stays 0 and banInfo stays null.
        if (arguments != null) {
            userId = arguments.getLong(ARG_USER_ID);
            banInfo = arguments.getParcelable(ARG_BAN_INFO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frankly_sdk_locked_input, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        inputMessageView = (TextView) view.findViewById(R.id.frankly_sdk_input_message);

        // The listener is set on the root view, so a tap anywhere in the locked area triggers it.
        getView().setOnClickListener(onClickInputListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The anonymous check comes first, so an anonymous user always gets the login message. If
        // neither case applies, the text from the layout stays.
        boolean userIsAnonymous = (userId == Authenticator.ANONYMOUS_APP_USER_ID);
        if (userIsAnonymous) {
            inputMessageView.setText(R.string.frankly_sdk_message_locked_input);
        } else if (banInfo.isBanned()) {
            inputMessageView.setText(R.string.frankly_sdk_message_user_banned);
        }
    }

    /**
     * Uses the same order as onResume: anonymous users get the login dialog, banned users a short
     * toast, and anyone else nothing.
     */
    private View.OnClickListener onClickInputListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean userIsAnonymous = (userId == Authenticator.ANONYMOUS_APP_USER_ID);
            if (userIsAnonymous) {
                DialogUtils.createLoginAlertDialog(v.getContext()).show();
            } else if (banInfo.isBanned()) {
                Toast.makeText(v.getContext(), R.string.frankly_sdk_toast_message_user_banned, Toast.LENGTH_SHORT).show();
            }
        }
    };
}
