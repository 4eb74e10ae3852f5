/*
 * Translates between the SDK's domain models (bans, messages, rooms, users, room counts, resource
 * packs) and the network objects exchanged with the server, through static convert overloads
 * chosen by argument type. Dates travel as ISO strings formatted and parsed by the shared
 * IsoDateFormat.INSTANCE, except for rooms, whose network object carries Date values directly. A
 * message goes over the wire as a single content entry whose MIME type marks its kind, and on the
 * way in determineMessageType reads that entry before the typed message is built. Parse failures
 * mostly surface as IllegalArgumentException wrapping the ParseException, but the user conversion
 * lets ParseException escape. A resource pack is built before its items, because each item is an
 * inner instance created through its pack.
 */
package com.sydania.franklysdk.service.network;

import com.sydania.franklysdk.model.BanInfo;
import com.sydania.franklysdk.model.Room;
import com.sydania.franklysdk.model.RoomCounts;
import com.sydania.franklysdk.model.User;
import com.sydania.franklysdk.model.message.ImageMessage;
import com.sydania.franklysdk.model.message.Message;
import com.sydania.franklysdk.model.message.StickerMessage;
import com.sydania.franklysdk.model.message.TextMessage;
import com.sydania.franklysdk.network.util.IsoDateFormat;
import com.sydania.franklysdk.resources.ResourcePack;
import com.sydania.franklysdk.service.network.model.BanInfoNetworkObject;
import com.sydania.franklysdk.service.network.model.ResourcePackNetworkObject;
import com.sydania.franklysdk.service.network.model.RoomCountsNetworkObject;
import com.sydania.franklysdk.service.network.model.RoomNetworkObject;
import com.sydania.franklysdk.service.network.model.UserNetworkObject;
import com.sydania.franklysdk.service.network.model.message.MessageNetworkObject;
import com.sydania.franklysdk.service.network.model.message.content.Content;
import com.sydania.franklysdk.service.network.model.message.content.util.ContentUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Holds no instance state; the only shared data are the three MIME constants that
 * determineMessageType compares against.
 */
public class NetworkModelConverter {
    
    /**
     * These strings are matched by exact equality, not as patterns, so a content typed "image/png"
     * does not count as an image: the literal wildcard text must be present.
     */
    private static final String IMAGE_MESSAGE_MIME_TYPE_STRING = "image/*";
    private static final String STICKER_MESSAGE_MIME_TYPE_STRING = "sticker/*";
    private static final String TEXT_MESSAGE_MIME_TYPE_STRING = "text/plain";
    
    /**
     * Copies the version, ban flag and user id as they are and parses both timestamps; if either
     * string fails to parse, an IllegalArgumentException is thrown that quotes the bad string and
     * keeps the ParseException as its cause.
     */
    public static BanInfo convert(BanInfoNetworkObject networkObject) throws IllegalArgumentException {
        // Every BanInfo built here gets id 1, not a value read from the network object.
        Long              id               = 1L;
        Long              version          = networkObject.getVersion();
        Boolean           banned           = networkObject.getBanned();
        String            createdOnString  = networkObject.getCreatedOnString();
        final Date        createdOn;
        try {
            createdOn             = IsoDateFormat.INSTANCE.parse(createdOnString);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unable to parse the ban info network object's \"created on\" date string: \"" + createdOnString + "\".", e);
        }
        String            modifiedOnString  = networkObject.getModifiedOnString();
        final Date        modifiedOn;
        try {
            modifiedOn            = IsoDateFormat.INSTANCE.parse(modifiedOnString);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unable to parse the ban info network object's \"modified on\" date string: \"" + modifiedOnString + "\".", e);
        }
        Long              userId           = networkObject.getUserId();
        
        return new BanInfo(id, version, banned, createdOn, modifiedOn, userId);
    }
    
