/*
 * Binds the fragment's three result TextViews and seven buttons from the inflated layout. Each
 * button's click is routed through a DebouncingOnClickListener to the matching fragment handler.
 * The button references are kept only so unbind can remove their listeners. unbind clears all
 * references and may run once; a second call throws.
 */
package de.selnodor.fileupload.share;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.selnodor.fileupload.R;

public class LinkListFragment_ViewBinding implements Unbinder
{
    /**
     * Non-null from construction until unbind; null marks the binding as already cleared.
     */
    private LinkListFragment target;

    private View browseButtonMain;
    private View shareButtonMain;
    private View shareButtonBBCode;
    private View shareButtonHtml;
    private View copyButtonMain;
    private View copyButtonBBCode;
    private View copyButtonHtml;

    /**
     * The findRequired calls throw if an id is missing from the layout or has the wrong type; the
     * description string names the field or method in that error.
     */
    public LinkListFragment_ViewBinding(final LinkListFragment target, View source)
    {
        this.target = target;

        // Reused for each button before its reference is stored in the matching field.
        View view;
        target.mResultMain = Utils.findRequiredViewAsType(source, R.id.result_main, "field 'mResultMain'", TextView.class);
        target.mResultBBCode = Utils.findRequiredViewAsType(source, R.id.result_bbcode, "field 'mResultBBCode'", TextView.class);
        target.mResultHtml = Utils.findRequiredViewAsType(source, R.id.result_html, "field 'mResultHtml'", TextView.class);
        view = Utils.findRequiredView(source, R.id.browse_button_main, "method 'onBrowseToClicked'");
        browseButtonMain = view;
        // The debouncing listener drops a second click in the same frame, so a double tap does not
        // run the handler twice.
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View clicked)
            {
                target.onBrowseToClicked(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.share_button_main, "method 'onShareMainClicked'");
        shareButtonMain = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View clicked)
            {
                target.onShareMainClicked(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.share_button_bbcode, "method 'onShareBBCodeClicked'");
        shareButtonBBCode = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View clicked)
            {
                target.onShareBBCodeClicked(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.share_button_html, "method 'onShareHtmlClicked'");
        shareButtonHtml = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View clicked)
            {
                target.onShareHtmlClicked(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.copy_button_main, "method 'onCopyMainClicked'");
        copyButtonMain = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View clicked)
            {
                target.onCopyMainClicked(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.copy_button_bbcode, "method 'onCopyBBCodeClicked'");
        copyButtonBBCode = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View clicked)
            {
                target.onCopyBBCodeClicked(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.copy_button_html, "method 'onCopyHtmlClicked'");
        copyButtonHtml = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View clicked)
            {
                target.onCopyHtmlClicked(clicked);
            }
        });
    }

    @Override
    public void unbind()
    {
        LinkListFragment target = this.target;
        // Guards against a second unbind, which would otherwise call methods on views already set
        // to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // The fragment is retained across recreation and outlives its views, so clearing these
        // fields keeps it from holding the old view hierarchy.
        target.mResultMain = null;
        target.mResultBBCode = null;
        target.mResultHtml = null;

        // Removing each listener drops the view's reference to the listener, which holds the
        // fragment.
        browseButtonMain.setOnClickListener(null);
        browseButtonMain = null;
        shareButtonMain.setOnClickListener(null);
        shareButtonMain = null;
        shareButtonBBCode.setOnClickListener(null);
        shareButtonBBCode = null;
        shareButtonHtml.setOnClickListener(null);
        shareButtonHtml = null;
        copyButtonMain.setOnClickListener(null);
        copyButtonMain = null;
        copyButtonBBCode.setOnClickListener(null);
        copyButtonBBCode = null;
        copyButtonHtml.setOnClickListener(null);
        copyButtonHtml = null;
    }
}
