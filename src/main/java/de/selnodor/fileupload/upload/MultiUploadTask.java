/*
 * Uploads a list of content URIs one after another in the background, while a horizontal progress
 * dialog shows which file is running and how far it has got. onPreExecute shows the dialog.
 * doInBackground may look up a gallery id first, then opens, sizes, uploads and stores each file
 * in the history database, and onPostExecute hands the records to onUploadFinished. The task is
 * also the uploader's ProgressListener, so each upload call moves the dialog's bar. The cancelled
 * and shouldFinish flags carry the dialog's cancel and the worker's error outcome through to the
 * final step.
 */
package de.selnodor.fileupload.upload;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import de.selnodor.errors.AbortedException;
import de.selnodor.errors.DataException;
import de.selnodor.shared.util.FilePathResolver;
import de.selnodor.shared.util.ProgressListener;
import de.selnodor.fileupload.App;
import de.selnodor.fileupload.R;
import de.selnodor.fileupload.network.LoginException;
import de.selnodor.fileupload.network.ConnectionException;
import de.selnodor.fileupload.network.ResponseParseException;
import de.selnodor.fileupload.network.FileUploadClient;
import de.selnodor.fileupload.model.Gallery;
import de.selnodor.fileupload.model.HistoryDatabase;
import de.selnodor.fileupload.model.UploadList;
import de.selnodor.fileupload.model.UploadRecord;
import de.selnodor.fileupload.preferences.AppPreferences;
import de.selnodor.fileupload.util.CrashReporter;
import de.selnodor.fileupload.util.AnalyticsEvents;

