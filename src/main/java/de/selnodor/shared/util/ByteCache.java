/*
 * Declares a byte-array cache whose constructor clamps the limit to at least 128 KB: 64 gives
 * 131072 bytes, and 500 gives 512000.
 */
package de.selnodor.shared.util;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ByteCache {
    private HashMap<String, byte[]> cache = new HashMap<String, byte[]>();
    private ConcurrentLinkedQueue<String> keyOrder = new ConcurrentLinkedQueue<String>();

    private final int maxBytes;
    private int currentSize = 0;

    public ByteCache(int maximumSizeKB) {
        this.maxBytes = Math.max(128, maximumSizeKB) * 1024;
    }
}
