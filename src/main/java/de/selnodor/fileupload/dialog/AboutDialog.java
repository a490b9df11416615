/*
 * Builds an about dialog as a DialogFragment. onCreateDialog inflates the layout, renders the
 * license text from an HTML string and fills the version line from the package manager. It also
 * registers this fragment as the click listener for four link views and for the OK button. The
 * view click handler turns the tapped link into a browser intent or an email chooser, and shows a
 * toast when nothing can handle it.
 */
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
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ShareCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import timber.log.Timber;
import de.selnodor.fileupload.R;
import de.selnodor.fileupload.util.CrashReporter;
import de.selnodor.shared.util.DialogUtils;

/**
 * Serves as both listener types: the DialogInterface variant handles the OK button and the View
 * variant handles the link views.
 */
public class AboutDialog extends DialogFragment implements DialogInterface.OnClickListener, View.OnClickListener
{
    /**
     * Show the about dialog
     * @param aActivity
     *      the activity context
     */
    public static void show(FragmentActivity aActivity)
    {
        final AboutDialog fragment = new AboutDialog();
        // The fragment manager owns the fragment and can recreate it, which is why the dialog
        // content is built in onCreateDialog rather than here.
        fragment.show(aActivity.getSupportFragmentManager(), "about_dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        // A null root is passed because the AlertDialog supplies its own container for the view.
        final View contentView = inflater.inflate(R.layout.dialog_about, null);
        builder.setView(contentView);

        ((TextView)contentView.findViewById(R.id.about_apache_license)).setText(Html.fromHtml(getString(R.string.about_apache_license)));
        contentView.findViewById(R.id.about_apache_license_link).setOnClickListener(this);
        contentView.findViewById(R.id.about_website_link).setOnClickListener(this);
        contentView.findViewById(R.id.about_facebook_link).setOnClickListener(this);
        contentView.findViewById(R.id.about_email_link).setOnClickListener(this);
        TextView versionTextView = (TextView)contentView.findViewById(R.id.about_version);
        // Sets the label with an empty version first, so the line still shows if the package
        // lookup below throws.
        versionTextView.setText(getString(R.string.about_version, ""));
        try
        {
            final PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // For example, versionName "4.1" with versionCode 41 is shown as "4.1 (41)".
            versionTextView.setText(getString(R.string.about_version, packageInfo.versionName + " (" + packageInfo.versionCode + ")"));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            CrashReporter.logException(e);
            Timber.e(e, "How can THAT ever happen???");
        }

        builder.setPositiveButton(getString(R.string.alert_ok), this);
        builder.setInverseBackgroundForced(true);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Only the positive button is registered, so other which values are ignored.
        if (which == DialogInterface.BUTTON_POSITIVE)
            dialog.dismiss();
    }

    @Override
    public void onClick(View aView)
    {
        // Each branch below either assigns the intent or returns, so the intent is non-null by the
        // time startActivity runs.
        Intent intent = null;

        if (aView.getId() == R.id.about_apache_license_link)
        {
            try
            {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.about_apache_link)));
            }
            catch (Exception e)
            {
                DialogUtils.showToast(getActivity(), R.string.error_link_type_not_supported);
                return;
            }
        }
        else if (aView.getId() == R.id.about_website_link)
        {
            try
            {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.about_website_link)));
            }
            catch (Exception e)
            {
                DialogUtils.showToast(getActivity(), R.string.error_link_type_not_supported);
                return;
            }
        }
        else if (aView.getId() == R.id.about_facebook_link)
        {
            try
            {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.about_facebook_link)));
            }
            catch (Exception e)
            {
                DialogUtils.showToast(getActivity(), R.string.error_link_type_not_supported);
                return;
            }
        }
        else if (aView.getId() == R.id.about_email_link)
        {
            try
            {
                // MailTo.parse needs the mailto: prefix, and getTo yields the recipient taken from
                // the resource.
                final MailTo mailTo = MailTo.parse("mailto:" + getString(R.string.about_email_link));
                final ShareCompat.IntentBuilder shareBuilder = ShareCompat.IntentBuilder.from(getActivity());
                shareBuilder.setType("message/rfc822");
                shareBuilder.addEmailTo(mailTo.getTo());
                shareBuilder.setSubject(getString(R.string.about_email_subject, "4.0.0"));
                // The body is filled with the SDK level and a "manufacturer - product (model)"
                // string.
                shareBuilder.setText(getString(R.string.about_email_body, Build.VERSION.SDK_INT, Build.MANUFACTURER + " - " + Build.PRODUCT + " (" + Build.MODEL + ")"));
                shareBuilder.startChooser();
            }
            catch (Exception e)
            {
                DialogUtils.showToast(getActivity(), R.string.error_no_mail_app);
            }
            // Returns in both outcomes because the chooser was already started, so the shared
            // startActivity below serves only the three web links.
            return;
        }
        else
        {
            // Clicks on any other view do nothing.
            return;
        }

        try
        {
            // startActivity throws when no installed app handles the intent. That case is caught
            // and shown as a toast.
            startActivity(intent);
        }
        catch (Exception e)
        {
            DialogUtils.showToast(getActivity(), R.string.error_link_type_not_supported);
        }
    }
}
