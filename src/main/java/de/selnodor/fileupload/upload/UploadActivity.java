package de.selnodor.fileupload.upload;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;

import de.selnodor.fileupload.App;
import de.selnodor.fileupload.MainActivity;
import de.selnodor.fileupload.R;
import de.selnodor.fileupload.model.AutoAction;
import de.selnodor.fileupload.model.UploadList;
import de.selnodor.fileupload.network.FileUploadClient;
import de.selnodor.fileupload.preferences.AppPreferences;
import de.selnodor.fileupload.share.ShareTextBuilder;
import de.selnodor.fileupload.util.CrashReporter;
import de.selnodor.ui.BaseActivity;
import de.selnodor.shared.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Receiver activity that shows the progress dialog and the upload result.
 */
public class UploadActivity extends BaseActivity {

    //the repository implementation responsible for the upload
    private FileUploadClient repository;

    //the settings object that provides access to user credentials and upload target folder
    private AppPreferences settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        repository = FileUploadClient.getInstance();
        settings = App.fromContext(this).getSettings();

        //the actual content is not set here, as the progress dialog will be shown while the file is uploading
        handleIntent(getIntent());
    }

    /**
     * Each new share intent delivered to a running instance starts another upload with the same
     * client and settings.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    /**
     * Starts one upload per share intent: UploadTask for a single ACTION_SEND stream, and
     * MultiUploadTask for an ACTION_SEND_MULTIPLE list. Other actions, or intents without a stream,
     * return without uploading.
     */
    @SuppressWarnings({"unchecked"})
    protected void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String action = intent.getAction();

        Exception exception;
        if (Intent.ACTION_SEND.equals(action)) {
            if (extras == null || !extras.containsKey(Intent.EXTRA_STREAM)) {
                return;
            }

            try {
                Uri downloadIntentExtra = extras.getParcelable(Intent.EXTRA_STREAM);
                new UploadTask(this, repository, settings.getEmail()).execute(downloadIntentExtra);
                return;
            } catch (Exception e) {
                exception = e;
            }

        } else {
            if (!Intent.ACTION_SEND_MULTIPLE.equals(action)
                    || intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM) == null) {
                return;
            }

            try {
                ArrayList<Uri> downloadIntentExtra = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                new MultiUploadTask(this, repository, settings.getEmail()).execute(new List[]{downloadIntentExtra});
                return;
            } catch (Exception e) {
                exception = e;
            }
        }
        // This is reached only through a catch block, because both try paths return, so exception
        // is always set here. It goes to CrashReporter and to Timber.d.
        CrashReporter.logException(exception);
        timber.log.Timber.d(exception);
    }

    public void showUploadResult(UploadList uploadList, boolean reload) {
        // With nothing to show, this returns without calling finish(), so the activity stays open.
        if (uploadList == null || uploadList.getRecords() == null || uploadList.getRecords().size() <= 0) {
            return;
        }

        Intent showDetailsIntent;
        // DISPLAY_LINKS hands the whole list to MainActivity. The COPY_* actions join the records
        // with newlines. Any other auto action copies nothing, and the activity still finishes.
        if (settings.getAutoAction() == AutoAction.DISPLAY_LINKS) {
            showDetailsIntent = new Intent(this, MainActivity.class);
            showDetailsIntent.putExtra("EXTRA_KEY_SHOW_DETAILS", uploadList);
            startActivity(showDetailsIntent);

        } else {
            String textToCopy;
            if (settings.getAutoAction() == AutoAction.COPY_BBCODE) {
                textToCopy = ShareTextBuilder.buildBBCodeText(uploadList.getRecords(), "\n");
                copyToClipboard(textToCopy);

            } else if (settings.getAutoAction() == AutoAction.COPY_DEFAULT_LINK) {
                textToCopy = ShareTextBuilder.buildMainText(uploadList.getRecords(), "\n");
                copyToClipboard(textToCopy);

            } else if (settings.getAutoAction() == AutoAction.COPY_HTML) {
                textToCopy = ShareTextBuilder.buildHtmlText(uploadList.getRecords(), "\n");
                copyToClipboard(textToCopy);

            }
        }

        finish();
    }

    protected void copyToClipboard(String textToCopy) {
        // android.text.ClipboardManager is the older text-only API. The cast holds because the
        // clipboard service object extends it.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setText(textToCopy);
        DialogUtils.showToast(this, R.string.toast_copy_to_clipboard);
    }

}
