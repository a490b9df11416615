/*
 * Holds shared constants: a one-day span in milliseconds (86,400,000), an id string, a 16-byte
 * salt and a key string.
 */
package de.selnodor.fileupload.util;

import java.util.concurrent.TimeUnit;

public class Constants {

    public static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

    public static final String encodedId = "YOUR_ID_HERE";

    private static final byte[] encodedSalt = new byte[] {
            0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0
    };

    public static final String encodedKey = "YOUR_BASE64_PUBLIC_KEY";
}
