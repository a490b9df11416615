package de.selnodor.fileupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.widget.TextView;

import de.selnodor.fileupload.preferences.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity activity;
    private SettingsFragment settings;

    @Before
    public void openSettings() throws Exception {
        SiteSupport.fresh();
        activity = AppStartTest.launch();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        settings = (SettingsFragment) activity.getCurrentFragment();
    }

    private <T> T pref(int key) {
        return (T) settings.findPreference(activity.getString(key));
    }

    private static String dialogMessage() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void credentialsStartALoginThatFillsTheGalleriesByNameOrDropsAWrongPassword() throws Exception {
        EditTextPreference user = pref(R.string.pref_username_key);
        EditTextPreference password = pref(R.string.pref_password_key);
        ListPreference galleries = pref(R.string.pref_gallery_name_key);
        user.setText("tester");
        assertEquals("tester", user.getSummary());
        password.setText("secret");
        SiteSupport.await(() -> galleries.getEntries().length == 3);
        assertArrayEquals(new CharSequence[]{"Arbeit & Schule", "Screenshots", "Urlaub"}, galleries.getEntries());
        assertEquals("******", password.getSummary());
        assertTrue(galleries.isEnabled());

        password.setText("wrong");
        SiteSupport.await(() -> !PreferenceManager.getDefaultSharedPreferences(activity).contains(activity.getString(R.string.pref_password_key)));
        assertEquals(activity.getString(R.string.pref_check_login_msg_error), dialogMessage());
        assertEquals(activity.getString(R.string.pref_password_comment), password.getSummary());
    }

    @Test
    public void invalidEmailIsRefusedTrackingHintsARestartAndTheVersionIsShown() {
        EditTextPreference email = pref(R.string.pref_key_email);
        email.setText("no mail");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString(activity.getString(R.string.pref_key_email), null));
        assertEquals(activity.getString(R.string.error_invalid_email), dialogMessage());
        assertEquals(activity.getString(R.string.pref_summary_email), email.getSummary());
        email.setText("me@example.org");
        assertEquals("me@example.org", email.getSummary());

        ((CheckBoxPreference) pref(R.string.pref_enable_tracking_key)).setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.pref_enable_tracking_hint_restart), ShadowToast.getTextOfLatestToast());

        assertTrue(settings.findPreference(activity.getString(R.string.pref_app_version)).getSummary().toString().startsWith("Version 4.0.0 (400)"));
    }
}
