/*
 * Replaces one fragment and records the change on the back stack in a single static call, for
 * activities built on the support library.
 */
package de.selnodor.common.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

/**
 * Fragment transaction helper.
 */
public final class FragmentUtils {

    private FragmentUtils() {
    }

    /**
     * Replaces the fragment in the given container with an opening transition and adds the change
     * to the back stack, so back returns to the previous fragment. The tag is used both as the
     * fragment's tag and as the back stack entry's name.
     */
    public static void replaceFragment(FragmentActivity activity, Fragment fragment, int containerId, String tag) {
        // commit() only schedules the transaction, so the new fragment is not yet in place when
        // this method returns. Calling it after the activity has saved its state throws
        // IllegalStateException.
        activity.getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(containerId, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }
}
