package de.selnodor.fileupload.preferences;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;

import de.selnodor.errors.AbortedException;
import de.selnodor.errors.DataException;
import de.selnodor.fileupload.MainActivity;
import de.selnodor.fileupload.MainSection;
import de.selnodor.fileupload.R;
import de.selnodor.fileupload.model.Gallery;
import de.selnodor.fileupload.network.FileUploadClient;
import de.selnodor.fileupload.network.LoginException;
import de.selnodor.fileupload.util.CrashReporter;
import de.selnodor.shared.util.DialogUtils;
import d.a.a_2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Settings screen. It keeps summaries in step with stored values and logs in whenever credentials
 * change, so the gallery list can be filled.
 */
public class SettingsFragment extends android.support.v4.e.a_2 implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Weekday abbreviation, then day.month.two-digit year, then 24-hour time, in the device
     * locale. It is shared as a static instance.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("EE, dd.MM.yy HH:mm", Locale.getDefault());

    private SharedPreferences preferences;

    /**
     * Recomputes every summary from stored values. It runs after each change, so a value cleared
     * during validation shows its hint again.
     */
    private void updateSummaries() {
        // Email
        String defaultValue = "";
        if ("".equals(preferences.getString(a(R.string.pref_key_email), defaultValue).trim())) {
            a(a(R.string.pref_key_email)).setSummary(a(R.string.pref_summary_email));
        } else {
            a(a(R.string.pref_key_email)).setSummary(preferences.getString(a(R.string.pref_key_email), a(R.string.pref_summary_email)));
        }

        // Username
        String username = preferences.getString(a(R.string.pref_username_key), null);
        if (username == null || username.length() == 0) {
            username = a(R.string.pref_username_comment);
        }
        a(a(R.string.pref_username_key)).setSummary(username);

        // Password
        String password = preferences.getString(a(R.string.pref_password_key), null);
        if (password == null || password.length() == 0) {
            password = a(R.string.pref_password_comment);
        } else {
            // One asterisk per character, so the summary shows the password's length but not its
            // content.
            String dummyPw = "*********************************************************************";
            password = dummyPw.substring(0, password.length());
        }
        a(a(R.string.pref_password_key)).setSummary(password);

        // Gallery
        String gallery = preferences.getString(a(R.string.pref_gallery_name_key), null);
        if (gallery == null || gallery.length() == 0) {
            gallery = a(R.string.pref_gallery_name_comment);
        }
        a(a(R.string.pref_gallery_name_key)).setSummary(gallery);

        username = c().getSharedPreferences().getString(a(R.string.pref_username_key), null);
        password = c().getSharedPreferences().getString(a(R.string.pref_password_key), null);
        // Choosing a gallery is only allowed once both username and password are non-empty.
        a(a(R.string.pref_gallery_name_key))
                .setEnabled(username != null && password != null && username.length() != 0 && password.length() != 0);

        // Auto Action
        String action = c().getSharedPreferences().getString(a(R.string.pref_key_auto_action), null);
        String[] actionLabels = p().getStringArray(R.array.array_auto_actions_labels);
        String[] actionValues = p().getStringArray(R.array.array_auto_actions_values);
        // The labels and values arrays are parallel by index. An unknown or missing stored value
        // leaves the first label as the summary.
        a(a(R.string.pref_key_auto_action)).setSummary(actionLabels[0]);
        for (int i = 0; i < actionValues.length; i++) {
            if (actionValues[i].equals(action)) {
                a(a(R.string.pref_key_auto_action)).setSummary(actionLabels[i]);
            }
        }
    }

    private MainActivity getMainActivity() {
        return (MainActivity) o();
    }

    @SuppressLint("NewApi")
    private void updateAppVersion() {
        // The summary shows the version name and code plus the first-install and last-update
        // times, formatted with DATE_FORMAT.
        try {
            PackageInfo pInfo = getMainActivity().getPackageManager().getPackageInfo(getMainActivity().getPackageName(), 0);
            Date lastUpdate = new Date(pInfo.lastUpdateTime);
            Date firstInstall = new Date(pInfo.firstInstallTime);
            String summary = a(R.string.app_summary_success, pInfo.versionName, pInfo.versionCode, DATE_FORMAT.format(firstInstall), DATE_FORMAT.format(lastUpdate));
            a(a(R.string.pref_app_version)).setSummary(summary);

        } catch (PackageManager.NameNotFoundException e) {
            CrashReporter.logException(e);
            a_2.b(e, "How can THAT ever happen???");
            a(a(R.string.pref_app_version)).setSummary(a(R.string.app_summary_error));
        }
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        d(true);
        d(R.xml.preferences);
        preferences = PreferenceManager.getDefaultSharedPreferences(o().getApplicationContext());
    }

    @Override
    public void g() {
        super.g();
        updateSummaries();
        // Registered here and unregistered in z(), so changes made while the screen is away
        // trigger no login.
        c().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Logs in automatically only while the gallery list is still unfilled (at most one entry).
        // Credentials must be non-blank and the client not already logged in.
        if (((ListPreference) a(a(R.string.pref_gallery_name_key))).getEntries().length <= 1) {
            String username = c().getSharedPreferences().getString(a(R.string.pref_username_key), "");
            String password = c().getSharedPreferences().getString(a(R.string.pref_password_key), "");

            if (username.trim().length() > 0 && password.trim().length() > 0 && !FileUploadClient.getInstance().isLoggedIn()) {
                new LoginTask().execute(username, password);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // LoginTask and the dialogs need the host, so changes arriving after it is gone are
        // ignored.
        if (o() == null || o().isFinishing()) {
            return;
        }

        // Any edit to username or password starts a fresh login check once both are non-blank.
        if (key.equals(a(R.string.pref_password_key)) || key.equals(a(R.string.pref_username_key))) {
            String username = sharedPreferences.getString(a(R.string.pref_username_key), "");
            String password = sharedPreferences.getString(a(R.string.pref_password_key), "");
            if (username.trim().length() > 0 && password.trim().length() > 0) {
                new LoginTask().execute(username, password);
            }
        }

        // A blank email skips validation. This also covers the callback caused by clearing an
        // invalid value below.
        if (key.equals(a(R.string.pref_key_email)) && !("".equals(sharedPreferences.getString(a(R.string.pref_key_email), "").trim()))) {
            String emailPattern = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@"
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
                    + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}"
                    + ")+";

            if (!sharedPreferences.getString(a(R.string.pref_key_email), "").matches(emailPattern)) {
                DialogUtils.showErrorDialog(o(), R.string.error_invalid_email);
                // An invalid email is cleared rather than kept, and an error dialog is shown.
                sharedPreferences.edit().putString(a(R.string.pref_key_email), null).apply();
            }
        }

        if (key.equals(a(R.string.pref_enable_crashlytics_key)) || key.equals(a(R.string.pref_enable_tracking_key))) {
            // These toggles only take effect after a restart, so the user is told.
            DialogUtils.showToast(o(), R.string.pref_enable_tracking_hint_restart);
        }

        updateSummaries();
    }

    @Override
    public void y() {
        super.y();
        getMainActivity().g().a(R.string.title_general);
        getMainActivity().g().b(R.string.title_preferences);
        getMainActivity().g().a(false);
        getMainActivity().selectSection(MainSection.SETTINGS);
        DialogUtils.hideKeyboard(o());
        updateAppVersion();
    }

    @Override
    public void z() {
        super.z();
        c().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Logs in with the given username and password and returns the user's galleries. It returns
     * null after any handled failure.
     */
    private class LoginTask extends AsyncTask<String, Void, List<Gallery>> {

        private final ProgressDialog progressDialog = new ProgressDialog(o());

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(a(R.string.pref_check_login_msg));
            progressDialog.setCancelable(true);
            // Cancelling the dialog cancels the client's running request.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    FileUploadClient.getInstance().cancel();
                }
            });
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected List<Gallery> doInBackground(String... credentials) {
            // Logs out first so the new credentials are really checked, not an existing session.
            FileUploadClient.getInstance().logout();
            String username = credentials[0];
            String password = credentials[1];
            try {
                List<Gallery> galleries = FileUploadClient.getInstance().login(username, password);
                return galleries;
            } catch (LoginException e) {
                DialogUtils.showErrorDialog(o(), R.string.pref_check_login_msg_error, e.getMessage());
                a_2.a(e);
                // Removing the password fires onSharedPreferenceChanged. With a blank password no
                // new login is started, so this does not loop.
                preferences.edit().remove(a(R.string.pref_password_key)).apply();
            } catch (AbortedException e) {
                DialogUtils.showToast(o(), R.string.action_aborted);
            } catch (DataException e) {
                DialogUtils.showErrorDialog(o(), R.string.error_network, e.getMessage());
                CrashReporter.logException(e);
                a_2.a(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Gallery> result) {
            // The dismiss is guarded so that a failure is only logged and the gallery list is
            // still filled.
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    CrashReporter.logException(e);
                    a_2.a(e, "Error dismissing dialog");
                }
            }

            // Null means the login failed and was already reported. Only a successful result
            // updates the screen.
            if (result != null) {
                Snackbar.a(x(), R.string.pref_check_login_msg_ok, -1).e();
                if (result.size() == 0) {
                    DialogUtils.showAlertDialog(o(), R.string.message_title_hint, R.string.upload_no_galleries_hint);
                }
                updateSummaries();
                ListPreference list = (ListPreference) a(a(R.string.pref_gallery_name_key));
                // Sorted by name via Gallery.compareTo.
                Collections.sort(result);
                String[] values = new String[result.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = result.get(i).getName();
                }
                // Names serve as both entries and values, so the stored gallery preference is the
                // gallery name. An empty result leaves an empty list after the hint.
                list.setEntries(values);
                list.setEntryValues(values);
            }
        }
    }
}
