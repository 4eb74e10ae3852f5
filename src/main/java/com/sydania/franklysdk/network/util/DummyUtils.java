/*
 * Builds a list of fake text messages with ids 0 to count-1 and timestamps that climb at random
 * from the current time. A count of zero or less gives an empty list.
 */
package com.sydania.franklysdk.network.util;

import com.sydania.franklysdk.model.message.Message;
import com.sydania.franklysdk.model.message.TextMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class DummyUtils {

    static public List<Message> generateMessage(int count) {
        Random      random   = new Random();
        List<Message> messages = new ArrayList<>();

        long offset = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            // Each step adds 0 up to just under 15 minutes (900000 ms) to the previous timestamp,
            // so dates never decrease along the list.
            offset += random.nextInt((int) TimeUnit.MINUTES.toMillis(15));
            // nextInt(20) yields 0..19, so each message has a 1-in-20 chance of being sticky;
            // sticky ones read "Sticky i" instead of "Hello i".
            boolean sticky = random.nextInt(20) == 1;
            Message message = new TextMessage(
                        (long) i,
                        1L,
                        0L,
                        0L,
                        0L,
                        sticky,
                        Message.Status.SENT,
                        new Date(offset),
                        new Date(offset),
                        sticky ? "Sticky " + i : "Hello " + i
            );
            messages.add(message);
        }

        return messages;
    }
}
