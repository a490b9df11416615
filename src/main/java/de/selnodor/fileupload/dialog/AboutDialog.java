package de.selnodor.fileupload.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.f;
import android.support.v4.app.h;
import android.support.v4.app.x;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import d.a.a_2;
import de.selnodor.fileupload.R;
import de.selnodor.fileupload.util.CrashReporter;
import de.selnodor.shared.util.DialogUtils;

public class AboutDialog extends f implements DialogInterface.OnClickListener, View.OnClickListener
{
    /**
     * Show the about dialog
     * @param aActivity
     *      the activity context
     */
    public static void show(h aActivity)
    {
        final AboutDialog fragment = new AboutDialog();
        // The fragment is registered under the tag "about_dialog". Code that looks the dialog up
        // by tag must use the same string.
        fragment.a(aActivity.f(), "about_dialog");
    }

    @Override
    public Dialog c(Bundle savedInstanceState)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(o());
        final LayoutInflater inflater = LayoutInflater.from(o());
        final View contentView = inflater.inflate(R.layout.dialog_about, null);
        builder.setView(contentView);

        ((TextView)contentView.findViewById(R.id.about_apache_license)).setText(Html.fromHtml(a(R.string.about_apache_license)));
        contentView.findViewById(R.id.about_apache_license_link).setOnClickListener(this);
        contentView.findViewById(R.id.about_website_link).setOnClickListener(this);
        contentView.findViewById(R.id.about_facebook_link).setOnClickListener(this);
        contentView.findViewById(R.id.about_email_link).setOnClickListener(this);
        TextView versionTextView = (TextView)contentView.findViewById(R.id.about_version);
        // The version text is filled in with an empty version first, so the label still reads
        // correctly if the package lookup below fails.
        versionTextView.setText(a(R.string.about_version, ""));
        try
        {
            final PackageInfo packageInfo = o().getPackageManager().getPackageInfo(o().getPackageName(), 0);
            versionTextView.setText(a(R.string.about_version, packageInfo.versionName + " (" + packageInfo.versionCode + ")"));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            CrashReporter.logException(e);
            // The lookup asks for this app's own package name, so failure is only logged and the
            // placeholder text stays.
            a_2.b(e, "How can THAT ever happen???");
        }

        builder.setPositiveButton(a(R.string.alert_ok), this);
        builder.setInverseBackgroundForced(true);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (which == DialogInterface.BUTTON_POSITIVE)
            dialog.dismiss();
    }

    @Override
    public void onClick(View aView)
    {
        // The intent stays null only for an unknown view, and that case returns before the intent
        // is used.
        Intent intent = null;

        if (aView.getId() == R.id.about_apache_license_link)
        {
            try
            {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + a(R.string.about_apache_link)));
            }
            catch (Exception e)
            {
                DialogUtils.showToast(o(), R.string.error_link_type_not_supported);
                return;
            }
        }
        else if (aView.getId() == R.id.about_website_link)
        {
            try
            {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + a(R.string.about_website_link)));
            }
            catch (Exception e)
            {
                DialogUtils.showToast(o(), R.string.error_link_type_not_supported);
                return;
            }
        }
        else if (aView.getId() == R.id.about_facebook_link)
        {
            try
            {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + a(R.string.about_facebook_link)));
            }
            catch (Exception e)
            {
                DialogUtils.showToast(o(), R.string.error_link_type_not_supported);
                return;
            }
        }
        else if (aView.getId() == R.id.about_email_link)
        {
            try
            {
                final MailTo mailTo = MailTo.parse("mailto:" + a(R.string.about_email_link));
                final x.a_2 shareBuilder = x.a_2.a(o());
                shareBuilder.a("message/rfc822");
                shareBuilder.b(mailTo.getTo());
                shareBuilder.c(a(R.string.about_email_subject, "4.0.0"));
                shareBuilder.a((CharSequence)a(R.string.about_email_body, Build.VERSION.SDK_INT, Build.MANUFACTURER + " - " + Build.PRODUCT + " (" + Build.MODEL + ")"));
                shareBuilder.c();
            }
            catch (Exception e)
            {
                DialogUtils.showToast(o(), R.string.error_no_mail_app);
            }
            // The email branch finishes its own work and returns here; only the three link
            // branches reach the shared start call below.
            return;
        }
        else
        {
            return;
        }

        try
        {
            // Starting the intent can throw when no app handles the URI; that case becomes a toast
            // instead of a crash.
            a(intent);
        }
        catch (Exception e)
        {
            DialogUtils.showToast(o(), R.string.error_link_type_not_supported);
        }
    }
}
