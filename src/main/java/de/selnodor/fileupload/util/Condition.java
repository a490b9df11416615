package de.selnodor.fileupload.util;

/**
 * Single boolean check, usable as a lambda target.
 */
public interface Condition {
    boolean getMainActivity();
}
