/*
 * A replacement for the unserved de.tavendo.autobahn library, written for this project.
 * A client websocket connection that hands the work on to org.java-websocket:Java-WebSocket
 * (org.java_websocket.client.WebSocketClient) and delivers every callback on the Android main
 * thread, as the autobahn library did.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection implements WebSocket {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private WebSocketClient client;

	/**
	 * Opens the connection in the background; the handler hears of it through onOpen, or
	 * onClose when it could not be made.
	 */
	@Override
	public void connect(String wsUri, ConnectionHandler wsHandler) throws WebSocketException {
		if (client != null && !client.isClosed())
			throw new WebSocketException("already connected");

		URI uri;
		try {
			uri = new URI(wsUri);
		} catch (URISyntaxException e) {
			throw new WebSocketException("invalid WebSockets URI: " + wsUri);
		}
		if (!"ws".equals(uri.getScheme()) && !"wss".equals(uri.getScheme()))
			throw new WebSocketException("unsupported scheme for WebSockets URI: " + wsUri);
		if (uri.getHost() == null)
			throw new WebSocketException("no host in WebSockets URI: " + wsUri);

		// A Java-WebSocket client connects only once, so each connect makes a new one.
		client = new Client(uri, wsHandler);
		// Its threads must not keep the process alive.
		client.setDaemon(true);
		client.connect();
	}

	/**
	 * Sends a text frame; a message sent while the connection is not open is dropped.
	 */
	@Override
	public void sendTextMessage(String payload) {
		WebSocketClient c = client;
		if (c != null && c.isOpen())
			c.send(payload);
	}

	private class Client extends WebSocketClient {

		private final ConnectionHandler handler;

		Client(URI uri, ConnectionHandler handler) {
			super(uri);
			this.handler = handler;
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					handler.onOpen();
				}
			});
		}

		@Override
		public void onMessage(final String message) {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					handler.onTextMessage(message);
				}
			});
		}

		@Override
		public void onMessage(ByteBuffer bytes) {
			final byte[] payload = new byte[bytes.remaining()];
			bytes.get(payload);
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					handler.onBinaryMessage(payload);
				}
			});
		}

		@Override
		public void onClose(final int code, final String reason, boolean remote) {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					handler.onClose(code, reason);
				}
			});
		}

		@Override
		public void onError(Exception ex) {
			// Java-WebSocket closes the connection after an error, so onClose tells the handler.
		}
	}
}
