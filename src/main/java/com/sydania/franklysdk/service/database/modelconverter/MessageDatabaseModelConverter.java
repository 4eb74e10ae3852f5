/*
 * Turns chat messages into database rows and back. A message becomes a pair: a
 * MessageDatabaseObject with the columns shared by every message kind plus a kind tag, and a
 * second object with that kind's own content (image URL, sticker URL and name, or text body) plus
 * the message's id, version, room id and room message id. The one-argument entry point dispatches
 * on the message's type to the image, sticker or text overload. The two-argument overloads rebuild
 * a message from a pair. Status crosses between the two enums through the private translate
 * methods, which throw on any status they do not list.
 */
package com.sydania.franklysdk.service.database.modelconverter;

import android.util.Pair;

import com.sydania.franklysdk.model.message.ImageMessage;
import com.sydania.franklysdk.model.message.Message;
import com.sydania.franklysdk.model.message.StickerMessage;
import com.sydania.franklysdk.model.message.TextMessage;
import com.sydania.franklysdk.service.database.model.ImageMessageDatabaseObject;
import com.sydania.franklysdk.service.database.model.MessageDatabaseObject;
import com.sydania.franklysdk.service.database.model.StickerMessageDatabaseObject;
import com.sydania.franklysdk.service.database.model.TextMessageDatabaseObject;
import com.dortatra.databaselibrary.model.DatabaseObject;

import java.util.Date;

public final class MessageDatabaseModelConverter {

    private MessageDatabaseModelConverter () {}

    /**
     * The return type is a wildcard pair because the second element differs by kind; the specific
     * overloads return the concrete row type. A null type makes the switch throw
     * NullPointerException. A type other than the three listed throws IllegalArgumentException.
     */
    public static Pair<MessageDatabaseObject, ? extends DatabaseObject> convert (final Message message) {
        final Message.Type messageType = message.getType();

        final Pair<MessageDatabaseObject, ? extends DatabaseObject> messagePair;

        switch (messageType) {
            case IMAGE:
                // The cast is what selects the ImageMessage overload at compile time; without it
                // this call would resolve to this same method and recurse. It also relies on
                // getType() agreeing with the object's class, or the cast throws
                // ClassCastException.
                messagePair = convert((ImageMessage) message);
                break;
            case STICKER:
                messagePair = convert((StickerMessage) message);
                break;
            case TEXT:
                messagePair = convert((TextMessage) message);
                break;
            default:
                throw new IllegalArgumentException("Unknown message type found: \"" + messageType + "\".");
        }

        return messagePair;
    }

    /**
     * Builds the shared row and the image row from the same id, version, roomId and roomMessageId,
     * so both rows carry identical identifying values. The kind tag is fixed to IMAGE by this
     * overload rather than read from the message's getType().
     */
    public static Pair<MessageDatabaseObject, ImageMessageDatabaseObject> convert (final ImageMessage imageMessage) {
        final Long id = imageMessage.getId();
        final Long version = imageMessage.getVersion();
        final Long roomId = imageMessage.getRoomId();
        final Long roomMessageId = imageMessage.getRoomMessageId();
        final Long senderId = imageMessage.getSenderId();
        final Boolean isSticky = imageMessage.isSticky();
        final Message.Status messageStatus = imageMessage.getStatus();
        // Status is the only field that is translated rather than copied. A null status throws
        // NullPointerException inside translate's switch.
        final MessageDatabaseObject.Status messageDatabaseObjectStatus = translate(messageStatus);
        final Date sentOn = imageMessage.getSentOn();
        final Date modifiedOn = imageMessage.getModifiedOn();
        final MessageDatabaseObject.Type type = MessageDatabaseObject.Type.IMAGE;

        final MessageDatabaseObject messageDatabaseObject = new MessageDatabaseObject(id, version, roomId, roomMessageId, senderId, isSticky, messageDatabaseObjectStatus, sentOn, modifiedOn, type);

        final String urlString = imageMessage.getUrlString();

        // The image row gets only the identifying fields and the URL. Sender, stickiness, status
        // and dates live only in the shared row.
        final ImageMessageDatabaseObject imageMessageDatabaseObject = new ImageMessageDatabaseObject(id, version, roomId, roomMessageId, urlString);

        return new Pair<>(messageDatabaseObject, imageMessageDatabaseObject);
    }

