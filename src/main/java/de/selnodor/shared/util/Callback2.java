package de.selnodor.shared.util;

/**
 * Single-method callback that passes back one int result.
 */
public interface Callback2 {

    public void onResult(int result);

}
