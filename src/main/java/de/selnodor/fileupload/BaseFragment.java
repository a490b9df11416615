package de.selnodor.fileupload;

import android.support.v4.app.Fragment;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

/**
 * Fragment base with helpers that forward to MainActivity. Every helper does nothing when getActivity() is
 * null.
 */
public abstract class BaseFragment extends Fragment {

    private HashMap<Integer, View> viewCache;

    private final MainActivity getMainActivity() {
        // The cast assumes the fragment is only ever attached to a MainActivity.
        return (MainActivity) getActivity();
    }

    protected final void setActionModeCallback(android.support.v7.view.ActionMode.Callback callback) {
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        MainActivity activity = getMainActivity();
        if (activity != null) {
            activity.startSupportActionMode(callback);
        }
    }

    protected final void selectSection(MainSection mainSection) {
        Intrinsics.checkParameterIsNotNull(mainSection, "item");
        MainActivity activity = getMainActivity();
        if (activity != null) {
            activity.selectSection(mainSection);
        }
    }

    protected final void showProgress(boolean visible) {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            activity.setProgressVisible(visible);
        }
    }

    protected final void setHomeEnabled(boolean enabled) {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(enabled);
            }
        }
    }

    protected final void setTitle(String title) {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    protected final boolean isActivityReady() {
        // True only when getActivity() is non-null, not finishing, and isAdded() holds.
        return getActivity() != null && !getActivity().isFinishing() && isAdded();
    }

    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    protected final void setTitleRes(int titleRes) {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(titleRes);
            }
        }
    }

    protected final void setSubtitle(String subtitle) {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setSubtitle(subtitle);
            }
        }
    }

    protected final void setSubtitleRes(int subtitleRes) {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setSubtitle(subtitleRes);
            }
        }
    }

    /**
     * Caches lookups per id under the root from getView(). If getView() returns null, nothing is cached and
     * null is returned. An id that is not found is stored as null and looked up again on the next
     * call.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }
        View view = this.viewCache.get(id);
        if (view == null) {
            View root = getView();
            if (root == null) {
                return null;
            }
            view = root.findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the cache makes later lookups go back to getView() instead of returning views cached
        // earlier.
        clearViewCache();
    }
}
