/*
 * Checked exception with an optional message and no extra state.
 */
package de.selnodor.fileupload.network;

public class ConnectionException extends Exception {
	public ConnectionException() {
		super();
	}

	public ConnectionException(String message) {
		super(message);
	}
}
