package de.selnodor.fileupload.history;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import de.selnodor.fileupload.BaseFragment;
import de.selnodor.fileupload.MainActivity;
import de.selnodor.fileupload.R;
import de.selnodor.fileupload.model.HistoryDatabase;
import de.selnodor.fileupload.model.UploadList;
import de.selnodor.fileupload.model.UploadRecord;
import de.selnodor.fileupload.network.FileUploadClient;
import de.selnodor.fileupload.share.LinkListFragment;
import de.selnodor.fileupload.util.AnalyticsEvents;
import de.selnodor.fileupload.util.BackPressHandler;
import de.selnodor.shared.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment displaying the past uploads.
 * Information is retrieved from the history database.
 */
public class HistoryFragment extends BaseFragment implements SearchView.OnQueryTextListener, UploadHistoryAdapter.OnItemActionListener, BackPressHandler {

	/**
	 * Non-null only while multiselect is active: set in onCreateActionMode and cleared in
	 * onDestroyActionMode. Taps, long taps and back handling all branch on it.
	 */
	private ActionMode actionMode = null;
	private Unbinder unbinder;
	private MenuItem searchMenuItem;
	private HistoryDatabase database;
	private UploadHistoryAdapter adapter;
	/**
	 * This is an instance field, so the item-count toast appears once per fragment instance, not
	 * on every view re-creation.
	 */
	private boolean countToastShown = false;
	/**
	 * This is the current filter text. It is passed unchanged to database.search and saved under
	 * "mLastQuery" across state saves.
	 */
	private String lastQuery;
	private SearchView searchView;


    @BindView(R.id.history_recycler)
	RecyclerView mRecyclerView;
    @BindView(R.id.history_empty_msg)
	View mEmptyHistoryMsg;

