/*
 * Computes, at construction, an uppercase hex MD5 digest of the device's Android ID and keeps it
 * in hashedDeviceId, and lazily builds one default AdRequest that every later getAdRequest call
 * returns.
 */
package de.selnodor.fileupload.util;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.AdRequest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import timber.log.Timber;

public class AdRequestProvider {
    private String hashedDeviceId;
    private AdRequest adRequest;

    public AdRequestProvider(Context context) {
        final String unhashedId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        hashedDeviceId = md5(unhashedId).toUpperCase();
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * characters, two per digest byte, or null if MD5 is unavailable.
     */
    private static String md5(String s) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff" rather
                // than a sign-extended value; a byte of 0x0A gives "a", which the loop below pads
                // to "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            Timber.e(e, "Algorithm not found!");
        }
        return null;
    }

    public AdRequest getAdRequest() {
        if (adRequest == null) {
            adRequest = new AdRequest.Builder().build();
        }
        return adRequest;
    }
}
