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

    private HashMap viewCache;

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

    protected final void showProgress(boolean z) {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            activity.setProgressVisible(z);
        }
    }

    protected final void setHomeEnabled(boolean z) {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(z);
            }
        }
    }

    protected final void setTitle(String str) {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle((CharSequence) str);
            }
        }
    }

    protected final boolean isActivityReady() {
        // True only when getActivity() is non-null, not finishing, and isAdded() holds.
        return getActivity() != null && !getActivity().isFinishing() && isAdded();
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    protected final void setTitleRes(int i) {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(i);
            }
        }
    }

    protected final void setSubtitle(String str) {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setSubtitle((CharSequence) str);
            }
        }
    }

    protected final void setSubtitleRes(int i) {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setSubtitle(i);
            }
        }
    }

    /**
     * Caches lookups per id under the root from getView(). If getView() returns null, nothing is cached and
     * null is returned. An id that is not found is stored as null and looked up again on the next
     * call.
     */
    public View findCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view == null) {
            View root = getView();
            if (root == null) {
                return null;
            }
            view = root.findViewById(i);
            this.viewCache.put(Integer.valueOf(i), view);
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
