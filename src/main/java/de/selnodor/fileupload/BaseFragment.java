package de.selnodor.fileupload;

import android.support.v4.app.g;
import android.view.View;

import b.b.b.f;

import java.util.HashMap;

/**
 * Fragment base with helpers that forward to MainActivity. Every helper does nothing when o() is
 * null.
 */
public abstract class BaseFragment extends g {

    private HashMap viewCache;

    private final MainActivity getMainActivity() {
        // The cast assumes the fragment is only ever attached to a MainActivity.
        return (MainActivity) o();
    }

    protected final void setActionModeCallback(android.support.v7.view.b_2.a_2 callback) {
        f.b(callback, "callback");
        MainActivity activity = getMainActivity();
        if (activity != null) {
            activity.b(callback);
        }
    }

    protected final void selectSection(MainSection mainSection) {
        f.b(mainSection, "item");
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
            android.support.v7.app.a_2 actionBar = activity.g();
            if (actionBar != null) {
                actionBar.a(z);
            }
        }
    }

    protected final void setTitle(String str) {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            android.support.v7.app.a_2 actionBar = activity.g();
            if (actionBar != null) {
                actionBar.a((CharSequence) str);
            }
        }
    }

    protected final boolean isActivityReady() {
        // True only when o() is non-null, not finishing, and u() holds.
        return o() != null && !o().isFinishing() && u();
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
            android.support.v7.app.a_2 actionBar = activity.g();
            if (actionBar != null) {
                actionBar.a(i);
            }
        }
    }

    protected final void setSubtitle(String str) {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            android.support.v7.app.a_2 actionBar = activity.g();
            if (actionBar != null) {
                actionBar.b((CharSequence) str);
            }
        }
    }

    protected final void setSubtitleRes(int i) {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            android.support.v7.app.a_2 actionBar = activity.g();
            if (actionBar != null) {
                actionBar.b(i);
            }
        }
    }

    /**
     * Caches lookups per id under the root from x(). If x() returns null, nothing is cached and
     * null is returned. An id that is not found is stored as null and looked up again on the next
     * call.
     */
    public View findCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view == null) {
            View root = x();
            if (root == null) {
                return null;
            }
            view = root.findViewById(i);
            this.viewCache.put(Integer.valueOf(i), view);
        }
        return view;
    }

    @Override
    public void i() {
        super.i();
        // Clearing the cache makes later lookups go back to x() instead of returning views cached
        // earlier.
        clearViewCache();
    }
}
