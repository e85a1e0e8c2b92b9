/*
 * A replacement for the unserved de.tavendo.autobahn library, written for this project.
 * Thrown by WebSocketConnection.connect for a URI it cannot use or a connection already open.
 */
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebSocketException(String message) {
		super(message);
	}
}
