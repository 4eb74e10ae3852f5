/*
 * Single shared bus for message change and delete events. getInstance builds it on first use under
 * the class lock and returns that instance, ignoring later contexts.
 */
package com.sydania.franklysdk.service.bus;

import android.content.Context;

import com.sydania.franklysdk.model.message.Message;

public class MessageBus extends StoredObjectBus<Message> {

    private static MessageBus messageBus = null;

    public static synchronized MessageBus getInstance(final Context context) {
        if (messageBus == null) {
            messageBus = new MessageBus(context);
        }
        return messageBus;
    }

    private MessageBus(final Context context) {
        super(context);
    }

}
