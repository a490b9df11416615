// Stand-in for the crash reporting kit's crash kit: logException writes the throwable to the Android log only.
package com.crashlytics.android;

import android.util.Log;

import a.a.a.a.i;

public class Crashlytics extends i {

    public static void logException(Throwable throwable) {
        // The public Crashlytics.logException records the throwable as a non-fatal issue and sends
        // it to the crash reporting service, while this stub keeps nothing beyond the log line.
        Log.e("Crashlytics", "logException", throwable);
    }
}
