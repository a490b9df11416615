// Stand-in for the crash reporting kit's analytics kit: c() is the registered instance, a(event) writes the event to the Android log only.
package com.crashlytics.android.a;

import android.util.Log;

import a.a.a.a.c_2;
import a.a.a.a.i;

public class b_2 extends i {

    public static b_2 c() {
        return c_2.a(b_2.class);
    }

    public void a(m event) {
        log(event.toString());
    }

    public void a(x event) {
        log(event.toString());
    }

    public void a(ab event) {
        log(event.toString());
    }

    public void a(v event) {
        log(event.toString());
    }

    private static void log(String event) {
        // The public analytics kit sends each event to its service, while this stub turns every
        // event into a log line and sends nothing.
        Log.i("Answers", event);
    }
}