    /**
     * Same layout as the image overload, with the tag fixed to STICKER and a detail row that holds
     * the sticker name alongside the URL.
     */
    public static Pair<MessageDatabaseObject, StickerMessageDatabaseObject> convert (final StickerMessage stickerMessage) {
        final Long id = stickerMessage.getId();
        final Long version = stickerMessage.getVersion();
        final Long roomId = stickerMessage.getRoomId();
        final Long roomMessageId = stickerMessage.getRoomMessageId();
        final Long senderId = stickerMessage.getSenderId();
        final Boolean isSticky = stickerMessage.isSticky();
        final Message.Status messageStatus = stickerMessage.getStatus();
        final MessageDatabaseObject.Status messageDatabaseObjectStatus = translate(messageStatus);
        final Date sentOn = stickerMessage.getSentOn();
        final Date modifiedOn = stickerMessage.getModifiedOn();
        final MessageDatabaseObject.Type type = MessageDatabaseObject.Type.STICKER;

        final MessageDatabaseObject messageDatabaseObject = new MessageDatabaseObject(id, version, roomId, roomMessageId, senderId, isSticky, messageDatabaseObjectStatus, sentOn, modifiedOn, type);

        final String urlString = stickerMessage.getUrlString();
        final String stickerName = stickerMessage.getStickerName();

        final StickerMessageDatabaseObject stickerMessageDatabaseObject = new StickerMessageDatabaseObject(id, version, roomId, roomMessageId, urlString, stickerName);

        return new Pair<>(messageDatabaseObject, stickerMessageDatabaseObject);
    }

    /**
     * Same layout again, with the tag fixed to TEXT and the body as the only content field.
     */
    public static Pair<MessageDatabaseObject, TextMessageDatabaseObject> convert (final TextMessage textMessage) {
        final Long id = textMessage.getId();
        final Long version = textMessage.getVersion();
        final Long roomId = textMessage.getRoomId();
        final Long roomMessageId = textMessage.getRoomMessageId();
        final Long senderId = textMessage.getSenderId();
        final Boolean isSticky = textMessage.isSticky();
        final Message.Status messageStatus = textMessage.getStatus();
        final MessageDatabaseObject.Status messageDatabaseObjectStatus = translate(messageStatus);
        final Date sentOn = textMessage.getSentOn();
        final Date modifiedOn = textMessage.getModifiedOn();
        final MessageDatabaseObject.Type type = MessageDatabaseObject.Type.TEXT;

        final MessageDatabaseObject messageDatabaseObject = new MessageDatabaseObject(id, version, roomId, roomMessageId, senderId, isSticky, messageDatabaseObjectStatus, sentOn, modifiedOn, type);

        final String body = textMessage.getBody();

        final TextMessageDatabaseObject textMessageDatabaseObject = new TextMessageDatabaseObject(id, version, roomId, roomMessageId, body);

        return new Pair<>(messageDatabaseObject, textMessageDatabaseObject);
    }

    /**
     * Rebuilds an ImageMessage from a shared row and its image row. Identifying fields, status and
     * dates come only from the shared row, and the image row contributes just its URL. Its own
     * copies of id and room ids are not compared with the shared row, and the shared row's kind
     * tag is not checked, so the caller decides which two rows belong together.
     */
    public static ImageMessage convert (final MessageDatabaseObject messageDatabaseObject, final ImageMessageDatabaseObject imageMessageDatabaseObject) {
        // id, roomId and senderId are held as primitive long, while version, roomMessageId (null
        // until the server numbers the message) and isSticky stay boxed. A null from a boxed
        // getter would fail here on unboxing, whereas a null version passes through.
        final long id = messageDatabaseObject.getId();
        final Long version = messageDatabaseObject.getVersion();
        final long roomId = messageDatabaseObject.getRoomId();
        final Long roomMessageId = messageDatabaseObject.getRoomMessageId();
        final long senderId = messageDatabaseObject.getSenderId();
        final Boolean isSticky = messageDatabaseObject.isSticky();
        final MessageDatabaseObject.Status messageDatabaseObjectStatus = messageDatabaseObject.getStatus();
        // This resolves to the reverse translate overload because the argument is a
        // MessageDatabaseObject.Status.
        final Message.Status messageStatus = translate(messageDatabaseObjectStatus);
        final Date sentOn = messageDatabaseObject.getSentOn();
        final Date modifiedOn = messageDatabaseObject.getModifiedOn();

        // The image row's getImageUrlString value becomes the message's URL argument.
        final String urlString = imageMessageDatabaseObject.getImageUrlString();

        return new ImageMessage(id, version, roomId, roomMessageId, senderId, isSticky, messageStatus, sentOn, modifiedOn, urlString);
    }

