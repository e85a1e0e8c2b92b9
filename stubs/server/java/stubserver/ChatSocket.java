/*
 * Stand-in for the TapTarget messaging service's websocket, written for this project (part of
 * StubServer). A client names its device with "taptargetdeviceid=<id>"; when that device's chat
 * changes, StubServer calls notifyDevice and the client gets the text "update".
 */
package stubserver;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

class ChatSocket extends WebSocketServer {

	private static final String DEVICE_PREFIX = "taptargetdeviceid=";

	private final CountDownLatch started = new CountDownLatch(1);
	private volatile Exception failure;

	ChatSocket(InetSocketAddress address) {
		super(address);
		setReuseAddr(true);
	}

	/** Starts the server thread and returns once the port is bound (or throws why it is not). */
	void startAndWait() throws Exception {
		start();
		if (!started.await(10, TimeUnit.SECONDS))
			throw new IllegalStateException("websocket server did not start");
		if (failure != null)
			throw failure;
	}

	void notifyDevice(String deviceid) {
		for (WebSocket conn : getConnections()) {
			Object device = conn.getAttachment();
			if (conn.isOpen() && deviceid.equals(device))
				conn.send("update");
		}
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		if (message.startsWith(DEVICE_PREFIX))
			conn.setAttachment(message.substring(DEVICE_PREFIX.length()).trim());
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		// without a connection the error is the server's own, e.g. the port is taken
		if (conn == null) {
			failure = ex;
			started.countDown();
		}
	}
}
