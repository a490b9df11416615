/*
 * Fetches a message-of-the-day JSON for the app's package with Retrofit and reacts to it in the
 * response callback. The constructor builds the API client, and checkForMotd can then be called
 * whenever an activity wants a check. handleMotd compares the message's version codes with a fixed
 * build version, showing a mandatory update dialog or an optional update snackbar. It then shows
 * the message text once per message id: the highest shown id is kept in default shared
 * preferences, read before showing and written right after. Play Store links go through
 * openPlayStore, which logs any launch failure instead of crashing.
 */
package de.selnodor.fileupload.motd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.selnodor.fileupload.R;
import de.selnodor.fileupload.util.CrashReporter;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MotdChecker
{
    /**
     * Set once by initApi during construction; every request goes through it.
     */
    private MotdApi api;

    public MotdChecker(Context context)
    {
        initApi(context);
    }

    private void initApi(Context context)
    {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // BODY level logs full request and response bodies; the interceptor is only added for
        // debuggable builds.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        {
            // Developer mode
            httpBuilder.addInterceptor(httpLoggingInterceptor);
        }
        // Both timeouts are 30 seconds; a timeout ends in onFailure, which only logs.
        OkHttpClient client = httpBuilder
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .build();

        GsonBuilder gsonBuilder = new GsonBuilder();
        // The "date" field in the JSON must use this pattern (year-month-day, underscore,
        // hour:minute); a value that does not match makes Gson fail while parsing, and Retrofit
        // reports that through onFailure.
        gsonBuilder.setDateFormat("yyyy-MM-dd_HH:mm");
        Gson gson = gsonBuilder.create();

        // The path in MotdApi starts with "/", so it resolves against the root of this host.
        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl("https://apps.example")
                .build();

        api = retrofit.create(MotdApi.class);
    }

    /**
     * Uses the same preference key as getLastShownMessageId, whose default of 0 means no message
     * has been shown yet.
     */
    private void saveLastShownMessageId(Context context, long id)
    {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong(context.getString(R.string.motd_pref_last_shown_message_id), id)
                .apply();
    }

    /**
     * The dialog is cancelable and the negative button only dismisses it, so the user can keep
     * using the app after closing it.
     */
    private void showMandatoryUpdateDialog(final AppCompatActivity activity)
    {
        AlertDialog.Builder alertbuilder = new AlertDialog.Builder(activity);
        alertbuilder.setCancelable(true).setMessage(R.string.motd_check_update_mandatory_msg).setTitle(R.string.motd_check_update_mandatory_title)
                .setPositiveButton(R.string.motd_check_button_play_store, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        openPlayStore(activity);
                    }
                })
                .setNegativeButton(R.string.motd_check_button_not_now, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = alertbuilder.create();
        alert.show();
    }

    /**
     * Update checks run first, then the message check, so both a dialog or snackbar and a message
     * dialog can appear from one response. With versionCode 400: minimum 401 shows the mandatory
     * dialog; minimum 400 and latest 410 shows the snackbar; both at or below 400 shows neither.
     */
    private void handleMotd(AppCompatActivity activity, View view, MotdMessage motd)
    {
        // Version code of this build
        long versionCode = 400;
        // Comparisons are strictly greater, so a minimum equal to 400 does not force an update.
        // Because of the else-if, the snackbar never appears together with the mandatory dialog.
        if (motd.getMinimumVersionCode() > versionCode)
        {
            // A new version was found that is already enforced
            showMandatoryUpdateDialog(activity);
        }
        else if (motd.getLatestVersionCode() > versionCode)
        {
            // There is an optional update available
            showOptionalUpdateSnackbar(view);
        }

        // Example: with stored id 5, a valid message with id 7 is shown and 7 is stored; a later
        // response with id 5 or 7 is skipped.
        if (motd.isValid() && motd.getId() > getLastShownMessageId(activity))
        {
            // Uses the text for the device's country when the message has one, otherwise the
            // default message.
            showMessageDialog(activity, motd.hasLocalizedMessage() ? motd.getLocalizedMessage() : motd.getMessage());
            // Saved as soon as the dialog is shown, not when it is closed, so each id is shown
            // only once even if the user dismisses it at once.
            saveLastShownMessageId(activity, motd.getId());
        }
    }

    private void showMessageDialog(AppCompatActivity activity, String message) {
        AlertDialog.Builder alertbuilder = new AlertDialog.Builder(activity);
        alertbuilder.setCancelable(true).setMessage(message).setTitle(R.string.motd_check_message_title)
                .setPositiveButton(R.string.motd_check_button_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = alertbuilder.create();
        alert.show();
    }

    private void showOptionalUpdateSnackbar(View view)
    {
        // The duration is given directly as 5000 milliseconds.
        Snackbar.make(view, R.string.motd_check_update_optional, 5000).setAction(R.string.motd_check_button_play_store, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Uses the clicked view's context, because this listener has no reference to the
                // activity.
                openPlayStore(v.getContext());
            }
        })
                .show();
    }

    private void openPlayStore(Context context)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The URL string resource is formatted with the package name as its argument.
            intent.setData(Uri.parse(context.getString(R.string.motd_check_play_store_url, context.getPackageName())));
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            // Reached when, for example, no installed app can handle the URL; the error is
            // reported and logged and nothing is shown to the user.
            CrashReporter.logException(e);
            Timber.e(e);
        }
    }

    private long getLastShownMessageId(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(context.getString(R.string.motd_pref_last_shown_message_id), 0);
    }

    /**
     * enqueue is asynchronous and returns at once; the activity and view are held until the
     * callback runs.
     */
    public void checkForMotd(final AppCompatActivity activity, final View view)
    {
        api.loadMotd(activity.getPackageName()).enqueue(new Callback<MotdMessage>()
        {
            @Override
            public void onFailure(Call<MotdMessage> call, Throwable t)
            {
                // Network errors, timeouts and parsing errors are only logged; the user sees
                // nothing.
                Timber.e(t);
            }

            @Override
            public void onResponse(Call<MotdMessage> call, Response<MotdMessage> response)
            {
                // A finished or recreated activity can no longer show the dialogs.
                if (activity.isFinishing() || activity.getSupportFragmentManager().isDestroyed())
                {
                    return;
                }
                // Non-2xx responses and empty bodies are only logged with their status code.
                if (response.isSuccessful() && response.body() != null)
                {
                    handleMotd(activity, view, response.body());
                }
                else
                {
                    Timber.e("Error received! %s", response.code());
                }
            }
        });
    }
}
