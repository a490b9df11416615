/*
 * Thrown when a server reply lacks the expected JSON fields or HTML pattern, optionally wrapping
 * the cause.
 */
package de.selnodor.fileupload.network;

public class ResponseParseException extends Exception {
	public ResponseParseException() {
		super();
	}

	public ResponseParseException(String message) {
		super(message);
	}

	public ResponseParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
