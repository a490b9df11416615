/*
 * One no-argument method with no result, supplying the completion action.
 */
package de.selnodor.fileupload.util;

/**
 * Run when an animation started through ViewAnimator ends.
 */
public interface AnimationCallback {
    void onComplete();
}
