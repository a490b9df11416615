/*
 * Typed read and write access to the app's shared preferences, using the preferences, context and
 * resources fields inherited from ContextBase and keys taken from string resources. Text settings
 * default to empty strings, the download display, tracking and crash report flags default to true,
 * and writes go through apply.
 */
package de.selnodor.fileupload.preferences;

import android.content.Context;
import android.text.TextUtils;

import de.selnodor.fileupload.R;
import de.selnodor.fileupload.model.AutoAction;
import de.selnodor.shared.util.ContextBase;

import java.util.Locale;

public class AppPreferences extends ContextBase {

    public AppPreferences(Context context) {
        super(context);
    }

    /**
     * True only when both username and password are non-empty; a missing key reads as "" and so
     * counts as absent.
     */
    public boolean hasCredentials() {
        return !TextUtils.isEmpty(getUsername()) && !TextUtils.isEmpty(getPassword());
    }

    public String getUsername() {
        return preferences.getString(context.getString(R.string.pref_username_key), "");
    }

    public String getPassword() {
        return preferences.getString(context.getString(R.string.pref_password_key), "");
    }

    public String getEmail() {
        return preferences.getString(context.getString(R.string.pref_key_email), "");
    }

    public String getGalleryName() {
        return preferences.getString(context.getString(R.string.pref_gallery_name_key), "");
    }

    public AutoAction getAutoAction() {
        String pref = preferences.getString(context.getString(R.string.pref_key_auto_action), null);
        // A missing or blank value falls back to DISPLAY_LINKS; otherwise "copy_bbcode" is
        // uppercased in the English locale to COPY_BBCODE, and text naming no constant makes
        // valueOf throw IllegalArgumentException.
        if (pref == null || pref.trim().length() == 0) {
            return AutoAction.DISPLAY_LINKS;
        } else {
            return AutoAction.valueOf(pref.toUpperCase(Locale.ENGLISH));
        }
    }

    public boolean isShowDls() {
        return preferences.getBoolean(context.getString(R.string.pref_key_show_dls), true);
    }

    public boolean isTrackingEnabled() {
        return preferences.getBoolean(resources.getString(R.string.pref_enable_tracking_key), true);
    }

    public boolean isCrashlyticsEnabled() {
        return preferences.getBoolean(resources.getString(R.string.pref_enable_crashlytics_key), true);
    }

    /**
     * Zero when no refresh time has been stored yet.
     */
    public long getIapRefreshTimestamp() {
        return preferences.getLong(resources.getString(R.string.pref_iap_refresh_timestamp), 0L);
    }

    public void setIapRefreshTimestamp(long timestamp) {
        // apply writes the change in the background and returns at once.
        preferences.edit().putLong(resources.getString(R.string.pref_iap_refresh_timestamp), timestamp).apply();
    }

    public boolean isFirstStartDismissed() {
        return this.preferences.getBoolean(context.getString(R.string.first_start_dismissed_pref), false);
    }

    public void setFirstStartDismissed(boolean dismissed) {
        this.preferences.edit().putBoolean(context.getString(R.string.first_start_dismissed_pref), dismissed).apply();
    }
}
