/*
 * Uploads one shared content URI in the background and reports progress in a horizontal dialog.
 * onPreExecute shows the dialog on the UI thread and wires its cancel to repository.cancel().
 * doInBackground runs uploadFile, which resolves a file name, MIME type and size, logs in to pick
 * a gallery when credentials are set, uploads and saves the record to history. Dialog text changes
 * from the worker go through runOnUiThread. onPostExecute hands the record to onUploadFinished,
 * which shows the result or finishes the activity, guided by shouldFinish, which error paths clear
 * so their dialogs stay visible.
 */
package de.selnodor.fileupload.upload;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import de.selnodor.fileupload.App;
import de.selnodor.fileupload.R;
import de.selnodor.fileupload.model.Gallery;
import de.selnodor.fileupload.model.HistoryDatabase;
import de.selnodor.fileupload.model.UploadList;
import de.selnodor.fileupload.model.UploadRecord;
import de.selnodor.fileupload.network.ConnectionException;
import de.selnodor.fileupload.network.FileUploadClient;
import de.selnodor.fileupload.network.LoginException;
import de.selnodor.fileupload.network.ResponseParseException;
import de.selnodor.fileupload.preferences.AppPreferences;
import de.selnodor.fileupload.util.AnalyticsEvents;
import de.selnodor.fileupload.util.CrashReporter;
import de.selnodor.errors.AbortedException;
import de.selnodor.errors.DataException;
import de.selnodor.shared.util.ProgressListener;
import de.selnodor.shared.util.FilePathResolver;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class UploadTask extends AsyncTask<Uri, Integer, UploadRecord> implements ProgressListener {

    private final String targetEmail;

    private final ProgressDialog progressDialog;

    private final FileUploadClient repository;

    /**
     * Not final because onUploadFinished sets it to null once the result has been handled.
     */
    private UploadActivity activity;

    private final AppPreferences settings;

    /**
     * Stays true on success and on AbortedException; each path that shows an error dialog sets it
     * false, so onUploadFinished leaves the activity open.
     */
    private boolean shouldFinish = true;

    UploadTask(UploadActivity activity, FileUploadClient repository, String targetEmail) {
        this.activity = activity;
        this.repository = repository;
        this.targetEmail = targetEmail;

        this.progressDialog = new ProgressDialog(activity);

        settings = App.fromContext(activity).getSettings();
    }

    /**
     * Returns null and skips login unless username, password and gallery name are all non-empty.
     * Otherwise it logs in through FileUploadClient.login and returns, as a string, the id of the gallery whose
     * name matches exactly.
     */
    private String loginAndFindTargetId() throws AbortedException, DataException, LoginException, ConnectionException {
        final String loginName = settings.getUsername();
        final String loginPass = settings.getPassword();
        final String targetName = settings.getGalleryName();

        if (loginName != null && loginName.length() > 0
                && loginPass != null && loginPass.length() > 0
                && targetName != null && targetName.length() > 0) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage(activity.getString(R.string.upload_logging_in));
                }
            });

            // Runs on the worker thread after the message update is posted; galleries are matched
            // by exact name and the first match wins.
            List<Gallery> galleries = repository.login(loginName, loginPass);

            for (Gallery gallery : galleries) {
                if (targetName.equals(gallery.getName())) {
                    return gallery.getId() + "";
                }
            }

            // When no gallery has that name, the name travels in a ConnectionException, which
            // uploadFile turns into the gallery-not-found dialog.
            throw new ConnectionException(targetName);
        } else {
            // This null becomes the galleryId passed to upload.
            return null;
        }
    }

    private void showMessage(final int resId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(activity.getString(resId));
            }
        });
    }

    protected UploadRecord uploadFile(Uri... parameters) {

        InputStream is = null;
        try {
            Uri uri = parameters[0];

            repository.uncancel();

            String filePath = FilePathResolver.getFilePath(activity, parameters[0]);

            String outputFileName;
            // For a path /storage/DCIM/cat.png this keeps the text after the last slash, cat.png;
            // a null path or one without a slash falls back to my_image.jpg.
            if (filePath != null && filePath.indexOf("/") > -1) {
                outputFileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
            } else {
                outputFileName = "my_image.jpg";
            }

            ContentResolver cr = activity.getContentResolver();
            is = cr.openInputStream(uri);
            String mime = cr.getType(uri);// declared content type, should we use this?
            // A null, empty or whitespace-only type falls back to image/jpeg.
            if (mime == null || mime.trim().length() == 0) {
                mime = "image/jpeg";
            }

            // Login comes after the stream is opened, so a login failure still reaches finally,
            // which closes it.
            String galleryId = loginAndFindTargetId();

            // -1 marks an unknown size; it stays so if the descriptor cannot be opened or read,
            // and it then passes the limit check below.
            long fileLen = -1;
            try {
                ParcelFileDescriptor descriptor = cr.openFileDescriptor(uri, "r");
                fileLen = descriptor.getStatSize();
                descriptor.close();

                // The limit is 1024*1024*1000 = 1,048,576,000 bytes; a larger file shows the
                // too-big dialog and returns null without uploading, and the stream is still
                // closed in finally.
                if (fileLen > 1024 * 1024 * 1000) {
                    activity.showErrorDialog(R.string.message_title_error, R.string.error_file_to_big, outputFileName);
                    shouldFinish = false;
                    return null;
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
                timber.log.Timber.e(e, "Error getting file size");
            }

            AnalyticsEvents.logSingleUpload(fileLen);

            showMessage(R.string.create_uploading_img_msg);

            UploadRecord record = repository
                    .upload(
                            is,
                            mime,
                            outputFileName,
                            targetEmail,
                            galleryId,
                            fileLen,
                            settings.isShowDls(),
                            this
                    );

            // The record is saved to history before returning, whatever happens to the activity
            // afterwards.
            HistoryDatabase.getInstance(activity).insertRecord(record);

            return record;
        } catch (ResponseParseException e) {
            CrashReporter.logException(e);

            activity.showErrorDialog(R.string.message_title_error, R.string.error_remote_interface);
            shouldFinish = false;
        } catch (ConnectionException e) {
            CrashReporter.logException(e);

            activity.showErrorDialog(R.string.message_title_error, R.string.error_gallery_not_found, "" + e.getMessage());
            shouldFinish = false;
        } catch (AbortedException e) {
            // A user abort shows only a toast and keeps shouldFinish true, so the activity is
            // finished afterwards.
            activity.showToast(R.string.action_aborted);
        } catch (Exception e) {
            CrashReporter.logException(e);
            timber.log.Timber.d(e);

            activity.showErrorDialog(R.string.message_title_error, R.string.error_unknown, "" + e.getMessage());
            shouldFinish = false;
        } finally {
            // Runs on every exit, including the early return for a file that is too big.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        // Reached after any caught exception; with a null result, onUploadFinished finishes or
        // keeps the activity according to shouldFinish.
        return null;
    }

    /**
     * Updates the progress dialog with the current upload progress
     */
    @Override
    public void onProgress(final int progress) {

        progressDialog.setProgress(progress);

    }

    protected void onUploadFinished(UploadRecord uploadRecord) {

        // Dismiss failures are logged rather than thrown, so the result handling below still runs.
        if (progressDialog.isShowing()) {

            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }

        // When the activity is already finishing, nothing but the dialog is touched.
        if (activity.isFinishing()) {
            return;
        }

        if (uploadRecord != null) {
            List<UploadRecord> list = new ArrayList<UploadRecord>();
            UploadList uploadList = new UploadList(list);
            list.add(uploadRecord);

            //show upload result incl. filepath/link
            activity.showUploadResult(uploadList, true);
        } else if (shouldFinish) {
            // With a null result, the activity is finished only when no error dialog was shown.
            activity.finish();
        }

        // Drops the activity reference once the result has been delivered.
        activity = null;
    }

    @Override
    protected UploadRecord doInBackground(Uri... params) {
        return uploadFile(params);
    }

    @Override
    protected void onPostExecute(UploadRecord uploadRecord) {
        onUploadFinished(uploadRecord);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setMessage(activity.getString(R.string.create_uploading_img_msg));
        progressDialog.setCancelable(true);
        // Max 100 makes the values passed to onProgress read as percent of the horizontal bar.
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                repository.cancel();
            }
        });
        // With setCancelable(true), the back key can still cancel and reach repository.cancel()
        // through the listener above; a tap outside cannot.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

}