	/**
	 * This is shared by all instances. The search debounce and the search-bar restore are both
	 * posted here.
	 */
	private static final Handler handler = new Handler();

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_history, container, false);
		unbinder = ButterKnife.bind(this, rootView);

		mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        adapter = new UploadHistoryAdapter(getContext(), this);
        mRecyclerView.setAdapter(adapter);


		// Restored before refreshList so that the first load is already filtered by the saved
		// query.
		if(savedInstanceState != null) {
			if(savedInstanceState.getString("mLastQuery")!=null) {
				lastQuery = savedInstanceState.getString("mLastQuery");
			}
		}

		// This must run before the toast, so the toast shows the count of the loaded items.
		refreshList();

       if(!countToastShown) {
			// show toast with number of saved items loaded
	        DialogUtils.showToast(getActivity(), R.string.toast_image_count, adapter.getItemCount());
			countToastShown = true;
		}

        return rootView;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    	setRetainInstance(true);
		setHasOptionsMenu(true);
    	database = HistoryDatabase.getInstance(getActivity());
    }


	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem adsOff = menu.findItem(R.id.action_donate);

		// determine from activity if ads are shown
		adsOff.setVisible(((MainActivity)(getActivity())).shouldShowAds());
	}

    /**
     * Creates the action bar menu
     */
	 @Override
	 public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater)
	 {
		 inflater.inflate(R.menu.fragment_history, menu);
		 searchMenuItem = menu.findItem(R.id.action_search);
		 searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		 searchView.setIconifiedByDefault(true);
		 searchView.setOnQueryTextListener(this);
		 // Reopening the search bar puts the previous query back in the box, so the active filter
		 // stays visible.
		 searchView.setOnSearchClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View view) {
				 if(!TextUtils.isEmpty(lastQuery)) {
					  searchView.setQuery(lastQuery, false);
				 }
			 }
		 });
		 super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Show info about an upload when the user taps it
	 * or add or remove it to the multiselection if we are in multiselect mode.
	 */
	@Override
	public void onItemClick(UploadRecord data, int position) {
		// In multiselect mode a tap only toggles the item and updates the selected count in the
		// title. It does not open the details.
		if(actionMode != null) {
			adapter.toggleSelection(position);
        	actionMode.setTitle(getString(R.string.history_multiselect_title, adapter.getSelectedCount()));
		} else {
			// A single record is wrapped in an UploadList, the same type the multi-share path
			// passes to LinkListFragment.
			List<UploadRecord> listData = new ArrayList<>();
			listData.add(data);
			final UploadList uploads = new UploadList(listData);
			Bundle bundle = new Bundle();

			// create new LinkListFragment and add values to the bundle
			bundle.putSerializable("EXTRA_KEY_SHOW_DETAILS", uploads);
			Fragment linkListFragment = ((MainActivity)getActivity()).getFragment(LinkListFragment.class);
			linkListFragment.setArguments(bundle);

			getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
			.replace(R.id.container, linkListFragment)
			.addToBackStack("LinkList").commit();
		}
	}

	/**
	 * start action mode on long click, if it's not started yet.
	 */
	@Override
	public void onItemLongClick(final UploadRecord data, final int position) {
		// A long tap during multiselect behaves exactly like a tap.
		if(actionMode != null) {
			onItemClick(data, position);
		} else {
			// The toggle happens before the action mode starts, so the title built in
			// onCreateActionMode already counts this item (1).
			adapter.toggleSelection(position);
			setActionModeCallback(new ActionMode.Callback() {

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					adapter.clearSelection();
					// Clearing this returns taps and the back button to their normal behavior.
					actionMode = null;
				}

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					actionMode = mode;
					actionMode.setTitle(HistoryFragment.this.getString(R.string.history_multiselect_title, adapter.getSelectedCount()));
		            // Inflate menu resource.
		            mode.getMenuInflater().inflate(R.menu.messages_context, menu);
					return true;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					switch (item.getItemId()) {
						case R.id.action_trash:
							confirmDelete(adapter.getSelectedItems());
							return true;
						case R.id.action_share:
							final UploadList uploads = new UploadList(adapter.getSelectedItems());
							Bundle bundle = new Bundle();

							// create new LinkListFragment and add values to the bundle
							bundle.putSerializable("EXTRA_KEY_SHOW_DETAILS", uploads);
							Fragment linkListFragment = ((MainActivity)HistoryFragment.this.getActivity()).getFragment(LinkListFragment.class);
							linkListFragment.setArguments(bundle);

							HistoryFragment.this.getActivity().getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
							.replace(R.id.container,linkListFragment)
							.addToBackStack("LinkList").commit();
							return true;
						case R.id.action_comment:
							List<UploadRecord> selected = adapter.getSelectedItems();
							// showCommentDialog takes an array, so the selection is converted in
							// list order.
							showCommentDialog(selected.toArray(new UploadRecord[selected.size()]));
							return true;
						default:
							return false;
					}
				}
				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}
			});
		}
	}

	/**
	 * Show confirmation dialog for deleting the uploads. If the user decides to delete
	 * the DeleteImagesTask is executed and the list is updated.
	 */
	private void confirmDelete(final List<UploadRecord> entries) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The dialog is not cancelable, so only Yes or No closes it.
		builder.setCancelable(false)
			 .setMessage(getString(R.string.delete_warning_msg))
			 .setTitle(getString(R.string.delete_warning_title))
			 .setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener() {

			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 // The delete runs asynchronously. Multiselect ends and the analytics count is
				 // logged right away, whatever the task's outcome.
				 new DeleteImagesTask(HistoryFragment.this,FileUploadClient.getInstance(),database,entries).execute();
				 if(actionMode != null) actionMode.finish();
				 AnalyticsEvents.logDelete(entries.size());
			 }
		 })
		 .setNegativeButton(getString(R.string.alert_no), new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int id) {
				 dialog.dismiss();
			 }
		 });

		 final AlertDialog alert = builder.create();
		 alert.show();
	}

	/**
	 * Show a dialog where the user can see, add or edit a comment for an upload.
	 * The comment is saved to the database when the user hits ok.
	 */
	private void showCommentDialog(final UploadRecord[] entries) {
		// set up the input field
		final EditText input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		input.setGravity(Gravity.TOP |Gravity.LEFT);
		input.setLines(3);
		input.setSingleLine(false);
		input.setHorizontallyScrolling(false);
		// The box is prefilled only for a single entry. With several entries it starts empty, and
		// OK gives every entry the same text, even an empty one.
		if(entries.length == 1 && entries[0].getComment() != null)
			input.setText(entries[0].getComment());

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false)
			.setView(input)
			.setTitle(getString(R.string.title_history_comment))
			.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				for(UploadRecord e : entries) {
					e.setComment(input.getText().toString());
					database.saveRecord(e, true);
				}

				// The list is reloaded so the edited comments appear.
				refreshList();
				if(actionMode != null)
					actionMode.finish();
			}
		})
		.setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		final AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Equal text is skipped. The setQuery calls that restore lastQuery report the same text,
		// so they do not trigger another refresh.
		if(!newText.equals(lastQuery))
			scheduleSearch(newText);
		return true;
	}

	/**
	 * Debounce: each change cancels the pending refresh and reposts it. The list reloads only
	 * after 350 ms without typing.
	 */
	private void scheduleSearch(String query) {
		lastQuery = query;
		handler.removeCallbacks(refreshRunnable);
		handler.postDelayed(refreshRunnable, 350);
	}

	/**
	 * A single instance is required, so removeCallbacks can find the pending post.
	 */
	private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The view may be gone by then (left within 350 ms, or the search box reporting its
            // clearing as it goes); onCreateView refreshes again.
            if (getView() != null)
                refreshList();
        }
    };

	/**
	 * Update list adapter with current database
	 * and if lastQuery is not empty
	 * restore the search bar with this value.
	 */
	public void refreshList() {
			// restore the search bar state after a short delay
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
		            // change search bar state if we have a query and the menu is already created
		            if(!TextUtils.isEmpty(lastQuery) && searchMenuItem != null) {
		            	// The bar is expanded only if it is collapsed, so repeated refreshes do
		            	// not reset the text being edited.
		            	if(!searchMenuItem.isActionViewExpanded()) {
							searchMenuItem.expandActionView();
							searchView.setIconified(false);
							searchView.setQuery(lastQuery, false);
						}
		            }
				}
			}, 50);
            // The list loads synchronously. Only the search-bar restore waits 50 ms.
            List<UploadRecord> items = database.search(lastQuery);
			adapter.setItems(items);

		// This runs after setItems, so the visibility matches the new item count.
		updateEmptyView();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState)
    {
		super.onSaveInstanceState(outState);
       // The key must match the one read in onCreateView.
       outState.putString("mLastQuery", lastQuery);
    }

	private void updateEmptyView() {
		// An empty result hides the list and shows the empty-history message instead.
		if(adapter.getItemCount() == 0) {
			mRecyclerView.setVisibility(View.GONE);
			mEmptyHistoryMsg.setVisibility(View.VISIBLE);
		} else {
			mRecyclerView.setVisibility(View.VISIBLE);
			mEmptyHistoryMsg.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles the device back button: finishes the action mode if one is active,
	 * otherwise collapses the search bar if it is expanded.
	 * Returns true only if the search bar was collapsed.
	 */
	@Override
	public boolean onBackPressed() {
		// Ending multiselect still returns false.
		if(actionMode != null) {
			actionMode.finish();
		} else if(searchMenuItem != null && searchView != null && 
				(MenuItemCompat.isActionViewExpanded(searchMenuItem) || 
				!searchView.isIconified())) {
			MenuItemCompat.collapseActionView(searchMenuItem);
			searchView.setIconified(true);
            // The query is logged only when the search bar is closed with back and the query is
            // not empty.
            if(!TextUtils.isEmpty(lastQuery))
               	AnalyticsEvents.logCustomEvent(lastQuery);
			return true;
		}

		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		updateEmptyView();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// After this call the bound view fields are null. A second unbind throws.
		unbinder.unbind();
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitleRes(R.string.title_general);
		setSubtitleRes(R.string.title_history);
		setHomeEnabled(false);
		DialogUtils.hideKeyboard(getActivity());
		refreshList();
	}

	@Override
	public void onPause() {
		// Multiselect is ended before the superclass call.
		if(actionMode != null) {
			actionMode.finish();
		}
		super.onPause();
	}
}
