/*
 * Application error for data problems, carrying a message and optionally the underlying cause.
 */
package de.selnodor.errors;

public class DataException extends AppException {

    public DataException() {
    }

    public DataException(String message) {
        super(message);
    }

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }
}
