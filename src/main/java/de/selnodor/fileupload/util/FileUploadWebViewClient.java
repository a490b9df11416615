/*
 * Routes link navigation inside a WebView. http and https links to a host in TRUSTED_HOSTS load
 * directly, other web links wait for the user to confirm in a dialog, mailto links open an email
 * chooser, and any other scheme is handed to the system as a VIEW intent. Page start and finish
 * events are forwarded to the Listener given at construction. The Activity is used to build
 * dialogs, read strings and start intents.
 */
package de.selnodor.fileupload.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.support.v4.app.ShareCompat;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.selnodor.fileupload.R;
import de.selnodor.shared.util.DialogUtils;

public final class FileUploadWebViewClient extends WebViewClient {

    private static final String[] TRUSTED_HOSTS = new String[] {"file-upload.net"};

    private Activity activity;
    private Listener listener;

    public FileUploadWebViewClient(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    private void showDangerousUrlDialog(final WebView webView, final String url) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder
                .setCancelable(true)
                .setTitle(R.string.dangerous_url_title)
                .setMessage(activity.getString(R.string.dangerous_url_message, Uri.parse(url).getHost()))
                .setPositiveButton(activity.getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The URL is loaded only after the user picks yes; the negative
                                // button and cancelling just close the dialog.
                                webView.loadUrl(url);
                            }
                        })
                .setNegativeButton(activity.getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });


        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private boolean isTrustedUrl(String parentUrl, String url) {
        final Uri currentUri = Uri.parse(url);
        final String host = currentUri.getHost();
        for (final String trustedHost : TRUSTED_HOSTS) {
            // A null host is never trusted. The leading dot in the suffix test keeps lookalikes
            // such as xfile-upload.net from matching, while files.file-upload.net matches.
            if (host != null && (host.equals(trustedHost) || host.endsWith("." + trustedHost))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        listener.onFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        listener.onStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null) {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                if (isTrustedUrl(view.getUrl(), url)) {
                    view.loadUrl(url);
                } else {
                    showDangerousUrlDialog(view, url);
                }
            } else { // open in native mail app or other
                if (url.startsWith("mailto:")) {
                    try {
                        final MailTo mt = MailTo.parse(url);
                        final ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this.activity);
                        builder.setType("message/rfc822");
                        // Only the To address from the link is kept, and the subject is always the
                        // app name, so any subject or body in the mailto link is not used.
                        builder.addEmailTo(mt.getTo());
                        builder.setSubject(this.activity.getString(R.string.app_name));
                        builder.startChooser();
                    } catch (Exception e) {
                        // Any failure, from parsing the link to starting the chooser, ends in a
                        // toast instead of a crash.
                        DialogUtils.showToast(this.activity, R.string.error_no_mail_app);
                    }
                } else {
                    try {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // startActivity throws ActivityNotFoundException when no app handles the
                        // scheme, and the catch turns that into a toast.
                        this.activity.startActivity(intent);
                    } catch (Exception e) {
                        DialogUtils.showToast(this.activity, R.string.error_link_type_not_supported);
                    }
                }
            }
        }
        // Returning true tells the WebView this client handled every navigation, so trusted links
        // load only through the explicit loadUrl above and a null url is dropped.
        return true;
    }

    public interface Listener {
        void onStarted(WebView view, String url, Bitmap favicon);
        void onFinished(WebView view, String url);
    }
}