    /**
     * Builds the outbound wire form of a message: both dates become ISO strings, and the typed
     * payload is packed by ContentUtil into a one-element contents list. A type outside IMAGE,
     * STICKER and TEXT yields an empty list, which determineMessageType rejects on the way back
     * in.
     */
    public static MessageNetworkObject convert(Message message) {
        Long                                                             version           = message.getVersion();
        Boolean                                                          sticky            = message.isSticky();
        Long                                                             roomId            = message.getRoomId();
        Long                                                             roomMessageId     = message.getRoomMessageId();
        Long                                                             senderId          = message.getSenderId();
        Date                                                             modifiedOn        = message.getModifiedOn();
        String                                                           modifiedOnString  = IsoDateFormat.INSTANCE.format(modifiedOn);
        Date                                                             sentOn            = message.getSentOn();
        String                                                           sentOnString      = IsoDateFormat.INSTANCE.format(sentOn);
        
        List<Content>                                                    contents;
        Message.Type type = message.getType();
        // Each case casts by the reported type, so getType must agree with the runtime subclass or
        // the cast throws ClassCastException.
        switch (type) {
            case IMAGE:
                ImageMessage imageMessage = (ImageMessage)message;
                String       urlString    = imageMessage.getUrlString();
                Content      content      = ContentUtil.createImageContent(urlString);
                // One content per message, the only count the inbound determineMessageType
                // accepts.
                contents                  = Collections.singletonList(content);
                break;
            case STICKER:
                StickerMessage stickerMessage = (StickerMessage)message;
                // urlString and content were declared in the IMAGE case and are reused here,
                // because all cases of a switch share one scope; each case assigns them before
                // use.
                urlString                     = stickerMessage.getUrlString();
                String stickerName            = stickerMessage.getStickerName();
                content                       = ContentUtil.createStickerContent(urlString, stickerName);
                contents                      = Collections.singletonList(content);
                break;
            case TEXT:
                TextMessage textMessage = (TextMessage)message;
                String      body        = textMessage.getBody();
                content                 = ContentUtil.createTextContent(body);
                contents                = Collections.singletonList(content);
                break;
            default:
                contents = Collections.emptyList();
        }
        
        return new MessageNetworkObject(version, contents, sticky, modifiedOnString, roomId, roomMessageId, senderId, sentOnString);
    }
    
    /**
     * Rebuilds a received message as an ImageMessage, StickerMessage or TextMessage. The type is
     * worked out first, so by the time contents.get(0) runs the list is known to hold exactly one
     * entry with a recognised MIME type. Every incoming message gets status SENT, and a bad "sent
     * on" or "modified on" string becomes an IllegalArgumentException.
     */
    public static Message convert(MessageNetworkObject networkObject) throws IllegalArgumentException {
        Message.Type  type             = determineMessageType(networkObject);
        Long          version          = networkObject.getVersion();
        Long          roomId           = networkObject.getRoomId();
        Long          roomMessageId    = networkObject.getRoomMessageId();
        Long          senderId         = networkObject.getSenderId();
        Boolean       sticky           = networkObject.isSticky();
        final Message.Status status           = Message.Status.SENT;
        String        sentOnString     = networkObject.getSentOnString();
        Date          sentOn;
        try {
            sentOn                = IsoDateFormat.INSTANCE.parse(sentOnString);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unable to parse the message network object's \"sent on\" date string: \"" + sentOnString + "\".", e);
        }
        String        modifiedOnString = networkObject.getModifiedOnString();
        Date          modifiedOn;
        try {
            modifiedOn            = IsoDateFormat.INSTANCE.parse(modifiedOnString);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unable to parse the message network object's \"modified on\" date string: \"" + modifiedOnString + "\".", e);
        }
        List<Content> contents = networkObject.getContents();
        
        Message message;
        switch (type) {
            case IMAGE:
                Content  content = contents.get(0);
                String   urlString = content.getUrlString();
                message = new ImageMessage(version, roomId, roomMessageId, senderId, sticky, status, sentOn, modifiedOn, urlString);
                break;
            case STICKER:
                content = contents.get(0);
                urlString = content.getUrlString();
                // For stickers, the name comes from the content's value and the picture from its
                // URL.
                String name = content.getValue();
                message = new StickerMessage(version, roomId, roomMessageId, senderId, sticky, status, sentOn, modifiedOn, urlString, name);
                break;
            case TEXT:
                content = contents.get(0);
                // A text message's body is the content's value.
                String body = content.getValue();
                message = new TextMessage(version, roomId, roomMessageId, senderId, sticky, status, sentOn, modifiedOn, body);
                break;
            // determineMessageType returns only IMAGE, STICKER or TEXT, so this branch is reached
            // only if it ever returns another type.
            default:
                throw new IllegalArgumentException("Unknown message type found: \"" + type + "\".");
        }
        
        return message;
    }
    
    /**
     * Fills a new RoomNetworkObject through setters. Only the fields set below are copied, so the
     * subscribed flag, which the inbound conversion reads, is not sent.
     */
    public static RoomNetworkObject convert(Room room) {
        RoomNetworkObject roomNetworkObject = new RoomNetworkObject();
        
        Long id = room.getId();
        roomNetworkObject.setId(id);
        Long                 version                   = room.getVersion();
        roomNetworkObject.setVersion(version);
        String               title                     = room.getTitle();
        roomNetworkObject.setTitle(title);
        String               description               = room.getDescription();
        roomNetworkObject.setDescription(description);
        String               avatarImageUrlString      = room.getAvatarImagePath();
        roomNetworkObject.setAvatarImageUrlString(avatarImageUrlString);
        String               featuredImageUrlString    = room.getFeaturedImagePath();
        roomNetworkObject.setFeaturedImageUrlString(featuredImageUrlString);
        Room.Status status            = room.getStatus();
        // The enum constant's name is lower-cased for the wire, and the inbound path upper-cases
        // it again before valueOf, so the two directions round-trip.
        String       statusString     = status.name().toLowerCase();
        roomNetworkObject.setStatusString(statusString);
        boolean              featured                  = room.isFeatured();
        roomNetworkObject.setFeatured(featured);
        Long                 listPosition              = room.getListPosition();
        roomNetworkObject.setListPosition(listPosition);
        Date                 modifiedOn                = room.getModifiedOn();
        // The room's modified date is passed on as a Date, not formatted to a string as in the
        // other conversions.
        roomNetworkObject.setModifiedOn(modifiedOn);
        
        return roomNetworkObject;
    }
    
