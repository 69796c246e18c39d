/*
 * Runs the restore screen. A click on the start button checks the runtime read-storage permission
 * and, if it is missing, may show a rationale dialog and then request it. Once the permission is
 * held, either at once or through onRequestPermissionsResult, goAheadWithRestore checks for a
 * database backup and asks for confirmation. After a confirmed short delay, RestoreTask copies the
 * backup files back on a background thread and reports each step to the text view and progress
 * bar. Two fields link these steps: rememberView carries the clicked view into the confirmation
 * handler, and percentComplete carries the background progress value into onProgressUpdate.
 */
package com.evnonex.driversed;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.evnonex.driversed.data.BackupRestoreException;
import com.evnonex.driversed.data.DBBackupRestore;
import com.evnonex.driversed.data.SharedPrefsBackupRestore;

import java.util.concurrent.ExecutorService;

/**
 * Restores the driver's ed app data from backup: the database, its journal if present,
 * and the shared preferences file if present.
 */
public class RestoreActivity extends Activity {
    /**
     * Tag for the click listener's Log warnings; RestoreTask declares its own.
     */
    private static final String TAG = "RestoreActivity";

    // CONSTANTS
    private static final int READ_EXTERNAL_STORAGE_PERMISSION = 1;

    // REFERENCES
    ExecutorService mExecutor = null;
    private TextView mTvResults;
    private ProgressBar mProgressBar;
    private Button butThread;
    private Button startButton;
    /**
     * The view that was clicked, saved so the confirmation handler can post the delayed start of
     * RestoreTask on it.
     */
    private View rememberView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restore);
        String appVersion = AboutActivity.getAppVersion(getPackageManager(), getPackageName());
        // The title is the app name, then " v" and the version, then " - RESTORE".
        this.setTitle(this.getResources().getString(R.string.app_name) + " v" + appVersion + " - RESTORE");

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
        mTvResults = (TextView) findViewById(R.id.tv_result);

        startButton = (Button) findViewById(R.id.start_backup_button);
        // This listener runs the whole permission check before any restore is attempted.
        startButton.setOnClickListener(new AsyncTaskClickListener());
    }

    /**
     * Handle the result of the request for permission to read external storage.
     *
     * @param requestCode  code based on type of operation
     * @param permissions  permission(s) needed for this operation
     * @param grantResults result of successful permission grant
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // callback method gives us the result of the permission check
        if (requestCode == READ_EXTERNAL_STORAGE_PERMISSION) {
            // Only a single granted result counts; an empty array, or any denial, falls to the
            // denied branch and nothing is restored.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(RestoreActivity.this, "Permission granted.", Toast.LENGTH_LONG).show();
                // Continues exactly as the click handler does when the permission was already
                // held.
                goAheadWithRestore();
            } else {
                Toast.makeText(RestoreActivity.this, "Permission denied.", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void goAheadWithRestore() {
        // Resets the bar so a repeated restore starts again from zero.
        mProgressBar.setProgress(0);
        // Do restore!
        try {
            DBBackupRestore restore = new DBBackupRestore(RestoreActivity.this);
            // Only the database backup gates the restore; the journal and preferences backups are
            // optional and are checked later inside RestoreTask.
            if (restore.backupFileExists("driversed.db")) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Disabled for the length of the task; onPostExecute enables it
                                // again.
                                startButton.setEnabled(false);
                                mTvResults.setText("Restoring data...\n\n");
                                // Starts the task 600 ms later on the UI thread, after the
                                // "Restoring data..." text has been set.
                                rememberView.postDelayed(new Runnable() {
                                    public void run() {
                                        new RestoreTask().execute("Restoring application data...");
                                    }
                                }, 600);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                mTvResults.setText("Data NOT restored.\n");
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(RestoreActivity.this);
                builder.setMessage("Are you sure you want to restore all application data from backup?")
                        .setTitle(" QUESTION")
                        .setIcon(R.drawable.question)
                        .setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
            } else {
                // The same message fills both the text view and the warning dialog.
                String message = "Cannot restore -- no backup file(s) found from which to restore!\n\nLocation is '"
                        + restore.getBackupLocation() + "'.";
                mTvResults.setText(message + "\n\nPress the Back button on your device to continue.");
                // Empty handler: pressing OK only dismisses the dialog.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(RestoreActivity.this);
                builder.setMessage(message)
                        .setTitle(" PROBLEM")
                        .setIcon(R.drawable.warning)
                        .setPositiveButton("OK", dialogClickListener).show();
            }
        } catch (BackupRestoreException e) {
            // If the existence check throws, no dialog appears, nothing is restored and the start
            // button stays enabled.
            String message = "Unable to determine if backup files exist - " + e.getMessage();
            mTvResults.setText(message);
            Toast.makeText(RestoreActivity.this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The field starts as null, so shutdown is called only if an executor has been assigned.
        if (mExecutor != null) {
            mExecutor.shutdown();
        }
    }

    private class AsyncTaskClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Saved before the permission check because the permission callback path also reaches
            // goAheadWithRestore, which needs this view.
            rememberView = view;
            // Used only for the final log line; it is true only when the permission was already
            // held, so a grant obtained through the prompt still logs the "no permission" text
            // here.
            boolean goAhead = false;
            // runtime permissions check - need to ask for special permission!
            int permissionCheckRead = ActivityCompat.checkSelfPermission(RestoreActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionCheckRead == PackageManager.PERMISSION_GRANTED) {
                // the permission IS granted, so...
                Log.w(TAG, "Permission has been granted, going ahead with RESTORE...");
                goAhead = true;
                RestoreActivity.this.goAheadWithRestore();
            } else {
                // permission not granted
                Log.w(TAG, "Permission has not been granted, should we show rationale?");
                // When Android says a rationale should be shown, the request waits until the user
                // dismisses the notice dialog.
                if (ActivityCompat.shouldShowRequestPermissionRationale(RestoreActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    // show UI to the user that we're required by Android to ask this permission
                    AlertDialog.Builder builder = new AlertDialog.Builder(RestoreActivity.this);
                    builder.setMessage("This permission is required by Android in order to restore the app data.")
                            .setTitle(" NOTICE")
                            .setIcon(R.drawable.about)
                            .setCancelable(false)
                            .setPositiveButton("GOT IT", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // after user dismisses dialog, request needed/missing permission from them...
                                    ActivityCompat.requestPermissions(RestoreActivity.this,
                                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                            READ_EXTERNAL_STORAGE_PERMISSION);
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    Log.w(TAG, "We should not show rationale - request missing external storage permission.");
                    // The request is answered asynchronously in onRequestPermissionsResult; this
                    // click does not restore anything itself.
                    ActivityCompat.requestPermissions(RestoreActivity.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            READ_EXTERNAL_STORAGE_PERMISSION);
                    Log.w(TAG, "Okay, we requested missing external storage permission like we're supposed to. The restore starts once it is granted.");
                }
            }
            Log.w(TAG, (goAhead ? "PERMISSION OK: RESTORING!" : "NO ANDROID (OR USER) PERMISSION TO RESTORE."));
        }
    }

    /**
     * doInBackground runs off the UI thread, while onProgressUpdate and onPostExecute run on it
     * and are the only methods that touch the views.
     */
    private class RestoreTask extends AsyncTask<String, String, String> {
        private static final String TAG = "RestoreTask";
        /**
         * Written in the background just before each publishProgress call and read in
         * onProgressUpdate. Milestones are 20, 40, 60, 80 and 100; skipped optional steps jump
         * ahead, for example with no journal and no preferences the bar goes 20, 40, 100.
         */
        private int percentComplete = 0;

        @Override
        protected String doInBackground(String... arguments) {
            String returnStatement; // changed per result OK/failed
            try {
                DBBackupRestore restore = new DBBackupRestore(RestoreActivity.this);
                SharedPrefsBackupRestore sharedPrefsRestore = new SharedPrefsBackupRestore(RestoreActivity.this);
                percentComplete = 20;
                publishProgress("Backup/Restore initialized.\n");
                // With neither optional file present, the sleeps add up to 1500+2000+1000 = 4500
                // ms; with both present they add up to 6000 ms.
                Thread.sleep(1500);

                // restore database
                restore.restore("driversed.db", true);
                percentComplete = 40;
                publishProgress("Database restored.\n");
                Thread.sleep(2000);

                // restore journal, if it exists
                if (restore.backupFileExists("driversed.db-journal")) {
                    restore.restore("driversed.db-journal", true);
                    percentComplete = 60;
                    publishProgress("Journal restored.\n");
                    Thread.sleep(1000);
                }

                // restore shared preferences, if saved
                if (sharedPrefsRestore.backupFileExists("driversed.prefs")) {
                    sharedPrefsRestore.restore("driversed.prefs", true);
                    percentComplete = 80;
                    publishProgress("Shared preferences restored.\n");
                    Thread.sleep(500);
                }
                percentComplete = 100;
                publishProgress("Restore complete.\n");
                Thread.sleep(1000);
                returnStatement = "Backup/Restore SUCCESS!\n";
            } catch (BackupRestoreException e) {
                Log.e(TAG, "Error restoring data!", e);
                returnStatement = "Backup/Restore FAILED!\n\n" + e.getMessage();
            } catch (InterruptedException e) {
                // An interrupted sleep likewise ends the task early and leaves earlier restored
                // files in place.
                Log.e(TAG, "Sleep interrupted.");
                returnStatement = "Backup/Restore -- sleep interrupted\n";
            }
            // Every branch above assigns returnStatement, so a status message always reaches
            // onPostExecute.
            return returnStatement;
        }

        @Override
        protected void onPostExecute(String returnStatement) {
            // Appended below the progress lines, so the whole log of the run stays visible.
            mTvResults.append("\n" + returnStatement + "\n");

            mTvResults.append("\nPress the Back button on your device to continue.");
            startButton.setEnabled(true);
        }

        @Override
        protected void onProgressUpdate(String... arguments) {
            // Each publishProgress call passes exactly one string, so only the first argument is
            // read.
            mTvResults.append(arguments[0]);
            // update progress bar for successful milestone
            mProgressBar.setProgress(percentComplete);
        }
    }

}