import timber.log.Timber;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MultiUploadTask extends AsyncTask<List<Parcelable>, Integer, List<UploadRecord>> implements ProgressListener {

    /**
     * Not final because onUploadFinished sets it to null at its end, so any use of the task after
     * that point meets a null.
     */
    private UploadActivity activity;
    /**
     * Used from two threads: the dialog's cancel listener calls cancel on it from the UI thread
     * while doInBackground uploads with it.
     */
    private final FileUploadClient uploader;
    /**
     * Its range is set to 100 in onPreExecute, which matches the percentages that onProgress
     * passes to it.
     */
    private final ProgressDialog progressDialog;
    private final AppPreferences prefs;
    private final String targetEmail;
    /**
     * Only ever set to true, so one cancel stops every remaining file of this task.
     */
    private boolean cancelled = false;
    /**
     * Cleared by the error branches. onUploadFinished reads it only when no records came back, to
     * decide whether to close the activity.
     */
    private boolean shouldFinish = true;

    /**
     * targetEmail is passed unchanged to every upload call in doInBackground.
     */
    MultiUploadTask(final UploadActivity activity, final FileUploadClient uploader, final String targetEmail) {
        this.activity = activity;
        this.uploader = uploader;
        this.targetEmail = targetEmail;
        progressDialog = new ProgressDialog(activity);
        prefs = App.fromContext(activity).getSettings();
    }

    @Override
    protected void onPreExecute() {

        progressDialog.setMessage(activity.getString(R.string.create_uploading_img_msg));
        progressDialog.setCancelable(true);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A cancel stops the loop before the next file and tells the uploader to cancel. How the
        // running upload then ends is up to the uploader, and it may surface as the
        // AbortedException handled in doInBackground.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                cancelled = true;
                uploader.cancel();

            }

        });

        // The back key can cancel the dialog, but touching outside it cannot.
        progressDialog.setCanceledOnTouchOutside(false);

        progressDialog.show();
    }

    /**
     * Unchecked because the varargs array holds a generic type. Only paths[0] is read, so any
     * further lists passed to execute are ignored.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected List<UploadRecord> doInBackground(final List<Parcelable>... paths) {

        final List<UploadRecord> resultList = new ArrayList<>();

        // Declared outside the try so that the finally block can close whichever stream was opened
        // last, also after an exception.
        InputStream is = null;

        try {

            // Clears any cancel state the shared uploader still holds before the first network
            // call.
            uploader.uncancel();

            // Null when no credentials or gallery are set, and that null is then passed to every
            // upload as the gallery id.
            final String galleryId = resolveFolderId();

            // The sum and paths[0].size() go to analytics only when the loop ends without an
            // exception. The count includes files skipped for size and, after a cancel, files that
            // never started.
            long totalFileSize = 0;
            int i = 0;

            // The cancelled flag is set on the UI thread by the dialog's cancel listener and is
            // only checked here, so a cancel takes effect before the next file starts, not halfway
            // through the current loop step.
            while (i < paths[0].size() && !cancelled) {

                // Every element is cast to Uri, so any other Parcelable throws ClassCastException,
                // which the generic catch turns into the unknown-error dialog.
                final Uri uri = (Uri) paths[0].get(i);

                final String filePath = FilePathResolver.getFilePath(this.activity, uri);

                // This keeps only the part after the last slash, e.g. "/a/b.jpg" gives "b.jpg".
                // Paths without a slash, or no path at all, fall back to the fixed name.
                final String name = filePath != null && filePath.indexOf("/") > -1 ?
                        filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length()) : "my_image.jpg";


                // The counter is advanced here, before any skip below, so a file rejected for size
                // still counts and the loop moves on. The message is 1-based, e.g. "1 of 3" for
                // the first of three files.
                showMessage(activity.getString(R.string.create_uploading_multi_img_msg, ++i, paths[0].size()));

                final ContentResolver cr = this.activity.getContentResolver();

                // The previous file's stream is closed before the next one is opened.
                if (is != null)
                    is.close();
                is = cr.openInputStream(uri);

                String mime = cr.getType(uri);

                // A missing or blank content type is sent as image/jpeg.
                if (mime == null || mime.trim().length() == 0)
                    mime = "image/jpeg";

                // This stays -1 when the size lookup fails, and the upload below is still sent
                // with that -1.
                long fileSize = -1;

                try {

                    // A null descriptor or a failed open both land in the catch below, leaving
                    // fileSize at -1.
                    final ParcelFileDescriptor descriptor = cr.openFileDescriptor(uri, "r");
                    fileSize = descriptor.getStatSize();
                    descriptor.close();

                    // skip files larger than 1000 MiB
                    if (fileSize > 1048576000L) {

                        this.activity.showDialog(R.string.message_title_error, R.string.error_file_to_big, name);
                        continue;

                    }

                    // Only files whose size was read and that were not skipped add to the total,
                    // so it can be less than the real sum.
                    totalFileSize = totalFileSize + fileSize;

                } catch (final Exception e) {
                    CrashReporter.logException(e);
                    Timber.e(e, "Error getting file size");
                }

                // the file is uploaded even if its size could not be determined
                final UploadRecord record = uploader.upload(is, mime, name, targetEmail, galleryId, fileSize, prefs.isShowDls(), this);
                resultList.add(record);
                HistoryDatabase.getInstance(this.activity).insertRecord(record);

            }

            // track all uploads as one event
            AnalyticsEvents.logMultiUpload(paths[0].size(), totalFileSize);

        } catch (final ResponseParseException e) {

            // Returning null drops the records already uploaded from the result. They remain only
            // in the history database.
            CrashReporter.logException(e);
            this.activity.showErrorDialog(R.string.message_title_error, R.string.error_remote_interface);
            // Returning null with shouldFinish cleared keeps the activity open, so the error
            // dialog stays visible after onUploadFinished runs.
            shouldFinish = false;
            return null;

        } catch (final ConnectionException e) {

            // This branch also catches the ConnectionException that resolveFolderId throws when no
            // gallery name matches.
            CrashReporter.logException(e);
            this.activity.showErrorDialog(R.string.message_title_error, R.string.error_gallery_not_found, "" + e.getMessage());
            shouldFinish = false;
            return null;

        } catch (final AbortedException e) {

            // An abort falls through and returns the records uploaded so far. If there are none,
            // shouldFinish is still true and the activity finishes.
            this.activity.showToast(R.string.action_aborted);

        } catch (final Exception e) {

            // Unlike the two branches above, this one does not return null. Records uploaded
            // before the failure therefore still reach onUploadFinished and are shown, and
            // shouldFinish matters only if there are none.
            CrashReporter.logException(e);
            Timber.e(e);
            this.activity.showErrorDialog(R.string.message_title_error, R.string.error_unknown, "" + e.getMessage());
            shouldFinish = false;

        } finally {

            if (is != null) {
                try {
                    is.close();
                } catch (final IOException ex) {
                    // ignored
                }
            }
        }

        // After an abort or an unknown error this list may hold only part of the files, or none.
        return resultList;
    }

    /**
     * Called by uploader.upload, which receives this task as its listener. The values are taken as
     * 0 to 100 to fit the bar's maximum.
     */
    @Override
    public void onProgress(final int percentage) {

        progressDialog.setProgress(percentage);
    }

    /**
     * AsyncTask runs this on the UI thread, so onUploadFinished may touch the dialog and the
     * activity directly.
     */
    @Override
    protected void onPostExecute(final List<UploadRecord> uploadRecords) {

        onUploadFinished(uploadRecords);
    }

    /**
     * Returns null unless user name, password and gallery name are all non-empty. Otherwise it
     * logs in and matches the gallery name exactly and case-sensitively, throwing
     * ConnectionException when no gallery matches.
     */
    private String resolveFolderId() throws AbortedException, DataException, LoginException, ConnectionException {

        final String userId = prefs.getUsername();
        final String secret = prefs.getPassword();

        final String folderName = prefs.getGalleryName();

        if (userId != null && userId.length() > 0
                && secret != null && secret.length() > 0
                && folderName != null && folderName.length() > 0) {

            // This runs on the worker thread, so the dialog is only changed through the UI thread.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    progressDialog.setMessage(activity.getString(R.string.upload_logging_in));
                }
            });

            // The first gallery whose name matches wins, so duplicate names resolve to the
            // earliest one in the order login returns.
            for (final Gallery folder : uploader.login(userId, secret)) {

                if (folderName.equals(folder.getName())) {

                    // The id is turned into a String by concatenation, because upload takes the
                    // gallery id as text.
                    return "" + folder.getId();
                }
            }

            throw new ConnectionException(folderName);
        }

        return null;
    }

    /**
     * Posts the change to the UI thread, so doInBackground can call it. The message shows up
     * later, in the order the calls were made.
     */
    private void showMessage(final String text) {

        this.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                progressDialog.setMessage(text);
            }
        });
    }

    /**
     * Called only from onPostExecute in this class. For example, a cancel before any file gives an
     * empty list with shouldFinish still true, so the activity closes. A ResponseParseException
     * gives null with shouldFinish false, so the activity stays open under its error dialog.
     */
    protected void onUploadFinished(final List<UploadRecord> uploadRecords) {

        if (progressDialog.isShowing()) {

            // A failed dismiss is only logged, so the result handling below still runs.
            try {

                progressDialog.dismiss();
            } catch (final Exception e) {

                CrashReporter.logException(e);
            }
        }

        // A finishing activity gets neither the result screen nor another finish call.
        if (activity.isFinishing()) {

            return;
        }

        // Any non-empty list is shown, including the partial list left by an abort or an unknown
        // error.
        if (uploadRecords != null && uploadRecords.size() > 0) {

            activity.showUploadResult(new UploadList(uploadRecords), true);

        } else if (shouldFinish) {

            activity.finish();
        }

        // The reference is dropped so the finished task no longer holds the activity.
        activity = null;
    }
}
