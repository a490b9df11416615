package de.selnodor.fileupload.util;

/**
 * Run when an animation started through ViewAnimator ends.
 */
public interface Callback2 {
    void onComplete();
}
