package de.selnodor.fileupload;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import de.selnodor.fileupload.gallery.GalleriesFragment;
import de.selnodor.fileupload.gallery.GalleryImagesFragment;
import de.selnodor.fileupload.model.HistoryDatabase;
import de.selnodor.fileupload.network.FileUploadClient;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the tests that use the site stand-in. */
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
        // a device has an id; Robolectric's settings start without one
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric");
    }

    static void pref(int key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(key), value).commit();
    }

    /** Runs the main looper until the condition holds; background work runs on real threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(20);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
