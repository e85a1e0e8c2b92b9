/*
 * A replacement for the unserved de.tavendo.autobahn library, written for this project.
 * It holds only what com.melvovio.taptarget.view.ChatClientView uses; WebSocketConnection
 * hands the work on to org.java-websocket:Java-WebSocket.
 */
package de.tavendo.autobahn;

public interface WebSocket {

	/**
	 * Called on the Android main thread, as the autobahn library did.
	 */
	public interface ConnectionHandler {

		void onOpen();

		/**
		 * code and reason are those of the closed connection (RFC 6455 close codes, or
		 * Java-WebSocket's negative codes when no connection was made).
		 */
		void onClose(int code, String reason);

		void onTextMessage(String payload);

		/**
		 * Raw UTF-8 text delivery was an autobahn option; this replacement has no options, so
		 * text always comes through onTextMessage.
		 */
		void onRawTextMessage(byte[] payload);

		void onBinaryMessage(byte[] payload);
	}

	void connect(String wsUri, ConnectionHandler wsHandler) throws WebSocketException;

	void sendTextMessage(String payload);
}
