package de.selnodor.fileupload;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.selnodor.fileupload.gallery.GalleriesFragment;
import de.selnodor.fileupload.gallery.GalleryImagesFragment;
import de.selnodor.fileupload.model.FolderEntry;
import de.selnodor.fileupload.model.Gallery;
import de.selnodor.fileupload.model.HistoryDatabase;
import de.selnodor.fileupload.network.FileUploadClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared steps of the tests against the site stand-in. */
final class SiteSupport {
    private SiteSupport() {
    }

    /** Starts the stand-in; the app's singletons and static caches outlive a test, so they start empty. */
    static void fresh() throws Exception {
        SiteStandIn.start();
        field(FileUploadClient.class, "instance").set(null, null);
        field(HistoryDatabase.class, "instance").set(null, null);
        field(GalleriesFragment.class, "cachedGalleries").set(null, Collections.emptyList());
        ((Map<?, ?>) field(GalleryImagesFragment.class, "imageCache").get(null)).clear();
        ((Map<?, ?>) field(GalleryImagesFragment.class, "uploadedImages").get(null)).clear();
        App.fromContext(RuntimeEnvironment.getApplication()).getSettings().setFirstStartDismissed(true);
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "robolectric"); // as AppStartTest.launch()
    }

    static void pref(int key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(key), value).commit();
    }

    /** Runs the main looper until the condition holds; background work runs on real threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
        }
    }

    static String text(View view) {
        return view == null ? null : ((TextView) view).getText().toString();
    }

    static String dialogMessage() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : text(ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message));
    }

    /** The first view under root that matches. */
    static View find(View root, Predicate<View> match) {
        if (match.test(root))
            return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The list's rows: the text in each row's view of the given id. */
    static List<String> rows(Activity activity, int listId, int textId) {
        List<String> ret = new ArrayList<>();
        RecyclerView list = activity.findViewById(listId);
        for (int i = 0; list != null && list.isShown() && i < list.getChildCount(); i++)
            ret.add(text(list.getChildAt(i).findViewById(textId)));
        return ret;
    }

    static void tapRow(Activity activity, int listId, int textId, String text, int overlayId) {
        RecyclerView list = activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++)
            if (text.equals(text(list.getChildAt(i).findViewById(textId))))
                list.getChildAt(i).findViewById(overlayId).performClick();
    }

    /** The names of the account's files on the site (gallery 0: all). */
    static List<String> onSite(long gallery) throws Exception {
        List<String> names = new ArrayList<>();
        for (FolderEntry e : FileUploadClient.getInstance().listFiles(new Gallery(gallery, ""), "tester", "secret"))
            names.add(e.getName());
        return names;
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
