/*
 * Flags one message through MessageManager in the background and yields true when flag returns; a
 * thrown exception is stored and reported through onException instead.
 */
package com.sydania.franklysdk.os;

import android.content.Context;

import com.sydania.franklysdk.model.message.Message;
import com.sydania.franklysdk.service.MessageManager;

public class FlagMessageAsyncTask extends FranklyAsyncTask<Boolean> {

    private final Message message;

    public FlagMessageAsyncTask(Context context, Message message) {
        super(context);
        this.message = message;
    }

    @Override
    protected Boolean doProcess() throws Exception {
        Context context = getContext();
        MessageManager messageManager = MessageManager.getInstance(context);
        // doProcess runs from doInBackground, so this call happens off the main thread.
        messageManager.flag(message);
        return true;
    }

}
