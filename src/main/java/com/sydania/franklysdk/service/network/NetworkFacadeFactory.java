/*
 * Builds each network facade from a Context, so callers never construct a FranklyClient
 * themselves. Every factory method fetches the client through FranklyClientDelegator.getInstance
 * and wraps it in a new facade object.
 */
package com.sydania.franklysdk.service.network;

import android.content.Context;

import com.sydania.franklysdk.network.FranklyClient;
import com.sydania.franklysdk.network.FranklyClientDelegator;

public class NetworkFacadeFactory {
    /**
     * Private so the class is used only through its static methods.
     */
    private NetworkFacadeFactory() {
    }

    public static RoomNetworkFacade createRoomNetworkFacade(Context context) {
        FranklyClient franklyClient = getFranklyClient(context);
        return new RoomNetworkFacade(franklyClient);
    }

    public static MessageNetworkFacade createMessageNetworkFacade(Context context) {
        FranklyClient franklyClient = getFranklyClient(context);
        return new MessageNetworkFacade(franklyClient);
    }

    public static UserNetworkFacade createUserNetworkFacade(Context context) {
        FranklyClient franklyClient = getFranklyClient(context);
        return new UserNetworkFacade(franklyClient);
    }

    public static ResourceNetworkFacade createResourceNetworkFacade(Context context) {
        FranklyClient franklyClient = getFranklyClient(context);
        return new ResourceNetworkFacade(franklyClient);
    }

    /**
     * The one place the client is looked up, so all facade types obtain it the same way.
     */
    private static FranklyClient getFranklyClient(Context context) {
        return FranklyClientDelegator.getInstance(context);
    }
}
