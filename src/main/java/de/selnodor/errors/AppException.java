/*
 * Root checked exception for the application's own errors; AbortedException and DataException
 * extend it and pass message and cause through its constructors.
 */
package de.selnodor.errors;

public class AppException extends Exception {

    public AppException() {
    }

    public AppException(String detailMessage) {
        super(detailMessage);
    }

    public AppException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public AppException(Throwable throwable) {
        super(throwable);
    }
}
