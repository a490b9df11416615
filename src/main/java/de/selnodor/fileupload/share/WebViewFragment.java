/*
 * Shows one URL in a WebView inside a fragment that is built through the static factory, which
 * stores the URL, action bar title and share flag in the argument bundle. The constructor wraps
 * each argument in a lazy value, so the bundle is read on first use: the share flag in onCreate,
 * the URL in onViewCreated and the title in onResume. Views are found through a per-id cache that
 * onDestroyView empties, which matters because the instance is retained across recreation. The
 * fragment also listens to the web view client to toggle progress, and handles back presses by
 * walking web history first.
 */
package de.selnodor.fileupload.share;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import kotlin.jvm.internal.Intrinsics;

import de.selnodor.fileupload.BaseFragment;
import de.selnodor.fileupload.R;
import de.selnodor.fileupload.Resources2;
import de.selnodor.fileupload.util.BackPressHandler;
import de.selnodor.fileupload.util.FileUploadWebViewClient;
import de.selnodor.shared.util.DialogUtils;

import java.util.HashMap;

public final class WebViewFragment extends BaseFragment implements BackPressHandler, FileUploadWebViewClient.Listener {
    /**
     * Holds the URL string; reading it throws IllegalArgumentException when there are no arguments
     * or they lack the URL entry.
     */
    private final kotlin.Lazy urlToLoad;
    /**
     * Holds the action bar title; a missing arguments bundle or title entry throws
     * IllegalArgumentException on first read.
     */
    private final kotlin.Lazy title;
    /**
     * Holds the share flag; it is false when arguments are missing or lack the entry, because
     * Bundle.getBoolean defaults to false.
     */
    private final kotlin.Lazy shareEnabled;
    /**
     * Created on the first findCachedView call; maps a view id to the view found in the current
     * layout.
     */
    private HashMap<Integer, View> viewCache;

    /**
     * Shared factory instance; callers use companion.create(...) to get a fragment that already
     * has its arguments set.
     */
    public static final WebViewFragmentFactory companion = new WebViewFragmentFactory(null);
    private static String urlArgKey = "ARGS_URL_TO_LOAD";
    private static String titleArgKey = "ARGS_ACTION_BAR_TITLE";
    private static String shareArgKey = "ARGS_ENABLE_SHARE";

    public WebViewFragment() {
        // The fragment arguments are read lazily on first access
        final class UrlToLoadInitializer extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
            UrlToLoadInitializer() {
                super(0);
            }

            @Override
            public Object invoke() {
                return compute();
            }

            public final String compute() {
                Bundle arguments = WebViewFragment.this.getArguments();
                String string = arguments != null ? arguments.getString(WebViewFragment.getUrlArgKey()) : null;
                if (string != null) {
                    return string;
                }
                throw new IllegalArgumentException(WebViewFragment.getUrlArgKey() + " must not be null");
            }
        }
        // Kotlin's lazy() runs the initializer on the first getValue() and keeps the result for
        // later reads.
        urlToLoad = kotlin.LazyKt.lazy(new UrlToLoadInitializer());

        final class TitleInitializer extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
            TitleInitializer() {
                super(0);
            }

            @Override
            public Object invoke() {
                return compute();
            }

