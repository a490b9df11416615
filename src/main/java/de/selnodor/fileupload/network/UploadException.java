/*
 * Thrown when an upload gets a non-200 status or fails in transport, optionally with the cause.
 */
package de.selnodor.fileupload.network;

public class UploadException extends Exception {
	public UploadException() {
		super();
	}

	public UploadException(String message) {
		super(message);
	}

	public UploadException(String message, Throwable cause) {
		super(message, cause);
	}
}
