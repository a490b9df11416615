/*
 * Shows a non-cancelable dialog once, until the user taps its OK button, which stores a dismissed
 * flag in the app settings. The show method reads that flag and adds the fragment only when it is
 * unset. The cookie-policy link opens its address in another app.
 */
package de.selnodor.fileupload.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.selnodor.fileupload.App;
import de.selnodor.fileupload.R;
import de.selnodor.shared.util.DialogUtils;

public class FirstStartDialog extends android.support.v7.app.AppCompatDialogFragment implements View.OnClickListener
{
    /**
     * Show the first start dialog
     * @param aActivity
     *      the activity context
     */
    public static void show(android.support.v4.app.FragmentActivity aActivity)
    {
        // Once the flag is stored at the OK button, later calls skip creating the fragment.
        if (!App.fromContext(aActivity).getSettings().isFirstStartDismissed())
        {
            final FirstStartDialog fragment = new FirstStartDialog();
            fragment.show(aActivity.getSupportFragmentManager(), "first_start_dialog");
        }
    }

    @Override
    public int getTheme()
    {
        return R.style.Theme_AppCompat_Light_Dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getDialog().setTitle(getString(R.string.first_start_title));
        // Back presses and outside taps cannot close the dialog, so the OK button is the only way
        // to set the flag.
        setCancelable(false);

        final View contentView = inflater.inflate(R.layout.dialog_first_start, container, false);
        contentView.findViewById(R.id.cookie_policy_more_link).setOnClickListener(this);
        contentView.findViewById(R.id.first_start_ok_button).setOnClickListener(this);

        return contentView;
    }

    @Override
    public void onClick(View aView)
    {
        switch (aView.getId())
        {
            case R.id.cookie_policy_more_link:
                try
                {
                    // No scheme is added here, so the resource must hold a full URI.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.cookie_policy_link))));
                }
                catch (Exception e)
                {
                    DialogUtils.showToast(getActivity(), R.string.error_link_type_not_supported);
                }
                break;

            case R.id.first_start_ok_button:
                // The flag is saved before dismissing, so a later show call no longer displays the
                // dialog.
                App.fromContext(getContext()).getSettings().setFirstStartDismissed(true);
                dismiss();
                break;
        }
    }
}
