package de.selnodor.fileupload.util;

import com.crashlytics.android.Crashlytics;

import a.a.a.a.c_2;

public class CrashReporter {

    /**
     * The throwable is dropped without reporting when the check below fails.
     */
    public static void logException(Throwable e) {
        // Only report when the Crashlytics kit is available
        if (c_2.j() && c_2.a(Crashlytics.class) != null) {
            Crashlytics.logException(e);
        }
    }
}
