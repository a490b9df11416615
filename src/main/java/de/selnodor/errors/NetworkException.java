/*
 * Network error type that is an InterruptedIOException, so handlers for IOException also catch it.
 */
package de.selnodor.errors;

import java.io.InterruptedIOException;

public class NetworkException extends InterruptedIOException {

}