    /**
     * Copies every room field across, including subscribed, which the outbound conversion leaves
     * out.
     */
    public static Room convert(RoomNetworkObject roomNetworkObject) {
        Long        id                        = roomNetworkObject.getId();
        Long        version                   = roomNetworkObject.getVersion();
        String      title                     = roomNetworkObject.getTitle();
        String      description               = roomNetworkObject.getDescription();
        String      avatarImageUrlString      = roomNetworkObject.getAvatarImageUrlString();
        String      featuredImageUrlString    = roomNetworkObject.getFeaturedImageUrlString();
        String      statusString              = roomNetworkObject.getStatusString();
        // valueOf throws IllegalArgumentException for a status with no matching constant, and a
        // null status string fails with NullPointerException at toUpperCase.
        Room.Status status                    = Room.Status.valueOf(statusString.toUpperCase());
        boolean     featured                  = roomNetworkObject.isFeatured();
        boolean     subscribed                = roomNetworkObject.isSubscribed();
        Long        listPosition              = roomNetworkObject.getListPosition();
        Date        modifiedOn                = roomNetworkObject.getModifiedOn();
        
        return new Room(id, version, title, description, avatarImageUrlString, featuredImageUrlString, status, featured, subscribed, listPosition, modifiedOn);
    }
    
    /**
     * Formats both of the user's dates as ISO strings and passes the remaining fields through
     * unchanged.
     */
    public static UserNetworkObject convert(User user) {
        Long   version           = user.getVersion();
        String avatarImageUrlString      = user.getAvatarImageUrlString();
        Date   createdOn         = user.getCreatedOn();
        String createdOnString = IsoDateFormat.INSTANCE.format(createdOn);
        String displayName       = user.getDisplayName();
        Long   id                = user.getId();
        Date   modifiedOn        = user.getModifiedOn();
        String modifiedOnString  = IsoDateFormat.INSTANCE.format(modifiedOn);
        
        return new UserNetworkObject(version, avatarImageUrlString, createdOnString, displayName, id, modifiedOnString);
    }
    
    /**
     * Unlike the other inbound conversions, a bad date is not wrapped: the ParseException from
     * either parse reaches the caller, who must handle it.
     */
    public static User convert(UserNetworkObject networkObject) throws ParseException {
        Long   id                = networkObject.getId();
        Long   version           = networkObject.getVersion();
        String avatarImageUrlString      = networkObject.getAvatarImageUrlString();
        String createdOnString   = networkObject.getCreatedOnString();
        Date   createdOn         = IsoDateFormat.INSTANCE.parse(createdOnString);
        String displayName       = networkObject.getDisplayName();
        String modifiedOnString  = networkObject.getModifiedOnString();
        Date   modifiedOn        = IsoDateFormat.INSTANCE.parse(modifiedOnString);
        
        return new User(id, version, avatarImageUrlString, createdOn, displayName, modifiedOn);
    }
    
    /**
     * Accepts exactly one content entry and classifies it by exact MIME match. Examples: a single
     * "text/plain" entry gives TEXT, a single "text/html" entry is rejected as unknown, and zero
     * or two entries are rejected as well, each case with IllegalArgumentException.
     */
    private static Message.Type determineMessageType(MessageNetworkObject networkObject) throws IllegalArgumentException {
        Message.Type     type;
        List<Content> contents = networkObject.getContents();
        int           contentSize = contents.size();
        if (contentSize == 0) {
            throw new IllegalArgumentException("Found no contents in message.");
        } else if (contentSize == 1) {
            Content content = contents.get(0);
            // equals is called on the MIME type itself, so a null MIME type fails here with
            // NullPointerException instead of reaching the unknown-type message.
            String mimeType = content.getMimeType();
            if (mimeType.equals(IMAGE_MESSAGE_MIME_TYPE_STRING)) {
                type = Message.Type.IMAGE;
            } else if (mimeType.equals(STICKER_MESSAGE_MIME_TYPE_STRING)) {
                type = Message.Type.STICKER;
            } else if (mimeType.equals(TEXT_MESSAGE_MIME_TYPE_STRING)) {
                type = Message.Type.TEXT;
            } else {
                throw new IllegalArgumentException("Found unknown mime type, \"" + mimeType + "\", in the single piece of content.");
            }
        } else {
            throw new IllegalArgumentException("Found more than 1 piece of content in message.");
        }
        return type;
    }
    
