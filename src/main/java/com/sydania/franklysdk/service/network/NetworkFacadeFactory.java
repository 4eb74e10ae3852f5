package com.sydania.franklysdk.service.network;

import android.content.Context;

import com.sydania.franklysdk.network.FranklyClient;
import com.sydania.franklysdk.network.FranklyClientDelegator;

/**
 * Static factory. The private constructor keeps it from being instantiated.
 */
public class NetworkFacadeFactory {
    private NetworkFacadeFactory() {
    }

    /**
     * Each create call builds a new facade around the client returned for the given context.
     */
    public static RoomNetworkFacade createRoomNetworkFacade(Context context) {
        FranklyClient franklyClient = getFranklyClient(context);
        RoomNetworkFacade roomNetworkFacade = new RoomNetworkFacade(franklyClient);
        return roomNetworkFacade;
    }

    public static MessageNetworkFacade createMessageNetworkFacade(Context context) {
        FranklyClient franklyClient = getFranklyClient(context);
        MessageNetworkFacade messageNetworkFacade = new MessageNetworkFacade(franklyClient);
        return messageNetworkFacade;
    }

    public static UserNetworkFacade createUserNetworkFacade(Context context) {
        FranklyClient franklyClient = getFranklyClient(context);
        UserNetworkFacade userNetworkFacade = new UserNetworkFacade(franklyClient);
        return userNetworkFacade;
    }

    public static ResourceNetworkFacade createResourceNetworkFacade(Context context) {
        FranklyClient franklyClient = getFranklyClient(context);
        ResourceNetworkFacade resourceNetworkFacade = new ResourceNetworkFacade(franklyClient);
        return resourceNetworkFacade;
    }

    /**
     * The object from FranklyClientDelegator.getInstance is itself a FranklyClient and is handed
     * out as one.
     */
    private static FranklyClient getFranklyClient(Context context) {
        FranklyClientDelegator franklyClientDelegator = FranklyClientDelegator.getInstance(context);
        return franklyClientDelegator;
    }
}
