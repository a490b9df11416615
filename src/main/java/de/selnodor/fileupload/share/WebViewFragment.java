package de.selnodor.fileupload.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.h;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import b.b.b.f;
import b.b.b.j;
import b.b.b.k;

import de.selnodor.fileupload.BaseFragment;
import de.selnodor.fileupload.R;
import de.selnodor.fileupload.ResourceIds;
import de.selnodor.fileupload.util.Condition;
import de.selnodor.fileupload.util.FileUploadWebViewClient;
import de.selnodor.shared.util.DialogUtils;

import java.util.HashMap;

/**
 * Shows one URL in a WebView. The URL, title and share flag travel as fragment arguments, so they
 * are kept when the fragment is recreated. Build instances through companion.create.
 */
public final class WebViewFragment extends BaseFragment implements Condition, FileUploadWebViewClient.Listener {
    private final b.b_2 urlToLoad;
    private final b.b_2 title;
    private final b.b_2 shareEnabled;
    private HashMap viewCache;

    public static final WebViewFragmentFactory companion = new WebViewFragmentFactory(null);
    private static String urlArgKey = "ARGS_URL_TO_LOAD";
    private static String titleArgKey = "ARGS_ACTION_BAR_TITLE";
    private static String shareArgKey = "ARGS_ENABLE_SHARE";

    // Property references of the lazily initialized properties
    static final b.c.d_2[] delegatedProperties = new b.c.d_2[]{
            k.a(new j(k.a(WebViewFragment.class), "urlToLoad", "getUrlToLoad()Ljava/lang/String;")),
            k.a(new j(k.a(WebViewFragment.class), "title", "getTitle()Ljava/lang/String;")),
            k.a(new j(k.a(WebViewFragment.class), "shareEnabled", "getShareEnabled()Z"))};

    /**
     * Keep this constructor public and without parameters so the system can recreate the fragment.
     * All per-instance data must come from the arguments.
     */
    public WebViewFragment() {
        // The fragment arguments are read lazily on first access
        final class UrlToLoadInitializer extends b.b.b.g implements b.b.a.a_2 {
            UrlToLoadInitializer() {
                super(0);
            }

            @Override
            public Object a() {
                return compute();
            }

            /**
             * Runs on the first read only. If there are no arguments or no URL under the key, this
             * throws IllegalArgumentException naming the key.
             */
            public final String compute() {
                Bundle arguments = WebViewFragment.this.k();
                String string = arguments != null ? arguments.getString(WebViewFragment.getUrlArgKey()) : null;
                if (string != null) {
                    return string;
                }
                throw new IllegalArgumentException(WebViewFragment.getUrlArgKey() + " must not be null");
            }
        }
        urlToLoad = b.c_2.a(new UrlToLoadInitializer());

        final class TitleInitializer extends b.b.b.g implements b.b.a.a_2 {
            TitleInitializer() {
                super(0);
            }

            @Override
            public Object a() {
                return compute();
            }

            public final String compute() {
                Bundle arguments = WebViewFragment.this.k();
                String string = arguments != null ? arguments.getString(WebViewFragment.getTitleArgKey()) : null;
                if (string != null) {
                    return string;
                }
                throw new IllegalArgumentException(WebViewFragment.getTitleArgKey() + " must not be null");
            }
        }
        title = b.c_2.a(new TitleInitializer());

        final class ShareEnabledInitializer extends b.b.b.g implements b.b.a.a_2 {
            ShareEnabledInitializer() {
                super(0);
            }

            @Override
            public Object a() {
                return compute();
            }

            /**
             * Unlike the URL and the title, the share flag never throws. Missing arguments and a
             * missing key both give false.
             */
            public final boolean compute() {
                Bundle arguments = WebViewFragment.this.k();
                return arguments != null ? arguments.getBoolean(WebViewFragment.getShareArgKey()) : false;
            }
        }
        shareEnabled = b.c_2.a(new ShareEnabledInitializer());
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
     * Lookups are cached per view id. While x() returns null, nothing is cached and null is
     * returned. A null result from findViewById is stored, but the read treats it as a miss, so it
     * is looked up again next time.
     */
    @Override
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            View view2 = x();
            if (view2 == null) {
                return null;
            }
            view = view2.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    private final String getUrlToLoad() {
        b.b_2 lazy = this.urlToLoad;
        b.c.d_2 property = delegatedProperties[0];
        return (String) lazy.a();
    }

    private final String getTitle() {
        b.b_2 lazy = this.title;
        b.c.d_2 property = delegatedProperties[1];
        return (String) lazy.a();
    }

    private final boolean getShareEnabled() {
        b.b_2 lazy = this.shareEnabled;
        b.c.d_2 property = delegatedProperties[2];
        return ((Boolean) lazy.a()).booleanValue();
    }

    /**
     * True only when o() is non-null and not finishing. Web view callbacks check this so progress
     * is not changed for a host that is gone or closing.
     */
    private final boolean isActivityAttached() {
        if (o() != null) {
            h activity = o();
            if (activity == null) {
                f.a();
            }
            f.a((Object) activity, "activity!!");
            if (!activity.isFinishing()) {
                return true;
            }
        }
        return false;
    }

    // Inflates the web view layout
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        f.b(inflater, "inflater");
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        d(true);
        // The share flag is first read here, and it decides the value passed to e().
        e(getShareEnabled());
    }

