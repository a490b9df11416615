/*
 * Application subclass that, in onCreate, loads AppPreferences, builds a list of kits from two
 * preference flags and passes it to c_2.a, then creates the MotdChecker. Other code reaches these
 * through fromContext and the two getters, which return null until onCreate has run.
 */
package de.selnodor.fileupload;

import a.a.a.a.i;

import android.app.Application;
import android.content.Context;

import de.selnodor.fileupload.motd.MotdChecker;
import de.selnodor.fileupload.preferences.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {
    private AppPreferences settings;
    private MotdChecker motdManager;

    public static App fromContext(Context context) {
        return (App) context.getApplicationContext();
    }

    private void initCrashReporting() {
        List<i> kits = new ArrayList<>();
        if (settings.isTrackingEnabled()) {
            kits.add(new com.crashlytics.android.a.b_2());
        }
        if (settings.isCrashlyticsEnabled()) {
            kits.add(new com.crashlytics.android.Crashlytics());
        }
        a.a.a.a.c_2.a(this, kits.toArray(new i[kits.size()]));
    }

    public MotdChecker getMotdManager() {
        return motdManager;
    }

    public AppPreferences getSettings() {
        return settings;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Settings must be created first because initCrashReporting reads both of its flags.
        settings = new AppPreferences(this);
        initCrashReporting();
        motdManager = new MotdChecker(this);
    }
}
