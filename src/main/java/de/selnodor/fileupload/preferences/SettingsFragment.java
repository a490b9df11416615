/*
 * Settings screen that keeps each preference summary in step with the stored values, validates the
 * email address and checks the login. When the username or password changes, or the screen starts
 * with a gallery list not yet filled, LoginTask logs out, logs in on a background thread and fills
 * the gallery list with the sorted names it gets back. Every handled preference change ends by
 * refreshing all summaries.
 */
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
import timber.log.Timber;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SettingsFragment extends com.github.machinarius.preferencefragment.PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Shared formatter for install and update times: abbreviated weekday, day.month.two-digit year
     * and 24-hour time, in the device locale read when the class loads.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("EE, dd.MM.yy HH:mm", Locale.getDefault());

    private SharedPreferences preferences;

    /**
     * Rewrites the summaries for email, username, password, gallery and auto action from the
     * stored values, shows hint text where a value is empty, and enables gallery choice only when
     * credentials exist.
     */
    private void updateSummaries() {
        // Email
        String defaultValue = "";
        // A blank email, spaces only included, shows the hint text instead of the address.
        if ("".equals(preferences.getString(getString(R.string.pref_key_email), defaultValue).trim())) {
            findPreference(getString(R.string.pref_key_email)).setSummary(getString(R.string.pref_summary_email));
        } else {
            findPreference(getString(R.string.pref_key_email)).setSummary(preferences.getString(getString(R.string.pref_key_email), getString(R.string.pref_summary_email)));
        }

        // Username
        String username = preferences.getString(getString(R.string.pref_username_key), null);
        if (username == null || username.length() == 0) {
            username = getString(R.string.pref_username_comment);
        }
        findPreference(getString(R.string.pref_username_key)).setSummary(username);

        // Password
        String password = preferences.getString(getString(R.string.pref_password_key), null);
        if (password == null || password.length() == 0) {
            password = getString(R.string.pref_password_comment);
        } else {
            // Masks each character, line breaks included through (?s), so "abc" shows as "***" and
            // only the length stays visible.
            password = password.replaceAll("(?s).", "*");
        }
        findPreference(getString(R.string.pref_password_key)).setSummary(password);

        // Gallery
        String gallery = preferences.getString(getString(R.string.pref_gallery_name_key), null);
        if (gallery == null || gallery.length() == 0) {
            gallery = getString(R.string.pref_gallery_name_comment);
        }
        findPreference(getString(R.string.pref_gallery_name_key)).setSummary(gallery);

        username = getPreferenceManager().getSharedPreferences().getString(getString(R.string.pref_username_key), null);
        password = getPreferenceManager().getSharedPreferences().getString(getString(R.string.pref_password_key), null);
        // Gallery choice is usable only with a non-empty username and password; unlike onStart,
        // whitespace-only values count as present here.
        findPreference(getString(R.string.pref_gallery_name_key))
                .setEnabled(username != null && password != null && username.length() != 0 && password.length() != 0);

        // Auto Action
        String action = getPreferenceManager().getSharedPreferences().getString(getString(R.string.pref_key_auto_action), null);
        String[] actionLabels = getResources().getStringArray(R.array.array_auto_actions_labels);
        String[] actionValues = getResources().getStringArray(R.array.array_auto_actions_values);
        // Starts from the first label so an unset or unknown value still shows something; a match
        // at index i then swaps in label i, which relies on the label and value arrays being
        // parallel.
        findPreference(getString(R.string.pref_key_auto_action)).setSummary(actionLabels[0]);
        for (int i = 0; i < actionValues.length; i++) {
            if (actionValues[i].equals(action)) {
                findPreference(getString(R.string.pref_key_auto_action)).setSummary(actionLabels[i]);
            }
        }
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @SuppressLint("NewApi")
    private void updateAppVersion() {
        // The summary carries version name, version code and the first-install and last-update
        // times; if the package lookup fails, an error summary is shown instead.
        try {
            PackageInfo pInfo = getMainActivity().getPackageManager().getPackageInfo(getMainActivity().getPackageName(), 0);
            Date lastUpdate = new Date(pInfo.lastUpdateTime);
            Date firstInstall = new Date(pInfo.firstInstallTime);
            String summary = getString(R.string.app_summary_success, pInfo.versionName, pInfo.versionCode, DATE_FORMAT.format(firstInstall), DATE_FORMAT.format(lastUpdate));
            findPreference(getString(R.string.pref_app_version)).setSummary(summary);

        } catch (PackageManager.NameNotFoundException e) {
            CrashReporter.logException(e);
            Timber.e(e, "How can THAT ever happen???");
            findPreference(getString(R.string.pref_app_version)).setSummary(getString(R.string.app_summary_error));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes such as rotation.
        setRetainInstance(true);
        addPreferencesFromResource(R.xml.preferences);
        // Default shared preferences from the application context; LoginTask removes the password
        // through this reference.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        updateSummaries();
        // Registered here and unregistered in onPause(), so changes made while the screen is away
        // trigger no login.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // A gallery list with at most one entry counts as not yet filled; with non-blank stored
        // credentials and no active session, a login runs to fetch galleries, while a list of two
        // or more skips it.
        if (((ListPreference) findPreference(getString(R.string.pref_gallery_name_key))).getEntries().length <= 1) {
            String username = getPreferenceManager().getSharedPreferences().getString(getString(R.string.pref_username_key), "");
            String password = getPreferenceManager().getSharedPreferences().getString(getString(R.string.pref_password_key), "");

            if (username.trim().length() > 0 && password.trim().length() > 0 && !FileUploadClient.getInstance().isLoggedIn()) {
                new LoginTask().execute(username, password);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // getString and dialogs need an attached, live activity, so a change arriving while it is
        // gone or closing is dropped.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (key.equals(getString(R.string.pref_password_key)) || key.equals(getString(R.string.pref_username_key))) {
            String username = sharedPreferences.getString(getString(R.string.pref_username_key), "");
            String password = sharedPreferences.getString(getString(R.string.pref_password_key), "");
            // Both fields must be non-blank after trimming before a login is tried, so entering a
            // username while the password is still empty starts nothing.
            if (username.trim().length() > 0 && password.trim().length() > 0) {
                new LoginTask().execute(username, password);
            }
        }

        if (key.equals(getString(R.string.pref_key_email)) && !("".equals(sharedPreferences.getString(getString(R.string.pref_key_email), "").trim()))) {
            String emailPattern = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@"
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
                    + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}"
                    + ")+";

            if (!sharedPreferences.getString(getString(R.string.pref_key_email), "").matches(emailPattern)) {
                DialogUtils.showErrorDialog(getActivity(), R.string.error_invalid_email);
                // Putting null removes the key, which fires this listener again with a blank email
                // that skips validation, so the error dialog appears once.
                sharedPreferences.edit().putString(getString(R.string.pref_key_email), null).apply();
            }
        }

        if (key.equals(getString(R.string.pref_enable_crashlytics_key)) || key.equals(getString(R.string.pref_enable_tracking_key))) {
            // Toggling tracking or crash reporting only shows a hint that a restart is needed.
            DialogUtils.showToast(getActivity(), R.string.pref_enable_tracking_hint_restart);
        }

        updateSummaries();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the screen returns, the action bar titles, navigation selection and version
        // summary are set again and the keyboard is hidden.
        getMainActivity().getSupportActionBar().setTitle(R.string.title_general);
        getMainActivity().getSupportActionBar().setSubtitle(R.string.title_preferences);
        getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getMainActivity().selectSection(MainSection.SETTINGS);
        DialogUtils.hideKeyboard(getActivity());
        updateAppVersion();
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Checks credentials in the background and returns the account's galleries, or null when login
     * fails, is aborted or hits a data error; onPostExecute fills the gallery list only for a
     * non-null result.
     */
    private class LoginTask extends AsyncTask<String, Void, List<Gallery>> {

        /**
         * Built from the fragment's activity when the task object is created, so the task must be
         * constructed while the fragment is attached.
         */
        private final ProgressDialog progressDialog = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.pref_check_login_msg));
            // Back cancels the dialog and asks FileUploadClient to cancel; taps outside are
            // ignored.
            progressDialog.setCancelable(true);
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
            // Logging out first drops any previous session so the new credentials are checked from
            // scratch.
            FileUploadClient.getInstance().logout();
            String username = credentials[0];
            String password = credentials[1];
            try {
                return FileUploadClient.getInstance().login(username, password);
            } catch (LoginException e) {
                DialogUtils.showErrorDialog(getActivity(), R.string.pref_check_login_msg_error, e.getMessage());
                Timber.d(e);
                // A rejected login removes the stored password, so onStart finds no password and
                // does not retry the same wrong value.
                preferences.edit().remove(getString(R.string.pref_password_key)).apply();
            } catch (AbortedException e) {
                DialogUtils.showToast(getActivity(), R.string.action_aborted);
            } catch (DataException e) {
                DialogUtils.showErrorDialog(getActivity(), R.string.error_network, e.getMessage());
                CrashReporter.logException(e);
                Timber.d(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Gallery> result) {
            if (progressDialog.isShowing()) {
                // Dismissal can throw once the dialog's window is gone; the error is logged so the
                // list is still filled.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    CrashReporter.logException(e);
                    Timber.d(e, "Error dismissing dialog");
                }
            }

            if (result != null) {
                Snackbar.make(getView(), R.string.pref_check_login_msg_ok, Snackbar.LENGTH_SHORT).show();
                // An empty list still counts as a successful login but shows a hint that no
                // galleries exist.
                if (result.size() == 0) {
                    DialogUtils.showAlertDialog(getActivity(), R.string.message_title_hint, R.string.upload_no_galleries_hint);
                }
                updateSummaries();
                ListPreference list = (ListPreference) findPreference(getString(R.string.pref_gallery_name_key));
                // Sorts in place by name through Gallery.compareTo, so galleries "Zoo" and "Art"
                // appear as "Art", "Zoo".
                Collections.sort(result);
                String[] values = new String[result.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = result.get(i).getName();
                }
                // Entries and values are both the gallery names, so the stored preference is the
                // name itself, which AppPreferences.getGalleryName returns.
                list.setEntries(values);
                list.setEntryValues(values);
            }
        }
    }
}
