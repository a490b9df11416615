/*
 * Fills the account preferences from system properties, then starts either UploadActivity with a
 * share intent or the main screen, lets the background work run on real time and prints what is
 * shown. For a share, it first waits until the upload finishes or shows a dialog; if the upload
 * started MainActivity, it prints the upload screen and then follows that intent. print() writes
 * the toolbar, tab, ad container, visible texts, open dialogs and the latest toast to stdout.
 */
package de.selnodor.fileupload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.selnodor.fileupload.upload.UploadActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command, not a test: `mvn -B test -Dtest=StartApp [-Dshare=FILE]
 * [-Duser=NAME -Dpassword=PW -Dgallery=NAME]`. Starts the site stand-in, then the app (first
 * sharing FILE to UploadActivity, as another app's share would) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server must be running before any activity makes a request to it.
        SiteStandIn.start();
        AppStartTest.giveDeviceId();
        android.content.SharedPreferences.Editor prefs =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Each key is only written when its property is given, so the others keep whatever the
        // preferences already hold.
        put(prefs, R.string.pref_username_key, "user");
        put(prefs, R.string.pref_password_key, "password");
        put(prefs, R.string.pref_gallery_name_key, "gallery");
        // commit() writes at once, before any activity reads the account.
        prefs.commit();

        Activity screen;
        if (System.getProperty("share") != null) {
            Intent send = new Intent(Intent.ACTION_SEND).setType("*/*")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(System.getProperty("share")).getAbsoluteFile()));
            // The receiver comes from the manifest's intent filters, as another app's share would
            // find it, instead of naming the activity directly.
            ActivityInfo receiver = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0).activityInfo;
            send.setClassName(receiver.packageName, receiver.name);
            screen = Robolectric.buildActivity(UploadActivity.class, send).setup().get();
            // Waits up to 300 rounds of 100 ms, about 30 seconds, until the activity finishes or
            // shows a dialog other than the progress dialog.
            for (int i = 0; i < 300 && !screen.isFinishing() && !dialogShown(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            // An upload that opens the link list starts MainActivity; that intent is followed so
            // the result screen gets printed.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                print(screen);
                screen = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            }
        } else {
            screen = AppStartTest.launch();
        }
        for (int i = 0; i < 20; i++) { // the message of the day arrives on its own
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        print(screen);
    }

    private static void put(android.content.SharedPreferences.Editor prefs, int key, String property) {
        if (System.getProperty(property) != null) {
            prefs.putString(RuntimeEnvironment.getApplication().getString(key), System.getProperty(property));
        }
    }

    private static boolean dialogShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A progress dialog shows while the upload runs, so it does not end the wait.
            if (dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog)) {
                return true;
            }
        }
        return false;
    }

    private static void print(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        if (activity instanceof MainActivity) {
            ActionBar bar = ((MainActivity) activity).getSupportActionBar();
            // The subtitle is only printed when it is set.
            System.out.println("toolbar: " + bar.getTitle() + (bar.getSubtitle() != null ? " / " + bar.getSubtitle() : ""));
            BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
            System.out.println("bottom navigation: " + nav.getMenu().findItem(nav.getSelectedItemId()).getTitle());
            // Reports whether the ad container is visible.
            System.out.println("ad container: " + (activity.findViewById(R.id.ad_super_container).isShown() ? "shown" : "hidden"));
            // Prints only the texts under the main container, not those of the toolbar or the
            // navigation.
            printTexts(activity.findViewById(R.id.container), "screen");
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs shown earlier but closed since are skipped.
            if (dialog.isShowing()) {
                printTexts(dialog.getWindow().getDecorView(), "dialog");
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void printTexts(View view, String where) {
        // Only visible TextViews with text are printed; views that are neither are searched for
        // children.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(where + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), where);
            }
        }
    }
}
