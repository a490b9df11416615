/*
 * Robolectric test of a cold start of MainActivity. The history screen comes first, and the
 * first-start dialog shows until its OK button is pressed, after which a new launch no longer
 * shows it. Its static helpers give the device an id and launch the activity, and the other test
 * classes reuse them.
 */
package de.selnodor.fileupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.DialogFragment;

import de.selnodor.fileupload.history.HistoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** A device has an id; Robolectric's settings start without one. */
    static void giveDeviceId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric");
    }

    /**
     * The launcher intent from the package manager starts MainActivity as the home screen would.
     * setup() carries it through create, start, resume and visible, and the looper idle then runs
     * posted work such as fragment transactions and dialogs.
     */
    static MainActivity launch() {
        giveDeviceId();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startShowsHistoryAndFirstStartDialogUntilOk() {
        MainActivity activity = launch();
        // The history fragment, its bottom navigation item and the toolbar subtitle must all agree
        // on a fresh start.
        assertTrue(activity.getCurrentFragment() instanceof HistoryFragment);
        assertEquals(R.id.action_history,
                ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertEquals(activity.getString(R.string.title_history), activity.getSupportActionBar().getSubtitle());

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("first_start_dialog");
        assertNotNull(dialog);
        dialog.getView().findViewById(R.id.first_start_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing OK stores the dismissal in the app settings, not just in the dialog.
        assertTrue(App.fromContext(activity).getSettings().isFirstStartDismissed());

        // A second launch in the same application reads the stored flag and shows no dialog.
        assertNull(launch().getSupportFragmentManager().findFragmentByTag("first_start_dialog"));
    }
}
