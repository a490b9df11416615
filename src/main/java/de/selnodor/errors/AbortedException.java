/*
 * Checked exception signalling that work stopped because the user cancelled it; WebClient throws
 * it from checkAborted.
 */
package de.selnodor.errors;

public class AbortedException extends AppException {

    @SuppressWarnings("unused")
    public AbortedException() {
    }

    public AbortedException(String detailMessage) {
        super(detailMessage);
    }

    public AbortedException(Throwable throwable) {
        super(throwable);
    }
}
