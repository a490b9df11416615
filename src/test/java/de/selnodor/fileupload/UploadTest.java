package de.selnodor.fileupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import de.selnodor.fileupload.model.FolderEntry;
import de.selnodor.fileupload.model.Gallery;
import de.selnodor.fileupload.model.HistoryDatabase;
import de.selnodor.fileupload.model.UploadRecord;
import de.selnodor.fileupload.network.FileUploadClient;
import de.selnodor.fileupload.share.LinkListFragment;
import de.selnodor.fileupload.upload.UploadActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        SiteSupport.fresh();
        SiteSupport.pref(R.string.pref_username_key, "tester");
        SiteSupport.pref(R.string.pref_password_key, "secret");
        SiteSupport.pref(R.string.pref_gallery_name_key, "Urlaub");
    }

    private static File file(String name, long size) throws Exception {
        File f = new File(System.getProperty("java.io.tmpdir"), System.nanoTime() + name);
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
            out.setLength(size);
        }
        return f;
    }

    private static UploadActivity share(File... files) {
        Intent intent = new Intent(files.length == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> uris = new ArrayList<>();
        for (File f : files)
            uris.add(Uri.parse("file://" + f.getPath()));
        if (files.length == 1)
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        else
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        return Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
    }

    private List<String> inGallery(long id) throws Exception {
        List<String> names = new ArrayList<>();
        for (FolderEntry e : FileUploadClient.getInstance().listFiles(new Gallery(id, ""), "tester", "secret"))
            names.add(e.getName());
        return names;
    }

    private static String dialogMessage() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void sharedFileGoesIntoTheSettingsGalleryTheHistoryAndTheLinkList() throws Exception {
        File f = file(".jpg", 2500);
        UploadActivity upload = share(f);
        SiteSupport.await(upload::isFinishing);
        Intent shown = shadowOf(upload).getNextStartedActivity();
        assertTrue(inGallery(101).contains(f.getName()));
        List<UploadRecord> history = HistoryDatabase.getInstance(app).search(f.getName());
        assertEquals(1, history.size());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, shown).setup().get();
        SiteSupport.await(() -> main.getCurrentFragment() instanceof LinkListFragment);
        assertEquals(history.get(0).getMainUrl(true), ((TextView) main.findViewById(R.id.result_main)).getText().toString());
        assertEquals(history.get(0).getHtml(true), ((TextView) main.findViewById(R.id.result_html)).getText().toString());
    }

    @Test
    public void severalSharedFilesAreUploadedAndTheirLinksCopied() throws Exception {
        SiteSupport.pref(R.string.pref_key_auto_action, "copy_default_link");
        File a = file("a.png", 100), b = file("b.png", 5000);
        UploadActivity upload = share(a, b);
        SiteSupport.await(upload::isFinishing);
        String main = HistoryDatabase.getInstance(app).search(a.getName()).get(0).getMainUrl(true) + "\n"
                + HistoryDatabase.getInstance(app).search(b.getName()).get(0).getMainUrl(true);
        assertEquals(main, ((android.text.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getText().toString());
        assertTrue(inGallery(101).containsAll(List.of(a.getName(), b.getName())));
    }

    @Test
    public void missingGalleryAndTooBigFileShowAnErrorAndUploadNothing() throws Exception {
        SiteSupport.pref(R.string.pref_gallery_name_key, "Fehlt");
        File f = file(".jpg", 10);
        UploadActivity upload = share(f);
        SiteSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(app.getString(R.string.error_gallery_not_found, "Fehlt"), dialogMessage());

        SiteSupport.pref(R.string.pref_gallery_name_key, "Urlaub");
        File big = file("big.mp4", 1048576001L);
        share(big);
        SiteSupport.await(() -> ShadowAlertDialog.getShownDialogs().size() == 4);
        assertEquals(app.getString(R.string.error_file_to_big, big.getName()), dialogMessage());
        assertFalse(upload.isFinishing());
        assertFalse(inGallery(0).contains(f.getName()) || inGallery(0).contains(big.getName()));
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
        SiteSupport.await(() -> opened.getCount() == 0);
        ShadowDialog.getLatestDialog().cancel();
        go.countDown();
        SiteSupport.await(upload::isFinishing);
        assertEquals(app.getString(R.string.action_aborted), ShadowToast.getTextOfLatestToast());
        assertTrue(HistoryDatabase.getInstance(app).search(null).isEmpty());
    }
}
