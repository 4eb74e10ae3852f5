/*
 * Holds the context, authenticator and server address shared by concrete clients, which implement
 * send to turn one request packet into one response packet. All fields are fixed at construction,
 * so a client instance always targets the same scheme, host and port.
 */
package com.sydania.franklysdk.network;

import android.content.Context;

import com.sydania.franklysdk.authenticate.Authenticator;
import com.sydania.franklysdk.network.packet.RequestPacket;
import com.sydania.franklysdk.network.packet.ResponsePacket;

import java.io.IOException;

/**
 * WebSocketやREST APIにアクセスするベースとなるクラスです。
 * 
 */
public abstract class FranklyClient {

	private final Context context;
	private final String scheme;
	private final String hostname;
	private final int port;
	private final Authenticator authenticator;

	protected FranklyClient(Context context, Authenticator authenticator, String scheme, String hostname, int port) {

		this.context = context;
		this.authenticator = authenticator;
		this.scheme = scheme;
		this.hostname = hostname;
		this.port = port;
	}

	public Context getContext() {

		return this.context;
	}

	public String getScheme() {

		return this.scheme;
	}

	public String getHostname() {

		return this.hostname;
	}

	public int getPort() {

		return this.port;
	}

	protected Authenticator getAuthenticator() {

		return this.authenticator;
	}

	/**
	 * Transport failures surface to the caller as IOException.
	 */
	public abstract ResponsePacket send(RequestPacket requestPacket) throws IOException;

}
