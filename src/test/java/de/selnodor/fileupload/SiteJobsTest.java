/*
 * Runs the app under Robolectric against the server process that SiteStandIn starts, and drives
 * real screens: settings, the galleries tab, files shared to UploadActivity, the history's delete
 * action and the message of the day. Before each test, fresh() resets static singletons and caches
 * by reflection, so nothing a test loads carries over into the next one. Network work runs on real
 * background threads, so tests poll with await(), which idles the main looper between checks until
 * the condition holds or 20 seconds pass. account() and set() write the shared preferences the app
 * reads, and rows(), text() and dialogMessage() read back what the screen shows.
 */
package de.selnodor.fileupload;

import static de.selnodor.fileupload.R.id.*;
import static de.selnodor.fileupload.R.string.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.Uri;
import android.os.Looper;
import android.preference.*;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.TextView;

import de.selnodor.fileupload.gallery.*;
import de.selnodor.fileupload.model.*;
import de.selnodor.fileupload.network.FileUploadClient;
import de.selnodor.fileupload.preferences.SettingsFragment;
import de.selnodor.fileupload.share.LinkListFragment;
import de.selnodor.fileupload.upload.UploadActivity;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.function.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SiteJobsTest {
    /**
     * The Robolectric application, used by the helpers for strings, preferences, the history
     * database and the clipboard.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open() or by a test itself; rows() and text(int) look up views here, so it must be
     * the activity currently on screen.
     */
    private MainActivity activity;

    @Before
    public void fresh() throws Exception { // the app's singletons and static caches outlive a test
        // Only the first call in a JVM launches the server; later calls return at once, so files
        // uploaded by one test stay on the site for the next one.
        SiteStandIn.start();
        // Clearing these private static fields leaves no client session or database handle from an
        // earlier test in place.
        field(FileUploadClient.class, "instance").set(null, null);
        field(HistoryDatabase.class, "instance").set(null, null);
        // An empty list, and an emptied image map, keep galleries or images loaded in an earlier
        // test from being shown without a new load.
        field(GalleriesFragment.class, "cachedGalleries").set(null, List.of());
        ((Map<?, ?>) field(GalleryImagesFragment.class, "imageCache").get(null)).clear();
        App.fromContext(app).getSettings().setFirstStartDismissed(true);
        AppStartTest.giveDeviceId();
    }

    @Test
    public void settingsCheckTheLoginFillingTheGalleriesRefuseABadEmailAndHintARestart() throws Exception {
        // open() starts a new MainActivity and switches to the settings tab before the preferences
        // are looked up.
        open(action_settings);
        EditTextPreference user = pref(pref_username_key), password = pref(pref_password_key), email = pref(pref_key_email);
        ListPreference galleries = pref(pref_gallery_name_key);
        user.setText("tester");
        password.setText("secret");
        // Setting user and password starts a login check in the background; the gallery list fills
        // once that check succeeds, so the test waits for its three entries.
        await(() -> galleries.getEntries().length == 3);
        assertArrayEquals(new CharSequence[]{"Arbeit & Schule", "Screenshots", "Urlaub"}, galleries.getEntries());
        // The six-letter password "secret" shows as six asterisks.
        assertEquals("tester/******", user.getSummary() + "/" + password.getSummary());
        password.setText("wrong".repeat(14)); // longer than any fixed mask
        // 14 repeats of the five letters in "wrong" make 70 characters, so the summary shows 70
        // asterisks, one per character.
        assertEquals("*".repeat(70), password.getSummary());
        // The wrong password's background check fails, shows the login error dialog and replaces
        // the masked summary with the pref_password_comment text.
        await(() -> s(pref_check_login_msg_error).equals(dialogMessage()) && s(pref_password_comment).equals(password.getSummary()));

        // A text with no address form is refused with a dialog, and the summary keeps its default
        // text instead of showing the entry.
        email.setText("no mail");
        assertEquals(s(error_invalid_email), dialogMessage());
        assertEquals(s(pref_summary_email), email.getSummary());
        email.setText("me@example.org");
        assertEquals("me@example.org", email.getSummary());
        ((CheckBoxPreference) pref(pref_enable_tracking_key)).setChecked(false);
        // Unticking tracking only shows a toast saying a restart is needed.
        assertEquals(s(pref_enable_tracking_hint_restart), ShadowToast.getTextOfLatestToast());
        assertTrue(((Preference) pref(pref_app_version)).getSummary().toString().startsWith("Version 4.0.0 (400)"));
    }

    @Test
    public void galleriesTabListsTheAccountsGalleriesTheirFilesAndTheFilesLinks() throws Exception {
        // The nanoTime prefix keeps the name unique among the files the long-running site already
        // holds.
        String name = System.nanoTime() + ".png";
        UploadRecord uploaded = upload(name, "103");
        open(action_galleries);
        // With no account set yet, the tab shows the no-account message instead of loading.
        assertEquals(s(my_galleries_no_account), text(galleries_empty_msg));
        // Reads SwipeRefreshLayout's private listener so the test can trigger a refresh without a
        // swipe gesture.
        var pull = (SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, "mListener").get(activity.findViewById(galleries_swipe_refresh));
        account("wrong", "");
        pull.onRefresh();
        // With the wrong password, the refresh fails with the login error dialog.
        await(() -> s(pref_check_login_msg_error).equals(dialogMessage()));
        account("secret", "");
        open(action_galleries); // a failed load is not kept: the tab loads again
        await(() -> rows(galleries_recycler, gallery_name, null, 0).size() == 4);
        FileUploadClient.getInstance().logout(); // the session ends, the password changed
        account("wrong", "");
        // The dialog count is taken before the tap, so the wait below sees a new dialog and not
        // the earlier login error.
        int failed = ShadowAlertDialog.getShownDialogs().size();
        // Taps the overlay of the "Screenshots" row to open that gallery.
        rows(galleries_recycler, gallery_name, "Screenshots", gallery_click_overlay);
        await(() -> ShadowAlertDialog.getShownDialogs().size() > failed);
        assertEquals(s(pref_check_login_msg_error), dialogMessage());
        activity.onBackPressed(); // a failed list is not kept: the gallery loads again
        account("secret", "");
        await(() -> rows(galleries_recycler, gallery_name, null, 0).size() == 4);
        // Row one is "All", then the account's galleries; the same call taps "Screenshots" again.
        assertEquals(List.of("All", "Urlaub", "Arbeit & Schule", "Screenshots"), rows(galleries_recycler, gallery_name, "Screenshots", gallery_click_overlay));

        await(() -> rows(gallery_images_recycler, gallery_image_info, null, 0).equals(List.of(name)));
        // The line holds the date as dd.MM.yyyy HH:mm, then the size in MB with two decimals, then
        // the hits; a 10-byte upload rounds to 0.00 MB and has 0 hits.
        assertTrue(rows(gallery_images_recycler, gallery_image_timestamp_size_hits, null, 0).get(0)
                .matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d  \\|  0\\.00 MB  \\|  0 Hits"));
        FileUploadClient.getInstance().logout();
        account("wrong", "");
        int shown = ShadowAlertDialog.getShownDialogs().size();
        rows(gallery_images_recycler, gallery_image_info, name, gallery_image_click_overlay);
        await(() -> ShadowAlertDialog.getShownDialogs().size() > shown);
        // Idling once more after the first new dialog shows that no second error dialog follows
        // the login's.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown + 1, ShadowAlertDialog.getShownDialogs().size()); // one error, the login's
        assertEquals(s(pref_check_login_msg_error), dialogMessage());
        account("secret", "");
        ((SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, "mListener").get(activity.findViewById(gallery_images_swipe_refresh))).onRefresh();
        await(() -> rows(gallery_images_recycler, gallery_image_info, null, 0).equals(List.of(name)));
        // Tapping the file's overlay opens the link list for that file.
        rows(gallery_images_recycler, gallery_image_info, name, gallery_image_click_overlay);
        await(() -> activity.getCurrentFragment() instanceof LinkListFragment);
        // The links shown must equal those the client returned for the upload, each built with the
        // argument true.
        assertEquals(List.of(uploaded.getMainUrl(true), uploaded.getBbcode(true), uploaded.getHtml(true)),
                List.of(text(result_main), text(result_bbcode), text(result_html)));
    }

    @Test
    @Config(qualifiers = "tr") // upper case of "i" is no "I" there
    public void sharedFileGoesIntoTheSettingsGalleryTheHistoryAndTheLinkList() throws Exception {
        // The gallery preference names "Urlaub", so the shared file must go there and not to a
        // default gallery.
        account("secret", "Urlaub");
        set(pref_key_auto_action, "display_links");
        // The name holds a space after the nanoTime prefix, so spaces in file names are covered
        // too.
        File f = file(" my photo.jpg", 2500);
        UploadActivity upload = share(f);
        await(upload::isFinishing);
        assertTrue(onSite(101).contains(f.getName()));
        String link = HistoryDatabase.getInstance(app).search(f.getName()).get(0).getMainUrl(true);
        // Builds MainActivity from the intent that UploadActivity started, as the system would.
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(upload).getNextStartedActivity()).setup().get();
        await(() -> activity.getCurrentFragment() instanceof LinkListFragment);
        assertEquals(link, text(result_main));
    }

    @Test
    public void severalSharedFilesAreUploadedAndTheirLinksCopied() throws Exception {
        set(pref_key_auto_action, "copy_default_link");
        File a = file("a.png", 100), b = file("b.png", 5000);
        await(share(a, b)::isFinishing);
        HistoryDatabase history = HistoryDatabase.getInstance(app);
        // The clipboard holds both main links joined by one newline, in the order the files were
        // shared.
        assertEquals(history.search(a.getName()).get(0).getMainUrl(true) + "\n" + history.search(b.getName()).get(0).getMainUrl(true),
                ((android.text.ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    }

    @Test
    public void missingGalleryTooBigFileAndBadSiteAnswerShowAnError() throws Exception {
        // "Fehlt" names no gallery of this account.
        account("secret", "Fehlt");
        UploadActivity upload = share(file(".jpg", 10));
        // Each failing share shows two dialogs, progress and then error, so the expected count
        // goes up by two per share: 2, 4, 6, 8, 10.
        await(() -> ShadowAlertDialog.getShownDialogs().size() == 2); // progress, error
        assertEquals(app.getString(error_gallery_not_found, "Fehlt"), dialogMessage());
        // After an error the activity stays open instead of finishing.
        assertFalse(upload.isFinishing());
        share(file("a.png", 10), file("b.png", 10)); // several files, the same rule
        await(() -> ShadowAlertDialog.getShownDialogs().size() == 4);
        assertEquals(app.getString(error_gallery_not_found, "Fehlt"), dialogMessage());
        account("wrong", "Fehlt");
        upload = share(file("a.png", 10), file("b.png", 10));
        await(() -> ShadowAlertDialog.getShownDialogs().size() == 6);
        // With the wrong password, the gallery cannot be checked, so the generic error appears
        // instead of gallery not found.
        assertEquals(s(error_unknown), dialogMessage());
        assertFalse(upload.isFinishing());
        account("secret", "Urlaub");

        // A sparse file of this length takes almost no disk space, yet it is too big for the app.
        File big = file("big.mp4", 1048576001L);
        share(big);
        await(() -> ShadowAlertDialog.getShownDialogs().size() == 8);
        assertEquals(app.getString(error_file_to_big, big.getName()), dialogMessage());
        big.delete();

        // A file of 0 bytes gets past the app's checks, and the site's refusal shows as a remote
        // interface error.
        share(file("empty.jpg", 0)); // the site refuses an empty file
        await(() -> ShadowAlertDialog.getShownDialogs().size() == 10);
        assertEquals(s(error_remote_interface), dialogMessage());
    }

    @Test
    public void cancellingTheProgressDialogAbortsTheUpload() throws Exception {
        File fifo = file("pipe.jpg", 0);
        // Turns the temporary file into a named pipe with the shell, so reading it blocks until
        // the writer thread sends data; this needs sh and mkfifo on the test machine.
        new ProcessBuilder("sh", "-c", "rm $0 && mkfifo $0", fifo.getPath()).start().waitFor();
        CountDownLatch opened = new CountDownLatch(1), go = new CountDownLatch(1);
        new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(fifo)) { // returns once the upload opens the file
                opened.countDown();
                // The writer holds its data back until the dialog is cancelled, so the upload is
                // still reading when the cancel arrives.
                go.await();
                // After 20000 bytes the stream closes and the blocked read ends, which lets the
                // upload notice the abort.
                out.write(new byte[20000]);
            } catch (Exception ignored) {
            }
        }).start();
        UploadActivity upload = share(fifo);
        await(() -> opened.getCount() == 0);
        // Cancels the progress dialog, which is the latest dialog shown.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle(); // the cancel listener runs
        // Only now are the bytes released, after the cancel listener has run.
        go.countDown();
        await(upload::isFinishing);
        assertEquals(s(action_aborted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp") // a common phone: the action mode shows all its buttons
    public void deletingSelectedHistoryEntriesDeletesThemOnTheSite() throws Exception {
        List<String> names = List.of(System.nanoTime() + "a", System.nanoTime() + "b", System.nanoTime() + "c");
        for (String name : names)
            HistoryDatabase.getInstance(app).insertRecord(upload(name, "102"));
        activity = AppStartTest.launch();
        RecyclerView list = activity.findViewById(history_recycler);
        for (String name : names.subList(0, 2)) {
            // A row's position among the children is found by its name; a long click selects it
            // and starts the action mode.
            list.getChildAt(rows(history_recycler, item_name, null, 0).indexOf(name)).performLongClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the list lays out again
        }
        // Finds the action mode's trash button by its menu item id anywhere in the window's views.
        find(activity.getWindow().getDecorView(), v -> v instanceof ActionMenuItemView
                && ((ActionMenuItemView) v).getItemData().getItemId() == action_trash).performClick();
        // Confirms the delete dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The toast reports the number of deleted entries, here "2".
        await(() -> app.getString(toast_image_deleted, "2").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of(names.get(2)), rows(history_recycler, item_name, null, 0));
        // The third entry is still on the site and in the history; only the two selected ones were
        // deleted in both places.
        assertEquals(List.of(names.get(2)), onSite(102));
    }

    @Test
    public void motdShowsANewMessageOnceInTheCountrysTextAndPromptsUpdates() throws Exception {
        // The server reads this file on every request, so rewriting it between launches changes
        // the next answer.
        File motd = new File(SiteStandIn.MOTD_DIR, "de.selnodor.fileupload/motd.json");
        motd.getParentFile().mkdirs();
        // Single quotes keep the template readable and become double quotes before writing; the
        // two %d slots take the latest and the minimum version code, and the date is the current
        // time with seven days of validity.
        String json = "{'id':7,'message':'Hallo','localizedMessages':{'us':'Hello'},'latestVersionCode':%d,'minimumVersionCode':%d,"
                + "'date':'" + new java.text.SimpleDateFormat("yyyy-MM-dd_HH:mm").format(new Date()) + "','validityDays':7}";
        try {
            // The app is version 400, and a minimum of 401 makes the update mandatory.
            Files.writeString(motd.toPath(), String.format(json, 400, 401).replace('\'', '"'));
            AppStartTest.launch();
            // Two dialogs appear: the mandatory update prompt first, then the message.
            await(() -> ShadowAlertDialog.getShownDialogs().size() == 2);
            assertEquals(s(motd_check_update_mandatory_msg), text(ShadowAlertDialog.getShownDialogs().get(0).findViewById(android.R.id.message)));
            // The 'us' entry of localizedMessages is shown instead of the default message, because
            // it matches the device's country.
            assertEquals("Hello", dialogMessage());

            // A latest version of 401 with a minimum of 400 only offers the update as text on
            // screen, and message 7 has already been shown.
            Files.writeString(motd.toPath(), String.format(json, 401, 400).replace('\'', '"'));
            activity = AppStartTest.launch();
            await(() -> find(activity.getWindow().getDecorView(), v -> s(motd_check_update_optional).equals(text(v))) != null);
            // Neither the optional prompt nor the already seen message adds a dialog.
            assertEquals(2, ShadowAlertDialog.getShownDialogs().size());

            // Id 8 is a new message, and versions equal to the app's give no update prompt.
            json = String.format(json, 400, 400).replace("'id':7", "'id':8").replace('\'', '"');
            Files.writeString(motd.toPath(), json.replaceFirst("\"date\":\"[^\"]*\",", "")); // no date: not valid
            AppStartTest.launch();
            // settle() gives the answer time to arrive; since it is invalid, nothing is shown.
            settle();
            Files.writeString(motd.toPath(), json);
            // A valid answer that arrives after the activity has finished must show nothing.
            Robolectric.buildActivity(MainActivity.class).create().get().finish(); // closed before the answer
            settle();
            // The new message is not treated as shown by these two launches.
            assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
            AppStartTest.launch();
            // Only a launch that stays open shows message 8, as the third dialog.
            await(() -> ShadowAlertDialog.getShownDialogs().size() == 3);
            assertEquals("Hello", dialogMessage());
        } finally {
            // Deleted so that later tests in this JVM get no message of the day.
            motd.delete();
        }
    }

    private String s(int id) {
        return app.getString(id);
    }

    private void open(int section) {
        // Each call launches a new MainActivity instead of reusing the current one.
        activity = AppStartTest.launch();
        ((BottomNavigationView) activity.findViewById(bottom_navigation)).setSelectedItemId(section);
        // Idling runs the tab switch's pending work before the caller looks for views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The cast is unchecked, so a wrong type only fails when the caller assigns the value; the
     * current fragment must be SettingsFragment.
     */
    private <T> T pref(int key) {
        return (T) ((SettingsFragment) activity.getCurrentFragment()).findPreference(s(key));
    }

    private void set(int key, String value) {
        // commit() writes at once, so the app sees the value on its next read.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(s(key), value).commit();
    }

    /**
     * The user is always "tester"; the password and gallery vary between tests.
     */
    private void account(String password, String gallery) {
        set(pref_username_key, "tester");
        set(pref_password_key, password);
        set(pref_gallery_name_key, gallery);
    }

    /**
     * Uploads 10 zero bytes as image/png straight through the client, then logs out so the app's
     * own next request starts without that session.
     */
    private static UploadRecord upload(String name, String gallery) throws Exception {
        FileUploadClient.getInstance().login("tester", "secret");
        UploadRecord ret = FileUploadClient.getInstance().upload(new ByteArrayInputStream(new byte[10]), "image/png", name, "", gallery, 10, true, p -> { });
        FileUploadClient.getInstance().logout();
        return ret;
    }

    /**
     * Lists a gallery's file names by id straight from the site, with the account's credentials.
     */
    private static List<String> onSite(long gallery) throws Exception {
        List<String> names = new ArrayList<>();
        for (FolderEntry e : FileUploadClient.getInstance().listFiles(new Gallery(gallery, ""), "tester", "secret"))
            names.add(e.getName());
        return names;
    }

    private static File file(String name, long size) throws IOException {
        // The nanoTime prefix keeps names unique in the shared temporary folder, and names that
        // begin with a space or a dot keep that part.
        File f = new File(System.getProperty("java.io.tmpdir"), System.nanoTime() + name);
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) { out.setLength(size); } // sparse
        return f;
    }

    private static UploadActivity share(File... files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File f : files)
            uris.add(Uri.fromFile(f));
        // One file is sent as ACTION_SEND with a single Uri; more files go as ACTION_SEND_MULTIPLE
        // with a list of Uris.
        Intent intent = files.length == 1 ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0))
                : new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // setup() runs the activity through create, start and resume, which starts the upload.
        return Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
    }

    /** Background work runs on real threads. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms for up to 20000 ms, and fails the test with "timed out" once the time
        // is over.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling lets results posted back from background threads to the main looper take
            // effect before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets an answer that shows nothing arrive. */
    private static void settle() throws InterruptedException {
        // 50 rounds of 20 ms idle the looper for about one second, with no condition to end early.
        for (int i = 0; i < 50; i++, Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of each row's view textId; the row showing text is tapped on its view tapId. */
    private List<String> rows(int listId, int textId, String text, int tapId) {
        RecyclerView list = activity.findViewById(listId);
        List<String> ret = new ArrayList<>();
        // A missing or hidden list gives an empty list; only the rows laid out as children count,
        // not every item of the adapter.
        for (int i = 0; list != null && list.isShown() && i < list.getChildCount(); i++) {
            ret.add(text(list.getChildAt(i).findViewById(textId)));
            // Callers pass null and 0 to only read the rows, since null matches no row text.
            if (ret.get(i).equals(text))
                list.getChildAt(i).findViewById(tapId).performClick();
        }
        return ret;
    }

    private static View find(View root, Predicate<View> match) {
        // Depth first, parent before children; the first match ends the search.
        View found = match.test(root) ? root : null;
        for (int i = 0; found == null && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            found = find(((ViewGroup) root).getChildAt(i), match);
        return found;
    }

    private String text(int id) {
        return text(activity.findViewById(id));
    }

    private static String text(View view) {
        // Gives null for a missing view or one that is not a TextView.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    private static String dialogMessage() {
        // Null until an alert dialog has been shown; otherwise the message of the latest one, even
        // if it is already closed.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null : text(ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message));
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        // Needed because the fields the tests reach are private.
        f.setAccessible(true);
        return f;
    }
}
