/*
 * One method whose boolean result goes back to the caller.
 */
package de.selnodor.fileupload.util;

/**
 * A fragment that may consume the back press before MainActivity handles it.
 */
public interface BackPressHandler {
    boolean onBackPressed();
}