    /**
     * Same as the image rebuild, taking the URL and the sticker name from the sticker row.
     */
    public static StickerMessage convert (final MessageDatabaseObject messageDatabaseObject, final StickerMessageDatabaseObject stickerMessageDatabaseObject) {
        final long id = messageDatabaseObject.getId();
        final Long version = messageDatabaseObject.getVersion();
        final long roomId = messageDatabaseObject.getRoomId();
        final Long roomMessageId = messageDatabaseObject.getRoomMessageId();
        final long senderId = messageDatabaseObject.getSenderId();
        final Boolean isSticky = messageDatabaseObject.isSticky();
        final MessageDatabaseObject.Status messageDatabaseObjectStatus = messageDatabaseObject.getStatus();
        final Message.Status messageStatus = translate(messageDatabaseObjectStatus);
        final Date sentOn = messageDatabaseObject.getSentOn();
        final Date modifiedOn = messageDatabaseObject.getModifiedOn();

        final String urlString = stickerMessageDatabaseObject.getImageUrlString();
        final String stickerName = stickerMessageDatabaseObject.getStickerName();

        return new StickerMessage(id, version, roomId, roomMessageId, senderId, isSticky, messageStatus, sentOn, modifiedOn, urlString, stickerName);
    }

    /**
     * Same as the image rebuild, taking only the body from the text row.
     */
    public static TextMessage convert (final MessageDatabaseObject messageDatabaseObject, final TextMessageDatabaseObject textMessageDatabaseObject) {
        final long id = messageDatabaseObject.getId();
        final Long version = messageDatabaseObject.getVersion();
        final long roomId = messageDatabaseObject.getRoomId();
        final Long roomMessageId = messageDatabaseObject.getRoomMessageId();
        final long senderId = messageDatabaseObject.getSenderId();
        final Boolean isSticky = messageDatabaseObject.isSticky();
        final MessageDatabaseObject.Status messageDatabaseObjectStatus = messageDatabaseObject.getStatus();
        final Message.Status messageStatus = translate(messageDatabaseObjectStatus);
        final Date sentOn = messageDatabaseObject.getSentOn();
        final Date modifiedOn = messageDatabaseObject.getModifiedOn();

        final String body = textMessageDatabaseObject.getBody();

        return new TextMessage(id, version, roomId, roomMessageId, senderId, isSticky, messageStatus, sentOn, modifiedOn, body);
    }

    /**
     * Maps each of the five message statuses one to one onto the constant of the same name in
     * MessageDatabaseObject.Status. A round trip through both translate overloads therefore
     * returns the starting value: SENT goes to the row's SENT and back to Message.Status.SENT.
     */
    private static MessageDatabaseObject.Status translate (final Message.Status messageStatus) {
        final MessageDatabaseObject.Status messageDatabaseObjectStatus;

        switch (messageStatus) {
            case MEDIA_PENDING:
                messageDatabaseObjectStatus = MessageDatabaseObject.Status.MEDIA_PENDING;
                break;
            case MESSAGE_PENDING:
                messageDatabaseObjectStatus = MessageDatabaseObject.Status.MESSAGE_PENDING;
                break;
            case READ:
                messageDatabaseObjectStatus = MessageDatabaseObject.Status.READ;
                break;
            case SENT:
                messageDatabaseObjectStatus = MessageDatabaseObject.Status.SENT;
                break;
            case UNREAD:
                messageDatabaseObjectStatus = MessageDatabaseObject.Status.UNREAD;
                break;
            // Reached by any Message.Status constant without a case above. A status has to appear
            // in both translate methods before it can be stored and read back.
            default:
                throw new IllegalArgumentException("Received Message with unknown status, '" + messageStatus + "'.");
        }

        return messageDatabaseObjectStatus;
    }

    /**
     * Inverse of the method above, with the same five cases. A stored status that has no case here
     * throws IllegalArgumentException instead of being mapped to a default.
     */
    private static Message.Status translate (final MessageDatabaseObject.Status messageDatabaseObjectStatus) {
        final Message.Status messageStatus;

        switch (messageDatabaseObjectStatus) {
            case MEDIA_PENDING:
                messageStatus = Message.Status.MEDIA_PENDING;
                break;
            case MESSAGE_PENDING:
                messageStatus = Message.Status.MESSAGE_PENDING;
                break;
            case READ:
                messageStatus = Message.Status.READ;
                break;
            case SENT:
                messageStatus = Message.Status.SENT;
                break;
            case UNREAD:
                messageStatus = Message.Status.UNREAD;
                break;
            default:
                throw new IllegalArgumentException("Received MessageDatabaseObject with unknown status, '" + messageDatabaseObjectStatus + "'.");
        }

        return messageStatus;
    }
}
