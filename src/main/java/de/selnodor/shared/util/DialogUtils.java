/*
 * Static UI helpers for a one-time rating reminder, alert, error and toast messages, opening the
 * rating page and hiding the keyboard. Each helper returns at once when the activity is null or
 * finishing, and swallows exceptions thrown while showing its UI. showAlertDialog, showToast and
 * showErrorDialog post their work with runOnUiThread, so they can be called from background
 * threads, and they format the message with args through getString.
 */
package de.selnodor.shared.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import de.selnodor.shared.R;

public class DialogUtils {

    public static void showRatingReminder(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // setup
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // Once the hint has been shown nothing else runs, so the reminder appears at most once.
        if (sp.getBoolean(activity.getString(R.string.pref_rating_rating_hint_shown), false)) {
            return;
        }
        long now = System.currentTimeMillis();
        // The first call only records the start time and returns, so the dialog can never appear
        // on the first launch.
        if (!sp.contains(activity.getString(R.string.pref_rating_firststart_key))) {
            sp.edit().putLong(activity.getString(R.string.pref_rating_firststart_key), now).commit();
            return;
        }
        long start = sp.getLong(activity.getString(R.string.pref_rating_firststart_key), now);
        // 604800000 ms is seven days: with start at 0, a now of 604799999 returns, while a now of
        // 604800000 goes on.
        if (now - start < 604800000L) {
            return;
        }

        // set rating hint shown
        sp.edit().putBoolean(activity.getString(R.string.pref_rating_rating_hint_shown), true).commit();

        // show rating hint dialog
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            // Not cancelable, so the dialog closes only through one of the two buttons.
            alert.setCancelable(false).setTitle(activity.getString(R.string.rating_reminder_title)).setMessage(activity.getString(R.string.rating_reminder_text)).setPositiveButton(activity.getString(R.string.rating_reminder_button_now), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    openRatingPage(activity);
                }
            }).setNegativeButton(activity.getString(R.string.rating_reminder_button_later), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.create().show();
        } catch (Exception e) /* ignore */ {
        }
    }

    public static void showAlertDialog(final Activity activity, final int title, final int message, final Object... args) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // runOnUiThread runs at once when already on the UI thread. The finishing check happens
        // before posting, not when the runnable runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    // Only the message takes args; the title is used as it is.
                    alert.setCancelable(false).setMessage(activity.getString(message, args)).setTitle(activity.getString(title)).setPositiveButton(activity.getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.create().show();
                } catch (Exception e) /* ignore */ {
                }
            }
        });
    }

    public static void showToast(final Activity activity, final int message, final Object... args) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(activity, activity.getString(message, args), Toast.LENGTH_SHORT).show();
                } catch (Exception e) /* ignore */ {
                }
            }
        });
    }

    public static void openRatingPage(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        try {
            Intent browser = new Intent(Intent.ACTION_VIEW);
            // The URL resource is followed directly by the package name.
            browser.setData(Uri.parse(activity.getString(R.string.rating_reminder_url) + activity.getApplicationContext().getPackageName()));
            // If no app can handle the intent, the exception is ignored and nothing opens.
            activity.startActivity(browser);
        } catch (Exception e) {
        }
    }

    public static void showErrorDialog(final Activity activity, final int message, final Object... args) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    // Same as showAlertDialog but with a fixed error title.
                    alert.setCancelable(false).setTitle(activity.getString(R.string.message_title_error)).setMessage(activity.getString(message, args)).setPositiveButton(activity.getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.create().show();
                } catch (Exception e) /* ignore */ {
                }
            }
        });
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // With no focused view, getCurrentFocus returns null and the call throws; the catch turns
        // this into a no-op.
        try {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

}
