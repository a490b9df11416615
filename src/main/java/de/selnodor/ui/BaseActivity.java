/*
 * Base Activity giving subclasses three ways to reach the user from any thread: an error dialog
 * that closes the activity when confirmed, a plain dialog, and a short toast. Each helper returns
 * at once if the activity is already finishing; otherwise it hands the work to the UI thread
 * through runOnUiThread and swallows any exception raised while building or showing it. onCreate
 * also prepares an indeterminate progressDialog that subclasses can show and dismiss.
 */
package de.selnodor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import de.selnodor.shared.R;

/**
 * Classes extending the general Activity class should extend this base class,
 * to provide the basic behaviour and adoptions needed.
 */
public abstract class BaseActivity extends Activity {

    /**
     * Created in onCreate, so null until then; this class never shows it.
     */
    protected ProgressDialog progressDialog;

    @SuppressWarnings("unchecked")
    public void showErrorDialog(final int titleId, final int messageId, final Object... arguments) {
        // Checked on the calling thread; the activity can still start finishing before the posted
        // work runs, and the try below absorbs failures from that.
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                    // Not cancelable, so the back key cannot dismiss it and the OK button is the
                    // only way to close it.
                    builder.setCancelable(false)
                            .setMessage(getString(messageId, arguments))
                            .setTitle(getString(titleId))
                            .setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // After an error the activity itself ends, not only the
                                    // dialog.
                                    BaseActivity.this.finish();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception ignore) {
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    public void showToast(final int messageId, final Object... arguments) {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // The message is formatted from the resource with the given arguments and
                    // stays on screen for the short toast duration.
                    Toast.makeText(BaseActivity.this, getString(messageId, arguments), Toast.LENGTH_SHORT)
                            .show();
                } catch (Exception ignore) {
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    public void showDialog(final int titleId, final int messageId, final Object... arguments) {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                    builder.setCancelable(false)
                            .setMessage(getString(messageId, arguments))
                            .setTitle(getString(titleId))
                            .setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                                // Unlike showErrorDialog, OK only dismisses and the activity stays
                                // open.
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception ignore) {
                }
            }
        });
    }

    public void goBackButtonPressed(View view) {
        // Skips a second finish when one is already under way.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Built before super.onCreate and made indeterminate, so it shows a spinner rather than a
        // percentage.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        super.onCreate(savedInstanceState);
    }
}
