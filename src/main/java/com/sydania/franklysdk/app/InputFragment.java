/*
 * Gives subclasses a hideSoftInput that closes the keyboard for this fragment's view window; it
 * needs an attached activity and a created view.
 */
package com.sydania.franklysdk.app;

import android.content.Context;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;

public abstract class InputFragment extends Fragment {

    public void hideSoftInput() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        IBinder windowToken = getView().getWindowToken();
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
    }
}
