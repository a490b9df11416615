/*
 * Deletes a list of upload records one at a time in the background: for each entry it visits the
 * entry's delete link through the client and then removes the record from the history database.
 * onPreExecute sizes and shows a horizontal progress dialog. doInBackground posts an "n of total"
 * message to the UI thread and publishes the running count, which onProgressUpdate uses to move
 * the bar. onPostExecute dismisses the dialog, shows a toast on success and refreshes the
 * fragment's list. A DataException ends the loop, so entries handled before it stay deleted and
 * the rest remain.
 */
package de.selnodor.fileupload.history;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import de.selnodor.fileupload.R;
import de.selnodor.fileupload.model.HistoryDatabase;
import de.selnodor.fileupload.model.UploadRecord;
import de.selnodor.fileupload.network.FileUploadClient;
import de.selnodor.fileupload.util.CrashReporter;
import de.selnodor.errors.DataException;
import de.selnodor.shared.util.DialogUtils;

import java.util.List;

/**
 * AsyncTask to delete list of UploadRecords from the database
 * and their associated deleteLink using the FileUploadClient.
 */
public class DeleteImagesTask extends AsyncTask<Void, Integer, Boolean> {

	private final List<UploadRecord> entries;
	private final ProgressDialog progressDialog;
	private final HistoryDatabase database;
	private final FileUploadClient manager;
	private final HistoryFragment fragment;
	
	DeleteImagesTask(HistoryFragment fragment, FileUploadClient manager, HistoryDatabase database, List<UploadRecord> entries) {
		this.fragment = fragment;
		this.manager = manager;
		this.database = database;
		this.entries = entries;
		progressDialog = new ProgressDialog(fragment.getActivity());
	}
 
    @Override
    protected void onPreExecute() {
		progressDialog.setMessage("");
		progressDialog.setCancelable(false);
		// The maximum matches the count published after each entry, so with 3 entries the bar goes
		// 1, 2, 3 of 3 and is full only once every entry is done.
		progressDialog.setMax(entries.size());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				manager.cancel();
			}
		});
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
    }
 
    @Override
    protected Boolean doInBackground(Void... params) {
    	try {
			int count = 0;
			for (UploadRecord entry : entries) {
				++count;

                // A final copy is taken because the anonymous Runnable can only capture an
                // effectively final value, and count changes on each pass.
                final String countStr = "" + count;
				// The message is posted to the UI thread because doInBackground runs on a worker
				// thread and the dialog's views may only be changed on the UI thread.
				fragment.getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {

						String message = fragment.getString(R.string.delete_multi_img_msg, countStr, "" + entries.size());
						progressDialog.setMessage(message);
					}
				});

				// visit url to delete entry
				manager.visitUrl(entry.getDeleteLink(true));

				// delete from db
				database.deleteRecord(entry);
				// Progress is published only after the database delete, so the bar counts entries
				// that are fully processed.
				publishProgress(count);
			}

    		// True is reached only when the loop got through every entry without a DataException.
    		return true;
		} catch (DataException e) {
			CrashReporter.logException(e);
			timber.log.Timber.d(e);
			DialogUtils.showAlertDialog(fragment.getActivity(), R.string.message_title_error, R.string.error_unknown, "" + e.getMessage());
			return false;
    	}
    }
    
    @Override
    protected void onProgressUpdate(Integer... values) {
		progressDialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {

    	// Any exception from dismiss is logged rather than thrown, so the toast and the list
    	// refresh below still run.
    	if(progressDialog.isShowing()) {
    		try {
    			progressDialog.dismiss();
    		} catch(Exception e) {
				CrashReporter.logException(e);
    		}
    	}

    	// only show Toast if delete successful
    	if(result) {
			DialogUtils.showToast(fragment.getActivity(), R.string.toast_image_deleted, "" + entries.size());
    	}
    	// The list is refreshed on both outcomes, so it also drops entries deleted before a
    	// failure.
    	fragment.refreshList();
    }

}
