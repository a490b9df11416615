/*
 * Robolectric tests that drive MainActivity through the upload history: list order and formatting,
 * the delayed search, opening a record's links, multiselect share and comment, the copy and share
 * buttons, and the in-app web view. Records are written straight into HistoryDatabase before
 * launch, so each test controls exactly what the list shows. The database singleton is reset
 * around every test, and the first-start flag is set before launch so that dialog never covers the
 * screen. Small helpers find rows, read their text and run the main looper.
 */
package de.selnodor.fileupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.selnodor.fileupload.history.HistoryFragment;
import de.selnodor.fileupload.history.MySearchView;
import de.selnodor.fileupload.model.HistoryDatabase;
import de.selnodor.fileupload.model.UploadRecord;
import de.selnodor.fileupload.share.LinkListFragment;
import de.selnodor.fileupload.share.WebViewFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2-7: history list, search, details, multiselect, link list buttons, web view. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

    /**
     * Set by launch, so the view helpers always work on the latest activity; tests that launch
     * twice use the second one.
     */
    private MainActivity activity;

    /**
     * Runs both before and after each test, so the first test does not see a leftover instance and
     * the last one leaves none behind.
     */
    @Before
    @After
    public void resetDatabaseSingleton() throws Exception {
        // each test has a new app; the static instance would still point at the last one's files
        Field instance = HistoryDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * The link text embeds the timestamp and the name, so every record has its own link and tests
     * can predict the exact text shown. The later assertions expect this http link in its https
     * form on screen.
     */
    private static UploadRecord store(String name, long size, long time, String comment) {
        UploadRecord r = new UploadRecord();
        r.setFilename(name);
        r.setFilesize(size);
        r.setTimestamp(new Date(time));
        r.setComment(comment);
        String id = "http://www.file-upload.net/download-" + time + "/" + name + ".html";
        r.setMainUrl(id);
        r.setBbcode("[url=" + id + "]" + name + "[/url]");
        r.setHtml("<a href=\"" + id + "\">" + name + "</a>");
        r.setDeleteLink("http://www.file-upload.net/delete-" + time + "/abc.html");
        HistoryDatabase.getInstance(RuntimeEnvironment.getApplication()).insertRecord(r);
        return r;
    }

    /**
     * The flag is set on the application before the activity exists, so MainActivity reads it at
     * start. It is set here rather than in AppStartTest.launch, whose own test needs the dialog.
     */
    private MainActivity launch() {
        App.fromContext(RuntimeEnvironment.getApplication()).getSettings().setFirstStartDismissed(true);
        activity = AppStartTest.launch();
        return activity;
    }

    /**
     * Runs only tasks already due on the main looper; delayed work such as the search needs
     * idleFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.history_recycler);
    }

    /**
     * The index picks a laid-out child, which matches the list position only while all rows fit on
     * screen, as the three stored rows do.
     */
    private TextView rowText(int row, int id) {
        return list().getChildAt(row).findViewById(id);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Newest first, the timestamps order the rows report.pdf, holiday.png, song.mp3. The comments
     * are set, null and empty, to cover both ways a comment can be missing.
     */
    private void storeThree() {
        store("holiday.png", 5000000L, 1500000000000L, "beach");
        store("report.pdf", 100L, 1600000000000L, null);
        store("song.mp3", 20971520L, 1400000000000L, "");
    }

    @Test
    public void historyListsNewestFirstWithCountToastOrEmptyMessage() {
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_empty_msg).getVisibility());
        assertEquals("0 uploads in the history", ShadowToast.getTextOfLatestToast());
        // The first activity is finished so the records stored next are read by a fresh launch.
        activity.finish();

        storeThree();
        launch();
        assertEquals(View.GONE, activity.findViewById(R.id.history_empty_msg).getVisibility());
        assertEquals("3 uploads in the history", ShadowToast.getTextOfLatestToast());
        assertEquals(3, list().getChildCount());
        assertEquals("report.pdf", rowText(0, R.id.item_name).getText().toString());
        assertEquals("holiday.png", rowText(1, R.id.item_name).getText().toString());
        assertEquals("song.mp3", rowText(2, R.id.item_name).getText().toString());
        // The expected value is 5000000 bytes divided by 1024, which is 4882.8, shown as 4883 KB.
        // It is followed by a day.month.year hours:minutes stamp with the year of the stored time.
        assertTrue(rowText(1, R.id.item_date).getText().toString().matches("4883 KB - \\d\\d\\.\\d\\d\\.2017 \\d\\d:\\d\\d"));
        // 20971520 is 20 times 1048576, so the size reads as 20 MB.
        assertTrue(rowText(2, R.id.item_date).getText().toString().startsWith("20 MB - "));
        assertEquals("beach", rowText(1, R.id.item_comment).getText().toString());
        assertEquals(View.VISIBLE, rowText(1, R.id.item_comment).getVisibility());
        // report.pdf's null comment hides the comment line. song.mp3's empty one is checked as
        // hidden in the multiselect test.
        assertEquals(View.GONE, rowText(0, R.id.item_comment).getVisibility());
        // The icon follows the file type: pdf, png and mp3 give the document, image and music
        // drawables.
        assertEquals(R.drawable.type_pdf, iconOf(0));
        assertEquals(R.drawable.type_image, iconOf(1));
        assertEquals(R.drawable.type_music, iconOf(2));
    }

    private int iconOf(int row) {
        ImageView img = list().getChildAt(row).findViewById(R.id.item_thumbnail);
        return shadowOf(img.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void searchFiltersByNameOrCommentAfterDebounceAndBackClosesIt() {
        storeThree();
        launch();
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        MySearchView view = (MySearchView) search.getActionView();
        // Passing false only types the query without submitting it, so the filter runs from text
        // changes alone.
        view.setQuery("BEA", false);
        idle();
        // A plain idle leaves all three rows, which shows the filter waits on a delay rather than
        // running at once.
        assertEquals(3, list().getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        // "BEA" matches holiday.png only through its comment "beach", so matching ignores case and
        // also looks at comments.
        assertEquals(1, list().getChildCount());
        assertEquals("holiday.png", rowText(0, R.id.item_name).getText().toString());
        view.setQuery("port", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        // "port" matches inside the name report.pdf.
        assertEquals("report.pdf", rowText(0, R.id.item_name).getText().toString());

        // Back first collapses the search and restores all three rows, instead of leaving the
        // history screen.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(search.isActionViewExpanded());
        assertTrue(activity.getCurrentFragment() instanceof HistoryFragment);
        assertEquals(3, list().getChildCount());

        search.expandActionView();
        view.setQuery("song", false);
        list().getChildAt(0).performClick(); // opened before the search runs
        // After the delay the link list is still in front, so the late search does not bring the
        // history back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(activity.getCurrentFragment() instanceof LinkListFragment);
    }

    @Test
    public void tapOpensHttpsLinksOfThatUploadAndBackReturns() {
        storeThree();
        launch();
        list().getChildAt(1).performClick();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof LinkListFragment);
        // The record was stored with http, and the link list shows the https form in all three
        // fields.
        String url = "https://www.file-upload.net/download-1500000000000/holiday.png.html";
        assertEquals(url, text(R.id.result_main));
        assertEquals("[url=" + url + "]holiday.png[/url]", text(R.id.result_bbcode));
        assertEquals("<a href=\"" + url + "\">holiday.png</a>", text(R.id.result_html));

        activity.onBackPressed();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof HistoryFragment);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the title of the contextual action bar, which counts the selected rows.
     */
    private String actionModeTitle() {
        return ((android.support.v7.widget.ActionBarContextView) activity.findViewById(R.id.action_mode_bar)).getTitle().toString();
    }

    private void actionItem(int id) {
        // the action mode's menu, as its bar or overflow item would pick it
        ViewGroup bar = activity.findViewById(R.id.action_mode_bar);
        // Every ActionMenuView child is tried, since the bar holds its menu among other views.
        // performIdentifierAction runs the item's action as a tap would.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                ((ActionMenuView) bar.getChildAt(i)).getMenu().performIdentifierAction(id, 0);
            }
        }
        idle();
    }

    @Test
    public void multiselectSharesAllSelectedAndCommentsEach() {
        storeThree();
        launch();
        // A long press starts selection mode with row 0, report.pdf.
        list().getChildAt(0).performLongClick();
        idle();
        assertEquals("1 selected", actionModeTitle());
        // In selection mode a plain tap adds the row, here song.mp3, instead of opening it.
        list().getChildAt(2).performClick();
        idle();
        assertEquals("2 selected", actionModeTitle());
        actionItem(R.id.action_share);
        assertTrue(activity.getCurrentFragment() instanceof LinkListFragment);
        // The main links of all selected records are joined by newlines in list order.
        assertEquals("https://www.file-upload.net/download-1600000000000/report.pdf.html\n"
                + "https://www.file-upload.net/download-1400000000000/song.mp3.html", text(R.id.result_main));
        activity.onBackPressed();
        idle();

        list().getChildAt(0).performLongClick();
        idle();
        list().getChildAt(1).performClick();
        idle();
        actionItem(R.id.action_comment);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("work");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Both records now match "work" through their comment, returned as report.pdf then
        // holiday.png.
        java.util.List<UploadRecord> stored = HistoryDatabase.getInstance(activity).search("work");
        assertEquals(2, stored.size());
        assertEquals("report.pdf holiday.png", stored.get(0).getFilename() + " " + stored.get(1).getFilename());
        assertEquals("work", rowText(0, R.id.item_comment).getText().toString());
        assertEquals("work", rowText(1, R.id.item_comment).getText().toString());
        // song.mp3 was not selected, so its empty comment stays hidden.
        assertEquals(View.GONE, rowText(2, R.id.item_comment).getVisibility());
    }

    /**
     * Opens the link list of row 0, report.pdf, the newest record.
     */
    private void openLinkList() {
        storeThree();
        launch();
        list().getChildAt(0).performClick();
        idle();
    }

    @Test
    public void linkListCopiesAndSharesEachLinkText() {
        openLinkList();
        click(R.id.copy_button_bbcode);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(R.id.result_bbcode), clipboard.getText().toString());
        // The snackbar text view comes from the design library's own id.
        TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Copied to the clipboard.", snackbar.getText().toString());
        click(R.id.copy_button_html);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(text(R.id.result_html), clipboard.getText().toString());

        click(R.id.share_button_html);
        // getNextStartedActivity returns the oldest intent not yet taken, so each call moves on to
        // the next start.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the HTML link with a fixed prefix in front.
        assertEquals("My upload: " + text(R.id.result_html), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void browseOpensWebViewWhoseClientRoutesLinksAndBackWalksHistory() {
        openLinkList();
        // Browsing first asks for confirmation; the positive button opens the web view.
        click(R.id.browse_button_main);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof WebViewFragment);
        WebView web = activity.findViewById(R.id.web_view);
        assertEquals("https://www.file-upload.net/download-1600000000000/report.pdf.html", shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // A link on the same site returns true and is loaded inside the web view itself.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.file-upload.net/index.php"));
        assertEquals("https://www.file-upload.net/index.php", shadowOf(web).getLastLoadedUrl());
        // A link to another host first opens a dialog naming that host, and is loaded only after
        // the positive button.
        client.shouldOverrideUrlLoading(web, "https://evil.example.com/x");
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("evil.example.com"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://evil.example.com/x", shadowOf(web).getLastLoadedUrl());
        // A mailto link starts a chooser whose inner intent carries the address as the first
        // EXTRA_EMAIL entry.
        client.shouldOverrideUrlLoading(web, "mailto:info@example.com");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals("info@example.com", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // A tel link is handed to ACTION_VIEW with the same URI.
        client.shouldOverrideUrlLoading(web, "tel:12345");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("tel:12345", view.getDataString());

        // Two history entries make the web view able to go back, so the first back press is taken
        // by the page.
        shadowOf(web).pushEntryToHistory("https://www.file-upload.net/download-1600000000000/report.pdf.html");
        shadowOf(web).pushEntryToHistory("https://www.file-upload.net/index.php");
        activity.onBackPressed();
        idle();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(activity.getCurrentFragment() instanceof WebViewFragment);
        // The second press leaves the web view for the link list.
        activity.onBackPressed();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof LinkListFragment);
    }
}
