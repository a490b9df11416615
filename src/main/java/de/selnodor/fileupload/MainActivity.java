/*
 * Main screen: a bottom navigation bar switches the container among history, galleries and
 * settings fragments, each created once per class and reused from fragmentCache. onCreate binds
 * views, creates the billing object and then decides the first fragment, the ads and the start-up
 * dialogs. Later, billing callbacks and onResume hide the ad container or set adsHidden when the
 * "donate_and_remove_ads" product reads as purchased. Back and home presses walk the back stack
 * and return from LinkListFragment to history. Otherwise a second back press within 1000 ms is
 * needed to leave.
 */
package de.selnodor.fileupload;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.a.a.a.a.f;
import com.a.a.a.a.h;
import com.google.android.gms.ads.AdView;

import de.selnodor.fileupload.dialog.AboutDialog;
import de.selnodor.fileupload.dialog.FirstStartDialog;
import de.selnodor.fileupload.gallery.GalleriesFragment;
import de.selnodor.fileupload.history.HistoryFragment;
import de.selnodor.fileupload.preferences.AppPreferences;
import de.selnodor.fileupload.preferences.SettingsFragment;
import de.selnodor.fileupload.share.LinkListFragment;
import de.selnodor.fileupload.util.AdRequestProvider;
import de.selnodor.fileupload.util.AnalyticsEvents;
import de.selnodor.fileupload.util.BackPressHandler;
import de.selnodor.fileupload.util.Constants;
import de.selnodor.shared.util.DialogUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends android.support.v7.app.AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener, com.a.a.a.a.c_2.b_2 {

    @BindView(R.id.bottom_navigation)
    BottomNavigationView mBottomNavigation;

    @BindView(R.id.adView)
    AdView mAdmobView;

    @BindView(R.id.ad_super_container)
    ViewGroup mAdContainer;

    @BindView(R.id.toolbar_progress_bar)
    View mProgressSpinner;

    private AppPreferences settings;

    /**
     * Set only in onResume and never cleared here, so once it is true shouldShowAds stays false
     * for this activity instance.
     */
    private boolean adsHidden = false;

    /**
     * Holds one instance per fragment class, so replacing the container with a cached fragment
     * reuses the same object, including any arguments set on it earlier.
     */
    private Map<Class<?>, Fragment> fragmentCache = new HashMap<>();

    /**
     * Time in ms of the last back press that showed the exit toast; it is 0 until the first one,
     * so the first press always toasts.
     */
    private long lastBackPress;

    private com.a.a.a.a.c_2 billing;

    @SuppressWarnings("MissingPermission")
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means there is no active network and counts as unavailable.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    private boolean hasRemovedAds() {
        h skuDetailInfo = billing.c("donate_and_remove_ads");
        // False when no details exist for the product; true only when the nested state equals
        // f.PurchasedSuccessfully.
        return skuDetailInfo != null && skuDetailInfo.e.c.e == f.PurchasedSuccessfully;
    }

    @SuppressWarnings("unchecked")
    public Fragment getFragment(Class<? extends Fragment> clazz) {
        // Instantiation uses the public no-argument constructor. If it fails, the stack trace is
        // printed, nothing is cached and null is returned, and the next call tries again.
        if (fragmentCache.get(clazz) == null) {
            try {
                fragmentCache.put(clazz, clazz.newInstance());
            } catch (InstantiationException ex) {
                ex.printStackTrace();
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
            }
        }
        return fragmentCache.get(clazz);
    }

    @Override
    public void a(int errorCode, Throwable error) {
        // Code 1 returns without any log, toast or analytics event; every other code does all
        // three.
        if (errorCode == 1) {
            return;
        }
        timber.log.Timber.e(error, "onBillingError -  code %s", errorCode);
        Toast.makeText(this, "Billing error!", Toast.LENGTH_SHORT).show();
        AnalyticsEvents.logErrorCode(errorCode);
    }

    public void selectSection(MainSection item) {
        switch (item) {
            case HISTORY:
                // An item is set only when it differs from the current one, so choosing the
                // section already shown does nothing.
                if (mBottomNavigation.getSelectedItemId() != R.id.action_history) {
                    mBottomNavigation.setSelectedItemId(R.id.action_history);
                }
                break;
            case GALLERIES:
                if (mBottomNavigation.getSelectedItemId() != R.id.action_galleries) {
                    mBottomNavigation.setSelectedItemId(R.id.action_galleries);
                }
                break;
            case SETTINGS:
                if (mBottomNavigation.getSelectedItemId() != R.id.action_settings) {
                    mBottomNavigation.setSelectedItemId(R.id.action_settings);
                }
                break;
        }
    }

    @Override
    public void a(String purchasedProductId, h info) {
        timber.log.Timber.d("onProductPurchased -  product %s", purchasedProductId);
        // Both the product id and the purchased state must match before the ad container is hidden
        // and the purchase is logged.
        if ("donate_and_remove_ads".equals(purchasedProductId) && info.e.c.e == f.PurchasedSuccessfully) {
            mAdContainer.setVisibility(View.GONE);
            AnalyticsEvents.logPurchase(info);
        }
    }

    public void setProgressVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden spinner takes no layout space.
        mProgressSpinner.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_history:
                AnalyticsEvents.logBottomNavClick(AnalyticsEvents.BottomNavItem.UPLOADS);
                showHistory();
                break;
            case R.id.action_galleries:
                AnalyticsEvents.logBottomNavClick(AnalyticsEvents.BottomNavItem.GALLERIES);
                showGalleries();
                break;
            case R.id.action_settings:
                AnalyticsEvents.logBottomNavClick(AnalyticsEvents.BottomNavItem.SETTINGS);
                showSettings();
                break;
        }
        // Returns true for every id, including ids not matched above.
        return true;
    }

    /**
     * Returns the first non-null fragment for which isVisible() is true, or null if there is none.
     */
    public Fragment getCurrentFragment() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    protected void showHistory() {
        // The transaction is skipped when the visible fragment already has this type, which avoids
        // replacing the cached instance with itself.
        if (!(getCurrentFragment() instanceof HistoryFragment)) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, getFragment(HistoryFragment.class)).commit();
        }
    }

    protected void showGalleries() {
        if (!(getCurrentFragment() instanceof GalleriesFragment)) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, getFragment(GalleriesFragment.class)).commit();
        }
    }

    protected void showSettings() {
        if (!(getCurrentFragment() instanceof SettingsFragment)) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, getFragment(SettingsFragment.class)).commit();
        }
    }

    public boolean shouldShowAds() {
        return !adsHidden;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass on the activity result to the billing helper
        if (billing.a(requestCode, resultCode, data)) {
            timber.log.Timber.d("onActivityResult handled by BillingProcessor");
        }
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = getCurrentFragment();
        // A BackPressHandler fragment whose onBackPressed() returns true consumes the press.
        if (currentFragment instanceof BackPressHandler && ((BackPressHandler) currentFragment).onBackPressed()) {
            return;
        }
        // The order matters: a consuming handler wins, then the back stack, then the step from
        // LinkListFragment back to history, and only then the exit check.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (currentFragment instanceof LinkListFragment) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, getFragment(HistoryFragment.class)).commit();
        } else {
            // Example: a press at 5000 ms stores 5000 and toasts. A press at 5800 (800 < 1000)
            // leaves, while one at 6200 (1200) toasts again and stores 6200.
            if (System.currentTimeMillis() - lastBackPress < 1000) {
                super.onBackPressed();
            } else {
                lastBackPress = System.currentTimeMillis();
                DialogUtils.showToast(this, R.string.press_back_again);
                return;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // color the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(android.support.v4.content.res.ResourcesCompat.getColor(getResources(), R.color.primary_dark, this.getTheme()));
        }

        setContentView(R.layout.activity_main);
        // Binding must come before any use of the @BindView fields below, starting with
        // mBottomNavigation.
        ButterKnife.bind(this);

        // initial setup
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // bottom bar
        mBottomNavigation.setOnNavigationItemSelectedListener(this);

        // billing
        settings = App.fromContext(this).getSettings();
        billing = new com.a.a.a.a.c_2(this, Constants.encodedKey, Constants.encodedId, this);
        billing.c();

        // init fragment with extras, if applicable
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getSerializable("EXTRA_KEY_SHOW_DETAILS") != null) {
            final Serializable serializable = getIntent().getExtras().getSerializable("EXTRA_KEY_SHOW_DETAILS");
            Bundle fragmentBundle = new Bundle();
            fragmentBundle.putSerializable("EXTRA_KEY_SHOW_DETAILS", serializable);
            Fragment fragment = getFragment(LinkListFragment.class);
            fragment.setArguments(fragmentBundle);

            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();

            // Remove the extra, so it doesn't restore on rotation
            Intent intent = getIntent();
            intent.removeExtra("EXTRA_KEY_SHOW_DETAILS");
            setIntent(intent);
        } else if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, getFragment(HistoryFragment.class)).commit();
        }

        // advertisement
        if (!hasRemovedAds()) {
            loadAds();
        } else {
            mAdContainer.setVisibility(View.GONE);
        }

        // show first start dialog
        FirstStartDialog.show(this);

        // show review dialog
        DialogUtils.showRatingReminder(this);

        // check for motd
        App.fromContext(this).getMotdManager().checkForMotd(this, mAdContainer);
    }

    @Override
    public void onDestroy() {
        // The null checks cover an activity destroyed before these fields were set.
        if (mAdmobView != null) {
            mAdmobView.c();
        }
        if (billing != null) {
            billing.d();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AnalyticsEvents.MenuItem clickedItem;
        // Each handled item except home falls through to log its analytics event. Home returns
        // early without logging, and unknown ids return false so other handlers may take them.
        if (item.getItemId() == R.id.action_donate) {
            timber.log.Timber.d("Upgrade button clicked; launching purchase flow for upgrade.");
            billing.a(this, "donate_and_remove_ads");
            clickedItem = AnalyticsEvents.MenuItem.DONATE;
        } else if (item.getItemId() == R.id.action_settings) {
            showSettings();
            clickedItem = AnalyticsEvents.MenuItem.SETTINGS;
        } else if (item.getItemId() == R.id.action_about) {
            AboutDialog.show(this);
            clickedItem = AnalyticsEvents.MenuItem.ABOUT;
        } else if (item.getItemId() == android.R.id.home) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            } else if (getCurrentFragment() instanceof LinkListFragment) {
                getSupportFragmentManager().beginTransaction().replace(R.id.container, getFragment(HistoryFragment.class)).commit();
            } else {
                // With nothing to go back to, home opens the about dialog.
                AboutDialog.show(this);
            }
            return true;
        } else {
            return false;
        }

        AnalyticsEvents.logMenuItemClick(clickedItem);
        return true;
    }

    @Override
    public void onPause() {
        // The ad view is called before super.onPause here, and after super.onResume in onResume.
        if (mAdmobView != null) {
            mAdmobView.b();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mAdmobView != null) {
            mAdmobView.a();
        }

        // This only ever sets adsHidden to true; the container visibility is not changed here.
        if (hasRemovedAds()) {
            adsHidden = true;
        }
    }

    /**
     * Synchronized on the activity; the listener below acts only while the activity is not
     * finishing.
     */
    protected synchronized void loadAds() {
        AdRequestProvider requestProvider = new AdRequestProvider(this);
        mAdmobView.a(requestProvider.getAdRequest());
        mAdmobView.setAdListener(new com.google.android.gms.ads.a_2() {

            @Override
            public void a(int errorCode) {
                if (!isFinishing()) {
                    // network error while a connection exists
                    if (errorCode == 2 && isNetworkAvailable()) {
                        DialogUtils.showAlertDialog(MainActivity.this, R.string.adblocker_title, R.string.adblocker_message);
                        AnalyticsEvents.logUserAction(AnalyticsEvents.UserAction.AdBlockMessageShown);
                    }
                }
            }
        });
    }

    @Override
    public void t_() { // onBillingInitialized
        timber.log.Timber.d("onBillingInitialized -  ready to purchase");

        // refresh iaps once the refresh interval has passed
        boolean shouldCheckIaps = System.currentTimeMillis() - settings.getIapRefreshTimestamp() > Constants.ONE_DAY_MILLIS;
        if (shouldCheckIaps && billing.f()) {
            settings.setIapRefreshTimestamp(System.currentTimeMillis());
        }
    }

    @Override
    public void u_() { // onPurchaseHistoryRestored
        timber.log.Timber.d("onPurchaseHistoryRestored");
        // After a restore, hides the ad container if the product now reads as purchased; adsHidden
        // is not touched here.
        if (hasRemovedAds()) {
            mAdContainer.setVisibility(View.GONE);
        }
    }

}