            public final String compute() {
                Bundle arguments = WebViewFragment.this.getArguments();
                String string = arguments != null ? arguments.getString(WebViewFragment.getTitleArgKey()) : null;
                if (string != null) {
                    return string;
                }
                throw new IllegalArgumentException(WebViewFragment.getTitleArgKey() + " must not be null");
            }
        }
        title = kotlin.LazyKt.lazy(new TitleInitializer());

        final class ShareEnabledInitializer extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
            ShareEnabledInitializer() {
                super(0);
            }

            @Override
            public Object invoke() {
                return compute();
            }

            public final boolean compute() {
                Bundle arguments = WebViewFragment.this.getArguments();
                return arguments != null ? arguments.getBoolean(WebViewFragment.getShareArgKey()) : false;
            }
        }
        shareEnabled = kotlin.LazyKt.lazy(new ShareEnabledInitializer());
    }

    public static final String getUrlArgKey() {
        return urlArgKey;
    }

    public static final String getTitleArgKey() {
        return titleArgKey;
    }

    public static final String getShareArgKey() {
        return shareArgKey;
    }

    /**
     * Lookups are cached per view id. While getView() returns null, nothing is cached and null is
     * returned. A null result from findViewById is stored, but the read treats it as a miss, so it
     * is looked up again next time.
     */
    @Override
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

    private final String getUrlToLoad() {
        // The lazy holder is untyped, so the value is cast back; the first call runs
        // UrlToLoadInitializer.compute().
        return (String) urlToLoad.getValue();
    }

    private final String getTitle() {
        return (String) title.getValue();
    }

    private final boolean getShareEnabled() {
        // Unboxes the stored Boolean; the first call runs ShareEnabledInitializer.compute().
        return (Boolean) shareEnabled.getValue();
    }

    /**
     * True only when getActivity() is non-null and not finishing. Web view callbacks check this so progress
     * is not changed for a host that is gone or closing.
     */
    private final boolean isActivityAttached() {
        return getActivity() != null && !getActivity().isFinishing();
    }

    // Inflates the web view layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so the lazy values and viewCache
        // outlive the view; this is why onDestroyView must clear the cache.
        setRetainInstance(true);
        // The share flag is first read here, and it decides the value passed to setHasOptionsMenu().
        setHasOptionsMenu(getShareEnabled());
    }

    // Sets up the web view and loads the requested url
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // First lookup after inflation, which fills the cache entry that onBackPressed later
        // reuses.
        WebView webView = (WebView) findCachedView(Resources2.Id.web_view);
        webView.setWebViewClient(new FileUploadWebViewClient(getActivity(), this));
        WebSettings settings = webView.getSettings();
        // Script and DOM storage are turned on before loadUrl, so the first page load already has
        // them.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // First read of the URL; a fragment created without the URL argument fails here with
        // IllegalArgumentException.
        webView.loadUrl(getUrlToLoad());
    }

    @Override
    public void onFinished(WebView view, String url) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        // Same guard as onStarted: progress is left alone when the host activity is gone or
        // finishing.
        if (isActivityAttached()) {
            showProgress(false);
        }
    }

    @Override
    public void onStarted(WebView view, String url, Bitmap favicon) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        if (isActivityAttached()) {
            showProgress(true);
        }
    }

    /**
     * Entries belong to one inflated layout. The cache must be cleared whenever that layout goes
     * away, or later lookups return the old views. onDestroyView() does this after its super call.
     */
    @Override
    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    @Override
    public boolean onBackPressed() {
        // History comes first: with a previous page it goes back and returns true, consuming the
        // press; otherwise it stops any load in progress and returns false so the caller handles
        // back itself.
        if (((WebView) findCachedView(Resources2.Id.web_view)).canGoBack()) {
            ((WebView) findCachedView(Resources2.Id.web_view)).goBack();
            return true;
        }
        ((WebView) findCachedView(Resources2.Id.web_view)).stopLoading();
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after super so that the next onCreateView on this retained instance starts with an
        // empty cache.
        clearViewCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        // First read of the title; a missing title argument throws here.
        setTitle(getTitle());
        setSubtitle(null);
        setHomeEnabled(true);
        DialogUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onPause() {
        if (isActivityAttached()) {
            // Hides progress before pausing, so a spinner turned on by onStarted is not left
            // showing while paused.
            showProgress(false);
        }
        super.onPause();
    }

    public static final class WebViewFragmentFactory {
        private WebViewFragmentFactory() {
        }

        /**
         * Public constructor with an unused marker; it only delegates to the private one and is
         * what companion is built with, passing null.
         */
        public WebViewFragmentFactory(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        /**
         * A null url or title fails the not-null checks before any fragment is built. Example:
         * create(url, "Help", false) yields arguments holding both strings and share false, so
         * onCreate passes false to setHasOptionsMenu.
         */
        public final WebViewFragment create(String urlToLoad, String title, boolean shareEnabled) {
            Intrinsics.checkParameterIsNotNull(urlToLoad, "urlToLoad");
            Intrinsics.checkParameterIsNotNull(title, "title");
            WebViewFragment fragment = new WebViewFragment();
            Bundle args = new Bundle();
            args.putString(WebViewFragment.getUrlArgKey(), urlToLoad);
            args.putString(WebViewFragment.getTitleArgKey(), title);
            args.putBoolean(WebViewFragment.getShareArgKey(), shareEnabled);
            fragment.setArguments(args);
            return fragment;
        }
    }
}
