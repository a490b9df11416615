/*
 * Robolectric tests for the toolbar menu and the back key in MainActivity. They cover the about
 * dialog and its links, the donate item with the ad container, the back key's path through web
 * view, link list and selection to the two-press exit, and the first-start cookie link with the
 * rating reminder. Each test launches through AppStartTest.launch or a built intent, clicks views,
 * and reads started intents from the shadow activity. The @After method empties the history and
 * the reflected static purchased set, so no test inherits records or that set's contents from
 * another.
 */
package de.selnodor.fileupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.a.a.a.a.c_2;

import de.selnodor.fileupload.history.HistoryFragment;
import de.selnodor.fileupload.history.UploadHistoryAdapter;
import de.selnodor.fileupload.model.HistoryDatabase;
import de.selnodor.fileupload.model.UploadList;
import de.selnodor.fileupload.model.UploadRecord;
import de.selnodor.fileupload.share.LinkListFragment;
import de.selnodor.fileupload.share.WebViewFragment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 14 (about), 15 (donate / ads), 16 (back navigation) and the rest of job 1 (cookie link, rating reminder). */
@RunWith(RobolectricTestRunner.class)
public class MenuAndBackTest {

    @After
    public void forgetPurchasesAndUploads() throws Exception {
        // search(null) is used to fetch every stored record so all of them can be deleted.
        HistoryDatabase history = HistoryDatabase.getInstance(RuntimeEnvironment.getApplication());
        history.deleteRecords(history.search(null));
        Field purchased = c_2.class.getDeclaredField("purchased");
        purchased.setAccessible(true);
        ((Set<?>) purchased.get(null)).clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MenuItem menuItem(MainActivity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * performIdentifierAction returns false for a missing or unhandled item, so the assertion
     * fails there instead of the test going on silently.
     */
    private static void clickMenu(MainActivity activity, int id) {
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
        idle();
    }

    /**
     * Returns null when the click started nothing.
     */
    private static Intent clickAndGetIntent(MainActivity activity, View view) {
        view.performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aboutOpensFromMenuAndHomeWithVersionAndLinks() {
        MainActivity activity = AppStartTest.launch();
        clickMenu(activity, R.id.action_about);
        DialogFragment about = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("about_dialog");
        AlertDialog dialog = (AlertDialog) about.getDialog();
        assertEquals("Version 4.0.0 (400)", ((TextView) dialog.findViewById(R.id.about_version)).getText().toString());

        assertEquals("http://www.apache.org/licenses/LICENSE-2.0",
                clickAndGetIntent(activity, dialog.findViewById(R.id.about_apache_license_link)).getDataString());
        Intent website = clickAndGetIntent(activity, dialog.findViewById(R.id.about_website_link));
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("http://www.file-upload.net", website.getDataString());
        assertEquals("http://www.facebook.com/fileupload.example",
                clickAndGetIntent(activity, dialog.findViewById(R.id.about_facebook_link)).getDataString());
        Intent chooser = clickAndGetIntent(activity, dialog.findViewById(R.id.about_email_link));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@apps.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // OK removes the about fragment; the toolbar's home button then opens it again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("about_dialog"));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("about_dialog") instanceof DialogFragment);
    }

    @Test
    public void donateStaysUnpaidUntilAPurchaseIsOwned() {
        MainActivity activity = AppStartTest.launch();
        View ads = activity.findViewById(R.id.ad_super_container);
        // Opening the donate item alone changes nothing: the ads stay visible and the item stays
        // in the menu.
        clickMenu(activity, R.id.action_donate);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(menuItem(activity, R.id.action_donate).isVisible());

        c_2.recordPurchase("donate_and_remove_ads");
        // The ad container hides right after the record call, without an idle or a restart.
        assertEquals(View.GONE, ads.getVisibility());

        // A fresh activity reads the same state at start: no ads, and the donate item is hidden.
        MainActivity restarted = AppStartTest.launch();
        assertEquals(View.GONE, restarted.findViewById(R.id.ad_super_container).getVisibility());
        assertFalse(menuItem(restarted, R.id.action_donate).isVisible());
    }

    @Test
    public void backGoesThroughStackLinkListSelectionThenLeavesOnSecondPress() throws Exception {
        // The activity is built from a hand-made intent instead of AppStartTest.launch, so the
        // device id must be set here.
        AppStartTest.giveDeviceId();
        // a user has pressed OK long ago: the modal first-start dialog would take the back key
        App.fromContext(RuntimeEnvironment.getApplication()).getSettings().setFirstStartDismissed(true);
        UploadRecord record = new UploadRecord();
        record.setFilename("a.png");
        record.setMainUrl("http://www.file-upload.net/download-1/a.png.html");
        record.setTimestamp(new Date());
        HistoryDatabase.getInstance(RuntimeEnvironment.getApplication()).insertRecord(record);
        // The details extra makes MainActivity open the link list for this record directly at
        // start.
        Intent showLinks = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("EXTRA_KEY_SHOW_DETAILS", new UploadList(Collections.singletonList(record)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, showLinks).setup().get();
        idle();
        activity.findViewById(R.id.browse_button_main).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        WebViewFragment web = (WebViewFragment) activity.getCurrentFragment();
        WebView webView = web.getView().findViewById(R.id.web_view);
        // The stored http link is loaded in its https form.
        assertEquals("https://www.file-upload.net/download-1/a.png.html", webView.getUrl());
        // with no web history to walk (HistoryJobsTest walks it), back pops the back stack
        activity.onBackPressed();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof LinkListFragment);
        activity.onBackPressed();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof HistoryFragment);

        RecyclerView rows = activity.findViewById(R.id.history_recycler);
        // A long press selects the row, and the next back press only clears that selection,
        // without finishing.
        rows.getChildAt(0).performLongClick();
        assertEquals(1, ((UploadHistoryAdapter) rows.getAdapter()).getSelectedCount());
        activity.onBackPressed();
        assertEquals(0, ((UploadHistoryAdapter) rows.getAdapter()).getSelectedCount());
        assertFalse(activity.isFinishing());

        idle();
        Thread.sleep(1100); // MainActivity times the presses with the wall clock, which Robolectric leaves running
        // Reset so the toast asserted next comes from the following press.
        ShadowToast.reset();
        // The first press only shows the toast; the second press right after it finishes the
        // activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cookieLinkOpensAndRatingReminderWaitsSevenDays() {
        MainActivity activity = AppStartTest.launch();
        DialogFragment firstStart = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("first_start_dialog");
        // The cookie link in the first-start dialog starts a plain view intent.
        Intent cookies = clickAndGetIntent(activity, firstStart.getView().findViewById(R.id.cookie_policy_more_link));
        assertEquals(Intent.ACTION_VIEW, cookies.getAction());
        assertEquals("https://apps.example/privacy", cookies.getDataString());
        // A fresh start shows no alert dialog, so the rating reminder is not yet due.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // 604800000 ms is 7 × 24 × 3600 × 1000, seven days back. commit writes synchronously, so
        // the next launch reads the value.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong(activity.getString(R.string.pref_rating_firststart_key), System.currentTimeMillis() - 604800000L).commit();
        // The relaunch finds the stored start seven days old and shows the reminder.
        AppStartTest.launch();
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.rating_reminder_title), shadowOf(reminder).getTitle().toString());
        assertTrue(reminder.isShowing());
    }
}