    // Sets up the web view and loads the requested url
    @Override
    public void a(View view, Bundle savedInstanceState) {
        f.b(view, "view");
        super.a(view, savedInstanceState);
        WebView webView = (WebView) findCachedView(ResourceIds.Id.web_view);
        // Order matters here. The client is installed before loadUrl so onStarted and onFinished
        // fire for the first page. JavaScript and DOM storage must also be on before that page
        // loads.
        webView.setWebViewClient(new FileUploadWebViewClient((Activity) o(), this));
        WebSettings settings = webView.getSettings();
        f.a((Object) settings, "settings");
        settings.setJavaScriptEnabled(true);
        WebSettings settings2 = webView.getSettings();
        f.a((Object) settings2, "settings");
        settings2.setDomStorageEnabled(true);
        webView.loadUrl(getUrlToLoad());
    }

    @Override
    public void onFinished(WebView view, String url) {
        f.b(view, "view");
        if (isActivityAttached()) {
            showProgress(false);
        }
    }

    @Override
    public void onStarted(WebView view, String url, Bitmap favicon) {
        f.b(view, "view");
        if (isActivityAttached()) {
            showProgress(true);
        }
    }

    /**
     * Entries belong to one inflated layout. The cache must be cleared whenever that layout goes
     * away, or later lookups return the old views. i() does this after its super call.
     */
    @Override
    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    /**
     * Back first steps through the web view history and returns true. With no history left, the
     * current load is stopped and false is returned, so this fragment does not consume the back
     * press.
     */
    @Override
    public boolean handleBackPress() {
        if (((WebView) findCachedView(ResourceIds.Id.web_view)).canGoBack()) {
            ((WebView) findCachedView(ResourceIds.Id.web_view)).goBack();
            return true;
        }
        ((WebView) findCachedView(ResourceIds.Id.web_view)).stopLoading();
        return false;
    }

    @Override
    public void i() {
        super.i();
        clearViewCache();
    }

    @Override
    public void y() {
        super.y();
        // The title is read from the arguments on every call, so a fragment created without a
        // title throws here at the latest.
        setTitle2(getTitle());
        setSubtitle((String) null);
        setHomeEnabled(true);
        DialogUtils.hideKeyboard((Activity) o());
    }

    @Override
    public void z() {
        // The progress indicator is turned off here in case a load started but its onFinished
        // never arrived.
        if (isActivityAttached()) {
            showProgress(false);
        }
        super.z();
    }

    public static final class WebViewFragmentFactory {
        private WebViewFragmentFactory() {
        }

        public WebViewFragmentFactory(b.b.b.d_2 marker) {
            this();
        }

        /**
         * Writer and lazy readers use the same key getters, so the keys stay in sync. The URL and
         * title must be present, or their first read throws.
         */
        public final WebViewFragment create(String urlToLoad, String title, boolean shareEnabled) {
            f.b(urlToLoad, "urlToLoad");
            f.b(title, "title");
            WebViewFragment fragment = new WebViewFragment();
            Bundle args = new Bundle();
            String urlKey = WebViewFragment.getUrlArgKey();
            args.putString(urlKey, urlToLoad);
            String titleKey = WebViewFragment.getTitleArgKey();
            args.putString(titleKey, title);
            String shareArgKey = WebViewFragment.getShareArgKey();
            args.putBoolean(shareArgKey, shareEnabled);
            fragment.g(args);
            return fragment;
        }
    }
}
