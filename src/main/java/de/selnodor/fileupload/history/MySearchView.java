/*
 * Extends the support SearchView so that the keyboard's editor action in its text field reports
 * the current text to the query listener as a submit. Each constructor runs hookTextView, which
 * finds the inner text field, registers this view as its editor-action listener and sets the query
 * hint. setOnQueryTextListener keeps its own reference to the listener because onEditorAction
 * calls it directly.
 */
package de.selnodor.fileupload.history;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

import de.selnodor.fileupload.R;

public class MySearchView extends SearchView implements
		TextView.OnEditorActionListener {

	private SearchAutoComplete mSearchTextView;
	private OnQueryTextListener mQueryTextListener;
	
	public MySearchView(Context context) {
		super(context);
		
		hookTextView();
	}
	
	public MySearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		hookTextView();
	}
	
	public MySearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		hookTextView();
	}
	
	/**
	 * Look up the search text view and register this class as a listener
	 */
	private void hookTextView() {
		mSearchTextView = (SearchAutoComplete)findViewById(R.id.search_src_text);
		if(mSearchTextView != null)
			mSearchTextView.setOnEditorActionListener(this);
		
		setQueryHint(getContext().getString(R.string.history_query_hint));
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		final String query = mSearchTextView.getText().toString();
		
		if(mQueryTextListener != null)
			mQueryTextListener.onQueryTextSubmit(query);
		        
        // Returning true consumes the editor action, so the default handling for it does not run.
        return true;
	}
	
	@Override
	public void setIconified(boolean iconify) {
		
		if(iconify)
			super.setIconified(iconify);
		
		super.setIconified(iconify);
	}
	
	/**
	 * Overridden to catch the query listener changes
	 */
	@Override
	public void setOnQueryTextListener(OnQueryTextListener listener) {
		mQueryTextListener = listener;
		
		super.setOnQueryTextListener(listener);
	}
}
