/*
 * ButterKnife binding for MainActivity: the constructor looks up four views under source by id and
 * stores them in the activity's fields, and unbind() sets those fields back to null.
 * findRequiredView and findRequiredViewAsType throw when an id is missing or a view has the wrong
 * type, so binding fails at once instead of leaving a null field.
 */
package de.selnodor.fileupload;

import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;

import com.google.android.gms.ads.AdView;

/**
 * Binds MainActivity's views. unbind() clears them and may be called only once.
 */
public class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;

    public MainActivity_ViewBinding(MainActivity target, View source) {
        this.target = target;

        target.mAdmobView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.adView, "field 'mAdmobView'", AdView.class);
        target.mAdContainer = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ad_super_container, "field 'mAdContainer'", ViewGroup.class);
        // mProgressSpinner is a plain View, so no type check is needed.
        target.mProgressSpinner = butterknife.internal.Utils.findRequiredView(source, R.id.toolbar_progress_bar, "field 'mProgressSpinner'");
        target.mBottomNavigation = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.bottom_navigation, "field 'mBottomNavigation'", BottomNavigationView.class);
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mAdmobView = null;
        target.mAdContainer = null;
        target.mProgressSpinner = null;
        target.mBottomNavigation = null;
    }
}
