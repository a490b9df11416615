/*
 * Thrown when the page after login lacks the folder selector or member upload link.
 */
package de.selnodor.fileupload.network;

import de.selnodor.errors.AppException;

public class LoginException extends AppException {
	public LoginException() {
		super();
	}

	public LoginException(String message) {
		super(message);
	}
}
