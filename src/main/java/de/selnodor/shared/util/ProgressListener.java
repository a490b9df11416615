/*
 * Implemented by MultiUploadTask, which moves its dialog's bar with each value.
 */
package de.selnodor.shared.util;

/**
 * Receives the progress of a running transfer as one int.
 */
public interface ProgressListener {

    public void onProgress(int progress);

}
