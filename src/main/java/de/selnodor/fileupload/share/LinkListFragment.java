/*
 * Shows the links of a finished upload in three text formats built by ShareTextBuilder: plain
 * URLs, BBCode and HTML. Buttons copy or share each format or open the first link. The UploadList
 * is read in onCreate, from saved state or from the fragment arguments, before onCreateView fills
 * the views. Retained instance and onSaveInstanceState keep it across recreation. ButterKnife
 * wires the views and click handlers in onCreateView, and they are released in onDestroyView.
 */
package de.selnodor.fileupload.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import de.selnodor.fileupload.BaseFragment;
import de.selnodor.fileupload.MainActivity;
import de.selnodor.fileupload.R;
import de.selnodor.fileupload.model.UploadList;
import de.selnodor.fileupload.util.AnimationCallback;
import de.selnodor.fileupload.util.ViewAnimator;
import de.selnodor.shared.util.DialogUtils;

import java.util.ArrayList;

public class LinkListFragment extends BaseFragment
{
    /**
     * Non-null after onCreate: it comes from saved state, from the arguments or is an empty list.
     */
    private UploadList results;
    /**
     * Held from ButterKnife.bind in onCreateView until onDestroyView unbinds it.
     */
    private Unbinder unbinder;

    @BindView(R.id.result_main)
    TextView mResultMain;

    @BindView(R.id.result_bbcode)
    TextView mResultBBCode;

    @BindView(R.id.result_html)
    TextView mResultHtml;

    /**
     * Replaces the main container and adds the change to the back stack, so Back returns to this
     * list.
     */
    private void openLinkInWebView(String url)
    {
        WebViewFragment frag = WebViewFragment.companion.create(url, getString(R.string.title_view_link), true);
        getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.container, frag).addToBackStack("webview").commit();
    }

    /**
     * The dialog cannot be cancelled, so the user must choose; only Yes opens the link in the
     * in-app web view.
     */
    private void confirmOpenUrl(final String url)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false)
                .setMessage(getString(R.string.open_url_warning_msg))
                .setTitle(getString(R.string.open_url_warning_title))
                .setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        openLinkInWebView(url);
                    }
                })
                .setNegativeButton(getString(R.string.alert_no), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_link_list, container, false);
        unbinder = ButterKnife.bind(this, view);

        // Only do special handling if there are no results
        if (results != null && results.getRecords().isEmpty())
        {
            DialogUtils.showErrorDialog(getActivity(), R.string.error_unknown);
            view.setVisibility(View.GONE);
        }
        else
        {
            showResults();
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The retained instance keeps results through rotation; the saved Bundle covers recreation
        // of the process.
        setRetainInstance(true);

        // Need to restore state?
        if (savedInstanceState != null && savedInstanceState.containsKey("mResultImg"))
        {
            this.results = (UploadList) savedInstanceState.getSerializable("mResultImg");
        }

        // Initialize data
        else
        {
            // Get records from arguments
            if (getArguments() != null && getArguments().containsKey("EXTRA_KEY_SHOW_DETAILS"))
            {
                this.results = (UploadList) getArguments().getSerializable("EXTRA_KEY_SHOW_DETAILS");
            }
            else
            {
                // An empty list leads to the error branch in onCreateView.
                this.results = new UploadList(new ArrayList<>()); // error
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // Casts the host to MainActivity, so this fragment only works inside that activity; it
        // shows the item only when the activity says to show ads.
        menu.findItem(R.id.action_donate).setVisible(((MainActivity) getActivity()).shouldShowAds());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_link_list, menu);
    }

    protected void shareText(String text)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The text is wrapped in the send_to_prefix format string before sharing.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.send_to_prefix, text));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_to_subject));
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getResources().getText(R.string.send_to_title)));
    }

    protected void showResults()
    {
        // Plain URLs and HTML are separated by newlines and BBCode by spaces, e.g. two records
        // give "url1\nurl2" in the main view.
        mResultMain.setText(ShareTextBuilder.buildMainText(results.getRecords(), "\n"));
        mResultBBCode.setText(ShareTextBuilder.buildBBCodeText(results.getRecords(), " "));
        mResultHtml.setText(ShareTextBuilder.buildHtmlText(results.getRecords(), "\n"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mResultImg", results);
    }

    protected void copyToClipboard(String str)
    {
        // Uses the android.text clipboard API; the confirmation snackbar needs getView, so this
        // only works while the view exists.
        ClipboardManager clpMgr = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clpMgr.setText(str);
        Snackbar.make(getView(), R.string.toast_copy_to_clipboard, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        unbinder.unbind();
    }

    @OnClick(R.id.browse_button_main)
    void onBrowseToClicked(View v)
    {
        ViewAnimator.animate(v, R.anim.fab_bounce, 0);
        // Opens only the first record's main URL, even when several files were uploaded.
        confirmOpenUrl(results.getRecords().get(0).getMainUrl(true));
    }

    @OnClick(R.id.copy_button_bbcode)
    public void onCopyBBCodeClicked(View v)
    {
        ViewAnimator.animate(v, R.anim.fab_bounce, 0);
        copyToClipboard(mResultBBCode.getText().toString());
    }

    @OnClick(R.id.copy_button_html)
    public void onCopyHtmlClicked(View v)
    {
        // Unlike the other buttons, the HTML copy runs only after the bounce animation completes.
        ViewAnimator.animateWithCallback(v, R.anim.fab_bounce, 0, new AnimationCallback()
        {
            @Override
            public void onComplete()
            {
                copyToClipboard(mResultHtml.getText().toString());
            }
        }, false);
    }

    @OnClick(R.id.copy_button_main)
    public void onCopyMainClicked(View v)
    {
        ViewAnimator.animate(v, R.anim.fab_bounce, 0);
        copyToClipboard(mResultMain.getText().toString());
    }

    @OnClick(R.id.share_button_bbcode)
    public void onShareBBCodeClicked(View v)
    {
        ViewAnimator.animate(v, R.anim.fab_bounce, 0);
        shareText(mResultBBCode.getText().toString());
    }

    @OnClick(R.id.share_button_html)
    public void onShareHtmlClicked(View v)
    {
        ViewAnimator.animate(v, R.anim.fab_bounce, 0);
        shareText(mResultHtml.getText().toString());
    }

    @OnClick(R.id.share_button_main)
    public void onShareMainClicked(View v)
    {
        ViewAnimator.animate(v, R.anim.fab_bounce, 0);
        shareText(mResultMain.getText().toString());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, so the titles are restored when coming back from the web view
        // through the back stack.
        setTitleRes(R.string.title_general);
        setSubtitleRes(R.string.title_result);
        setHomeEnabled(true);
        // Invalidating the menu makes onPrepareOptionsMenu run again and re-check whether the
        // donate item is visible.
        getActivity().invalidateOptionsMenu();

        DialogUtils.hideKeyboard(getActivity());
    }
}