    /**
     * A plain copy of the three counts; there are no dates to parse.
     */
    public static RoomCounts convert(RoomCountsNetworkObject networkObject) {
        int activeUsers     = networkObject.getActiveUsers();
        int onlineUsers     = networkObject.getOnlineUsers();
        int subscribedUsers = networkObject.getSubscribedUsers();
        
        return new RoomCounts(activeUsers, onlineUsers, subscribedUsers);
    }
    
    /**
     * Converts the packs in input order into a new ArrayList, so an empty input gives an empty
     * list. The first pack or item that fails to parse throws IllegalArgumentException, and the
     * partly built list is discarded.
     */
    public static List<ResourcePack> convert(List<ResourcePackNetworkObject> networkObjects) {
        List<ResourcePack>        resourcePacks = new ArrayList<>();
        for (ResourcePackNetworkObject networkObject : networkObjects) {
            ResourcePack resourcePack = convert(networkObject);
            resourcePacks.add(resourcePack);
        }
        return resourcePacks;
    }
    
    /**
     * Parses both pack dates, builds the pack, then converts each resource item and adds it to the
     * pack in list order. A date failure on the pack or on any item becomes an
     * IllegalArgumentException.
     */
    public static ResourcePack convert(ResourcePackNetworkObject networkObject) {
        String                                                        createdOnString   = networkObject.getCreatedOnString();
        String                                                        updatedOnString   = networkObject.getUpdatedOnString();
        Long                                                          id                = networkObject.getId();
        String                                                        imageUrlString    = networkObject.getImageUrlString();
        String                                                        status            = networkObject.getStatus();
        String                                                        name              = networkObject.getName();
        String                                                        type              = networkObject.getType();
        Long                                                          version           = networkObject.getVersion();
        List<ResourcePackNetworkObject.ResourceItemNetworkObject>     resources         = networkObject.getResources();
        
        final Date           createdOn;
        try {
            createdOn             = IsoDateFormat.INSTANCE.parse(createdOnString);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unable to parse the resource pack network object's \"created on\" date string: \"" + createdOnString + "\".", e);
        }
        final Date           updatedOn;
        try {
            updatedOn             = IsoDateFormat.INSTANCE.parse(updatedOnString);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unable to parse the resource pack network object's \"updated on\" date string: \"" + updatedOnString + "\".", e);
        }
        
        // The pack has to exist before its items, because the item converter creates each item as
        // an inner instance of this pack.
        ResourcePack resourcePack = new ResourcePack(createdOn, id, imageUrlString, status, name, type, updatedOn, version);
        
        for (ResourcePackNetworkObject.ResourceItemNetworkObject resourceItemNetworkObject : resources) {
            ResourcePack.Item item = convert(resourcePack, resourceItemNetworkObject);
            resourcePack.addItem(item);
        }
        
        return resourcePack;
    }
    
    /**
     * Parses the item's two dates and creates it inside the given pack. The resourcePackId read
     * from the network object is passed along as given and is not compared with the pack's own id.
     */
    private static ResourcePack.Item convert(ResourcePack resourcePack, ResourcePackNetworkObject.ResourceItemNetworkObject networkObject) {
        String                                            updatedOnString      = networkObject.getUpdatedOnString();
        String                                            createdOnString      = networkObject.getCreatedOnString();
        Long                                              id                   = networkObject.getId();
        String                                            name                 = networkObject.getName();
        Long                                              resourcePackId       = networkObject.getResourcePackId();
        String                                            status               = networkObject.getStatus();
        String                                            type                 = networkObject.getType();
        String                                            urlString            = networkObject.getUrlString();
        Long                                              version              = networkObject.getVersion();
        
        final Date           createdOn;
        try {
            createdOn             = IsoDateFormat.INSTANCE.parse(createdOnString);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unable to parse the resource item network object's \"created on\" date string: \"" + createdOnString + "\".", e);
        }
        final Date           updatedOn;
        try {
            updatedOn             = IsoDateFormat.INSTANCE.parse(updatedOnString);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unable to parse the resource item network object's \"updated on\" date string: \"" + updatedOnString + "\".", e);
        }
        
        // The qualified new ties the item to this pack instance; the caller then adds it to the
        // pack with addItem.
        return resourcePack.new Item(createdOn, id, name, resourcePackId, status, type, updatedOn, urlString, version);
    }
}
