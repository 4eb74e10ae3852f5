/*
 * Routes each request over either WebSocket or REST, choosing per call by whether the WebSocket
 * client currently reports a connection. Both clients are built once from the same context,
 * authenticator, scheme, host and port. getInstance keeps one process-wide delegator built from
 * the application context and the server chosen by ServerGroup. activateWebSocket and
 * deactivateWebSocket only start connect or disconnect on a background task and return at once, so
 * sends issued right after them may still take the previous route.
 */
package com.sydania.franklysdk.network;

import android.content.Context;
import android.os.AsyncTask;

import com.sydania.franklysdk.authenticate.Authenticator;
import com.sydania.franklysdk.network.impl.RestFranklyClient;
import com.sydania.franklysdk.network.impl.WebSocketFranklyClient;
import com.sydania.franklysdk.network.packet.RequestPacket;
import com.sydania.franklysdk.network.packet.ResponsePacket;
import com.sydania.franklysdk.util.LogUtils;

import java.io.IOException;
import java.net.URI;

/**
 * WebSocketが接続しているときはWebSocketのAPI、接続していないときはREST APIへ動的に切り替えるクラスです。
 * 
 */
public class FranklyClientDelegator extends FranklyClient {

	/**
	 * Set lazily by getInstance under the class lock and not reassigned afterwards.
	 */
	private static FranklyClientDelegator INSTANCE = null;

	private final WebSocketFranklyClient webSocketFranklyClient;
	private final RestFranklyClient restFranklyClient;

	public FranklyClientDelegator(Context context, Authenticator authenticator, SignalHandler signalHandler,
			String scheme, String hostname, int port) {

		super(context, authenticator, scheme, hostname, port);

		this.webSocketFranklyClient = new WebSocketFranklyClient(context, authenticator, signalHandler, scheme,
				hostname, port);
		this.restFranklyClient = new RestFranklyClient(context, authenticator, scheme, hostname, port);
	}

	@Override
	public ResponsePacket send(RequestPacket requestPacket) throws IOException {

		FranklyClient franklyClient;
		// The connection state is read on every call, so a socket that drops between two sends
		// moves the next one to REST.
		if (this.webSocketFranklyClient.isConnected()) {
			franklyClient = this.webSocketFranklyClient;
		} else {
			franklyClient = this.restFranklyClient;
		}

		ResponsePacket responsePacket = franklyClient.send(requestPacket);

		LogUtils.d(FranklyClientDelegator.class, "send : " + requestPacket + " -> " + responsePacket + " via "
				+ franklyClient);

		return responsePacket;
	}

	public void activateWebSocket() {

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				try {
					// An IOException from connect is only printed; callers get no signal, and send
					// keeps choosing by isConnected.
					FranklyClientDelegator.this.webSocketFranklyClient.connect();
				} catch (IOException e) {
					e.printStackTrace();
				}

				return null;
			}

		}.execute();
	}

	public void deactivateWebSocket() {

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				try {
					FranklyClientDelegator.this.webSocketFranklyClient.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}

				return null;
			}

		}.execute();
	}

	public boolean webSocketConnected() {

		return this.webSocketFranklyClient.isConnected();
	}

	public static synchronized FranklyClientDelegator getInstance(Context context) {

		if (INSTANCE == null) {
			// The application context keeps the long-lived singleton from holding an activity;
			// later calls ignore their context argument.
			Context applicationContext = context.getApplicationContext();
			Authenticator authenticator = Authenticator.getInstance(applicationContext);
			SignalHandler signalHandler = SignalHandler.getInstance(applicationContext);
			URI serverUri = ServerGroup.getApplicationServer(applicationContext);
			String scheme = serverUri.getScheme();
			String host = serverUri.getHost();
			// Taken from the URI as written, so the server URI must name an explicit port; without
			// one getPort returns -1.
			int port = serverUri.getPort();

			INSTANCE = new FranklyClientDelegator(applicationContext, authenticator, signalHandler, scheme, host, port);
		}

		return INSTANCE;
	}

}
