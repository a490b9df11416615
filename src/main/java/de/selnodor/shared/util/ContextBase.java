/*
 * Base class that captures a Context, its default SharedPreferences and its Resources at
 * construction for subclasses; the static showHints and debugMode flags are shared by every
 * instance.
 */
package de.selnodor.shared.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

public class ContextBase {
    public static boolean showHints = true;
    public static boolean debugMode = false;

    protected Context context;
    protected SharedPreferences preferences;
    protected Resources resources;

    public ContextBase(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.resources = context.getResources();
    }
}
