package de.selnodor.fileupload;

import static de.selnodor.fileupload.SiteSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.*;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;

import de.selnodor.fileupload.model.HistoryDatabase;
import de.selnodor.fileupload.model.UploadRecord;
import de.selnodor.fileupload.network.FileUploadClient;
import de.selnodor.fileupload.preferences.SettingsFragment;
import de.selnodor.fileupload.share.LinkListFragment;
import de.selnodor.fileupload.upload.UploadActivity;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

/** The jobs that use the upload site (5 delete, 8-13) and the message of the day (17), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SiteJobsTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        fresh();
    }

    private void open(int section) {
        activity = AppStartTest.launch();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(section);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void credentials(String password) {
        pref(R.string.pref_username_key, "tester");
        pref(R.string.pref_password_key, password);
    }

    private UploadRecord upload(String name, String gallery) throws Exception {
        FileUploadClient.getInstance().login("tester", "secret");
        return FileUploadClient.getInstance().upload(new ByteArrayInputStream(new byte[10]), "image/png", name, "", gallery, 10, true, p -> { });
    }

    private static File file(String name, long size) throws IOException {
        File f = new File(System.getProperty("java.io.tmpdir"), System.nanoTime() + name);
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
            out.setLength(size); // sparse
        }
        return f;
    }

    private static UploadActivity share(File... files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File f : files)
            uris.add(Uri.parse("file://" + f.getPath()));
        Intent intent = files.length == 1 ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0))
                : new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        return Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
    }

    @Test
    public void settingsLoginFillsTheGalleriesByNameOrDropsAWrongPassword() throws Exception {
        open(R.id.action_settings);
        SettingsFragment settings = (SettingsFragment) activity.getCurrentFragment();
        EditTextPreference user = (EditTextPreference) settings.findPreference(app.getString(R.string.pref_username_key));
        EditTextPreference password = (EditTextPreference) settings.findPreference(app.getString(R.string.pref_password_key));
        ListPreference galleries = (ListPreference) settings.findPreference(app.getString(R.string.pref_gallery_name_key));
        user.setText("tester");
        password.setText("secret");
        await(() -> galleries.getEntries().length == 3);
        assertArrayEquals(new CharSequence[]{"Arbeit & Schule", "Screenshots", "Urlaub"}, galleries.getEntries());
        assertEquals("tester/******", user.getSummary() + "/" + password.getSummary());

        password.setText("wrong");
        await(() -> !PreferenceManager.getDefaultSharedPreferences(app).contains(app.getString(R.string.pref_password_key)));
        assertEquals(app.getString(R.string.pref_check_login_msg_error), dialogMessage());
        assertEquals(app.getString(R.string.pref_password_comment), password.getSummary());
    }

    @Test
    public void settingsRefuseAnInvalidEmailHintARestartAndShowTheVersion() {
        open(R.id.action_settings);
        SettingsFragment settings = (SettingsFragment) activity.getCurrentFragment();
        EditTextPreference email = (EditTextPreference) settings.findPreference(app.getString(R.string.pref_key_email));
        email.setText("no mail");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.error_invalid_email), dialogMessage());
        assertEquals(app.getString(R.string.pref_summary_email), email.getSummary());
        email.setText("me@example.org");
        assertEquals("me@example.org", email.getSummary());

        ((CheckBoxPreference) settings.findPreference(app.getString(R.string.pref_enable_tracking_key))).setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.pref_enable_tracking_hint_restart), ShadowToast.getTextOfLatestToast());
        assertTrue(settings.findPreference(app.getString(R.string.pref_app_version)).getSummary().toString().startsWith("Version 4.0.0 (400)"));
    }

    @Test
    public void galleriesTabListsTheAccountsGalleriesAfterAllOrTheErrors() throws Exception {
        open(R.id.action_galleries);
        assertEquals(app.getString(R.string.my_galleries_no_account), text(activity.findViewById(R.id.galleries_empty_msg)));
        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, "mListener")
                .get(activity.findViewById(R.id.galleries_swipe_refresh));
        credentials("wrong");
        pull.onRefresh();
        await(() -> app.getString(R.string.pref_check_login_msg_error).equals(dialogMessage()));

        credentials("secret");
        pull.onRefresh();
        await(() -> rows(activity, R.id.galleries_recycler, Resources2.Id.gallery_name).size() == 4);
        assertEquals(List.of("All", "Urlaub", "Arbeit & Schule", "Screenshots"), rows(activity, R.id.galleries_recycler, Resources2.Id.gallery_name));
    }

    @Test
    public void aGalleryListsItsFilesAndAFileShowsItsLinks() throws Exception {
        String name = System.nanoTime() + ".png";
        UploadRecord uploaded = upload(name, "103");
        credentials("secret");
        open(R.id.action_galleries);
        await(() -> rows(activity, R.id.galleries_recycler, Resources2.Id.gallery_name).contains("Screenshots"));
        tapRow(activity, R.id.galleries_recycler, Resources2.Id.gallery_name, "Screenshots", Resources2.Id.gallery_click_overlay);
        int files = Resources2.Id.gallery_images_recycler;
        await(() -> rows(activity, files, Resources2.Id.gallery_image_info).equals(List.of(name)));
        assertTrue(rows(activity, files, Resources2.Id.gallery_image_timestamp_size_hits).get(0)
                .matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d  \\|  0\\.00 MB  \\|  0 Hits"));

        tapRow(activity, files, Resources2.Id.gallery_image_info, name, Resources2.Id.gallery_image_click_overlay);
        await(() -> activity.getCurrentFragment() instanceof LinkListFragment);
        assertEquals(List.of(uploaded.getMainUrl(true), uploaded.getBbcode(true), uploaded.getHtml(true)), List.of(text(activity.findViewById(R.id.result_main)),
                text(activity.findViewById(R.id.result_bbcode)), text(activity.findViewById(R.id.result_html))));
    }

    @Test
    public void sharedFileGoesIntoTheSettingsGalleryTheHistoryAndTheLinkList() throws Exception {
        credentials("secret");
        pref(R.string.pref_gallery_name_key, "Urlaub");
        File f = file(".jpg", 2500);
        UploadActivity upload = share(f);
        await(upload::isFinishing);
        assertTrue(onSite(101).contains(f.getName()));
        List<UploadRecord> history = HistoryDatabase.getInstance(app).search(f.getName());
        assertEquals(1, history.size());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(upload).getNextStartedActivity()).setup().get();
        await(() -> main.getCurrentFragment() instanceof LinkListFragment);
        assertEquals(history.get(0).getMainUrl(true), text(main.findViewById(R.id.result_main)));
    }

    @Test
    public void severalSharedFilesAreUploadedAndTheirLinksCopied() throws Exception {
        pref(R.string.pref_key_auto_action, "copy_default_link");
        File a = file("a.png", 100), b = file("b.png", 5000);
        UploadActivity upload = share(a, b);
        await(upload::isFinishing);
        HistoryDatabase history = HistoryDatabase.getInstance(app);
        assertEquals(history.search(a.getName()).get(0).getMainUrl(true) + "\n" + history.search(b.getName()).get(0).getMainUrl(true),
                ((android.text.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getText().toString());
    }

    @Test
    public void missingGalleryAndTooBigFileShowAnErrorAndStoreNothing() throws Exception {
        credentials("secret");
        pref(R.string.pref_gallery_name_key, "Fehlt");
        UploadActivity upload = share(file(".jpg", 10));
        await(() -> ShadowAlertDialog.getShownDialogs().size() == 2); // progress, error
        assertEquals(app.getString(R.string.error_gallery_not_found, "Fehlt"), dialogMessage());
        assertFalse(upload.isFinishing());

        pref(R.string.pref_gallery_name_key, "Urlaub");
        File big = file("big.mp4", 1048576001L);
        share(big);
        await(() -> ShadowAlertDialog.getShownDialogs().size() == 4);
        assertEquals(app.getString(R.string.error_file_to_big, big.getName()), dialogMessage());
        assertTrue(HistoryDatabase.getInstance(app).search(null).isEmpty());
        big.delete();
    }

    @Test
    public void cancellingTheProgressDialogAbortsTheUpload() throws Exception {
        File fifo = new File(System.getProperty("java.io.tmpdir"), System.nanoTime() + "pipe.jpg");
        new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
        CountDownLatch opened = new CountDownLatch(1), go = new CountDownLatch(1);
        new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(fifo)) { // returns once the upload opens the file
                opened.countDown();
                go.await();
                out.write(new byte[20000]);
            } catch (Exception ignored) {
            }
        }).start();
        UploadActivity upload = share(fifo);
        await(() -> opened.getCount() == 0);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle(); // the cancel listener runs
        go.countDown();
        await(upload::isFinishing);
        assertEquals(app.getString(R.string.action_aborted), ShadowToast.getTextOfLatestToast());
        assertTrue(HistoryDatabase.getInstance(app).search(null).isEmpty());
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp") // a common phone: the action mode shows all its buttons
    public void deletingSelectedHistoryEntriesDeletesThemOnTheSite() throws Exception {
        List<String> names = List.of(System.nanoTime() + "a.txt", System.nanoTime() + "b.txt", System.nanoTime() + "c.txt");
        for (String name : names)
            HistoryDatabase.getInstance(app).insertRecord(upload(name, "102"));
        activity = AppStartTest.launch();
        RecyclerView list = activity.findViewById(R.id.history_recycler);
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!names.get(2).equals(text(list.getChildAt(i).findViewById(R.id.item_name))))
                list.getChildAt(i).performLongClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the list lays out again
        }
        find(activity.getWindow().getDecorView(), v -> v instanceof ActionMenuItemView
                && ((ActionMenuItemView) v).getItemData().getItemId() == R.id.action_trash).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> app.getString(R.string.toast_image_deleted, "2").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of(names.get(2)), rows(activity, R.id.history_recycler, R.id.item_name));
        assertEquals(List.of(names.get(2)), onSite(102));
    }

    @Test
    public void motdShowsANewMessageOnceInTheCountrysTextAndPromptsUpdates() throws Exception {
        File motd = new File(SiteStandIn.MOTD_DIR, "de.selnodor.fileupload/motd.json");
        motd.getParentFile().mkdirs();
        String json = "{'id':7,'message':'Hallo','localizedMessages':{'us':'Hello'},'latestVersionCode':%d,'minimumVersionCode':%d,"
                + "'date':'" + new java.text.SimpleDateFormat("yyyy-MM-dd_HH:mm").format(new Date()) + "','validityDays':7}";
        try {
            Files.writeString(motd.toPath(), String.format(json, 400, 401).replace('\'', '"'));
            AppStartTest.launch();
            await(() -> ShadowAlertDialog.getShownDialogs().size() == 2);
            assertEquals(app.getString(R.string.motd_check_update_mandatory_msg),
                    text(ShadowAlertDialog.getShownDialogs().get(0).findViewById(android.R.id.message)));
            assertEquals("Hello", dialogMessage());

            Files.writeString(motd.toPath(), String.format(json, 401, 400).replace('\'', '"'));
            MainActivity again = AppStartTest.launch();
            await(() -> find(again.getWindow().getDecorView(), v -> app.getString(R.string.motd_check_update_optional).equals(
                    v instanceof android.widget.TextView ? text(v) : null)) != null);
            assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
        } finally {
            motd.delete();
        }
    }
}
