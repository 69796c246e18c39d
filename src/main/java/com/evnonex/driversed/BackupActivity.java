/*
 * Runs a staged backup when the start button is pressed. The click listener checks the external
 * storage write permission. When it is missing, it either shows a rationale dialog first or
 * requests the permission directly, and onRequestPermissionsResult goes on to the backup only if
 * it is granted. goAheadWithBackup disables the button and, after 600 ms, starts a BackupTask. The
 * task backs up the database, its journal and the shared preferences in the background, pausing
 * between steps and publishing text and a percentage to the screen. When it ends, the result is
 * appended and the button is re-enabled.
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
 * Backs up the app database, its journal and the shared preferences, after asking for
 * the external storage write permission if needed.
 */
public class BackupActivity extends Activity {
    private static final String TAG = "BackupActivity";
    /**
     * Request code checked in onRequestPermissionsResult; both request paths in the click listener
     * pass it.
     */
    private static int WRITE_EXTERNAL_STORAGE_PERMISSION = 1;
    ExecutorService mExecutor = null;
    private ProgressBar mProgressBar;
    private TextView mTvResults;
    private Button startButton;
    /**
     * The view clicked last. goAheadWithBackup posts through it, so a click must set it before any
     * backup starts.
     */
    private View rememberView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup);

        // Setup Title:
        String versionName = AboutActivity.getAppVersion(getPackageManager(), getPackageName());
        setTitle(getResources().getString(R.string.app_name) + " v" + versionName + " - BACKUP");

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
        mTvResults = (TextView) findViewById(R.id.tv_result);
        startButton = (Button) findViewById(R.id.start_backup_button);
        startButton.setOnClickListener(new AsyncTaskClickListener());
    }//onCreate

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == WRITE_EXTERNAL_STORAGE_PERMISSION) {
            // An empty grantResults array, which arrives when the request is interrupted, is
            // treated as a denial here.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this,
                        "Permission granted.",
                        Toast.LENGTH_LONG).show();
                goAheadWithBackup();
            } else {
                Toast.makeText(this, "Permission denied.", Toast.LENGTH_LONG)
                        .show();
            }
        }
    }//onRequestPermissionsResult


    private void goAheadWithBackup() {
        // Disabling the button prevents a second task from starting until onPostExecute re-enables
        // it. The text is reset so the progress lines append to a fresh message.
        startButton.setEnabled(false);
        mProgressBar.setProgress(0);
        mTvResults.setText("Backing up data...\n\n");
        // Start the backup after a short delay:
        rememberView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // postDelayed runs this on the UI thread, where an AsyncTask has to be created and
                // executed.
                new BackupTask().execute("Backing up application data...");
            }
        }, 600);
    }//goAheadWithBackup

    @Override
    protected void onPause() {
        super.onPause();
        if (mExecutor != null) {
            mExecutor.shutdown();
        }
    }

    private class AsyncTaskClickListener implements View.OnClickListener {
        public void onClick(View view) {
            // Saved first, because both the immediate path and the later permission-result path
            // reach goAheadWithBackup, which posts through this view.
            rememberView = view;
            int permissionCheck = ActivityCompat.checkSelfPermission(
                    BackupActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                goAheadWithBackup();
            } else {
                // When Android says a rationale should be shown, the request waits until the user
                // presses GOT IT in a non-cancelable notice. Otherwise the permission is requested
                // straight away.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        BackupActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(BackupActivity.this);
                    builder.setMessage("This permission is required by Android in order to backup " +
                            "the app data.")
                            .setTitle(" NOTICE").setIcon(R.drawable.about)
                            .setCancelable(false)
                            .setPositiveButton("GOT IT",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            ActivityCompat.requestPermissions(BackupActivity.this,
                                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                    WRITE_EXTERNAL_STORAGE_PERMISSION);
                                        }
                                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {

                    ActivityCompat.requestPermissions(
                            BackupActivity.this,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            WRITE_EXTERNAL_STORAGE_PERMISSION);
                }
            }
        }
    }//AsyncTaskClickListener


    /**
     * Each stage sets percentComplete before calling publishProgress, and onProgressUpdate reads
     * that field on the UI thread. So the bar shows 20, 40, 60, 80 and 100 as the matching
     * messages arrive.
     */
    private class BackupTask extends AsyncTask<String, String, String> {
        private static final String TAG = "BackupTask";
        private int percentComplete = 0;

        @Override
        protected String doInBackground(String... params) {
            String results;
            try {
                // A BackupRestoreException thrown anywhere in this try skips the remaining steps,
                // and its message becomes part of the result.
                DBBackupRestore dbBackupRestore = new DBBackupRestore(BackupActivity.this);
                SharedPrefsBackupRestore prefsBackupRestore =
                        new SharedPrefsBackupRestore(BackupActivity.this);

                percentComplete = 20;
                publishProgress("Backup/Restore initialized.\n"); // Notify progress
                // The sleeps add 6 s in total (1500 + 2000 + 1000 + 500 + 1000 ms), spacing out
                // the progress messages.
                Thread.sleep(1500);

                dbBackupRestore.backup("driversed.db", true);
                percentComplete = 40;
                publishProgress("Database backed up.\n");                // Notify progress
                Thread.sleep(2000);

                dbBackupRestore.backup("driversed.db-journal", false);
                percentComplete = 60;
                publishProgress("Journal backed up.\n");                 // Notify progress
                Thread.sleep(1000);

                prefsBackupRestore.backup("driversed.prefs", true);
                percentComplete = 80;
                publishProgress("Shared preferences backed up.\n");      // Notify progress
                Thread.sleep(500);

                percentComplete = 100;
                publishProgress("Backup complete.\n");             // Notify progress
                Thread.sleep(1000);                               // just to "pause"
                results = "Backup/Restore SUCCESS!\n";
            } catch (BackupRestoreException bre) {
                Log.e(TAG, "Error backing up data!", bre);
                results = "Backup/Restore FAILED!\n\n" + bre.getMessage();
            } catch (InterruptedException e) {
                // An interrupt during any sleep ends the task where it stands; steps already
                // finished are not undone.
                Log.e(TAG, "Sleep interrupted.");
                results = "Backup/Restore -- sleep interrupted\n";
            } // catch BackupRestore
            return results;
        }// doInBackground

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after doInBackground. It appends the success or failure text
            // and re-enables the button so the backup can be run again.
            mTvResults.append("\n" + result + "\n");  // and display the results...
            mTvResults.append("\nPress the Back button on your device to continue.");
            startButton.setEnabled(true);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Only the first published string is shown; every publishProgress call in this task
            // passes exactly one.
            mTvResults.append(values[0]);
            mProgressBar.setProgress(percentComplete);
        }//onProgressUpdate
    }//BackupTask

}
