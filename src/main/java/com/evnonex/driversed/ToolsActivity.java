/*
 * Shows a tools screen whose buttons open the preferences screen after a notice, open the backup
 * and restore screens, or build and email a diagnostics file after the user confirms. The
 * diagnostics path runs on an AsyncTask: doInBackground zips the backup directory's files into
 * "diags.file" in that same directory, and then onPostExecute decides what to show on the UI
 * thread. The two phases communicate only through the zipFile field and the task's error field, so
 * a non-null zipFile after the background step is the signal that a file is ready to send.
 */
package com.evnonex.driversed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.evnonex.driversed.data.DBBackupRestore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ToolsActivity extends Activity {
	private static final String TAG = ToolsActivity.class.getSimpleName();
	/**
	 * Written by the background task and read in onPostExecute; null means there is nothing to
	 * send, either because no backed-up database was found or because zipping failed.
	 */
	private File zipFile;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tools);

		String appVersion = AboutActivity.getAppVersion(getPackageManager(), getPackageName());
		// The title is the app name, then " v" with the version, then " - TOOLS".
		String appTitle = getResources().getString(R.string.app_name) + " v" + appVersion + " - TOOLS";
        setTitle(appTitle);

        Button prefsButton = (Button) findViewById(R.id.prefs_button);
        prefsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					
    			        switch (which){
					        // Only OK is offered, so the notice must be acknowledged before the
					        // preferences screen opens.
					        case DialogInterface.BUTTON_POSITIVE:
		            			Intent intent = new Intent(ToolsActivity.this, DriversEdPrefs.class);
		            			startActivity(intent);
					        	break;
					
					        case DialogInterface.BUTTON_NEGATIVE:
					            break;
			        	}
    				}
    			};
        		AlertDialog.Builder dialogBuilder	= new AlertDialog.Builder(ToolsActivity.this);
    			dialogBuilder.setMessage("These preferences only take effect for students who have no location (state) setting.\n\nOnce a student's location is set, state laws for that location will automatically be used for desired driving times.\n\nTo set and/or change a student's location, select the student, press the EDIT STUDENT button, select the desired State, and press SAVE.").setTitle(" PLEASE NOTE").setIcon(R.drawable.about)
    				.setPositiveButton("OK", dialogClickListener)
    				.show();
            }
        });

        Button backupButton = (Button) findViewById(R.id.backup_button);
        backupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
    			Intent intent = new Intent(ToolsActivity.this, BackupActivity.class);
    			startActivity(intent);
            }
        });

        Button restoreButton = (Button) findViewById(R.id.restore_button);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
    			Intent intent = new Intent(ToolsActivity.this, RestoreActivity.class);
    			startActivity(intent);
            }
        });

        Button diagnoseButton = (Button) findViewById(R.id.diagnose_button);
        diagnoseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					
    			        switch (which){
					        case DialogInterface.BUTTON_POSITIVE:
					    		// The zip runs off the UI thread; its outcome comes back through
					    		// onPostExecute.
					    		new AsyncZipAndSend().execute();
					        	break;
					
					        case DialogInterface.BUTTON_NEGATIVE:
					            break;
			        	}
    				}
    			};
        		AlertDialog.Builder dialogBuilder	= new AlertDialog.Builder(ToolsActivity.this);
    			// YES and NO share one listener; NO only dismisses the dialog and starts nothing.
    			dialogBuilder.setMessage("This tool allows you to send diagnostics information to SAMPLE SOFTWARE, and should be used only by explicit request, in response to a plea for help on your part.\n\nDo you wish to continue?").setTitle(" WARNING").setIcon(R.drawable.warning)
    				.setPositiveButton("YES", dialogClickListener)
    				.setNegativeButton("NO", dialogClickListener)
    				.show();
            }
        });

	}

    /**
     * Takes no input and returns no value; the result is carried by zipFile and error instead.
     */
    private class AsyncZipAndSend extends AsyncTask<Void, Void, Void> {
    	/**
    	 * Holds the exception text if zipping fails and stays null otherwise, which lets
    	 * onPostExecute tell a failure apart from a missing backup.
    	 */
    	private String error;
    	
		@Override
		protected Void doInBackground(Void... params) {

			ZipOutputStream zos = null;
			FileInputStream fis = null;
			// Cleared first so that a file from an earlier run is not offered again when no backup
			// exists now.
			try {zipFile = null;
				DBBackupRestore dbBackupRestore = new DBBackupRestore(ToolsActivity.this);
				// A zip is built only when a backup of driversed.db is present; otherwise zipFile
				// stays null and the user is asked to back up first.
				if (dbBackupRestore.backupFileExists("driversed.db")) {

		    		final String backupLocation = dbBackupRestore.getBackupLocation();
	    	        zipFile = new File(backupLocation + "/diags.file");
	
	    	        zos = new ZipOutputStream(new FileOutputStream(zipFile));

		    		File[] backupFiles = new File(backupLocation).listFiles();
		    		for (int ii=0 ; ii < backupFiles.length; ++ii) {
		    			// The output file sits in the same directory it lists, so it is skipped to
		    			// avoid zipping the file while it is being written.
		    			if (backupFiles[ii].getName().equals(zipFile.getName())) continue;
		    			// Called once per file, so three backup files produce three "please wait"
		    			// toasts on the UI thread.
		    			publishProgress(null);
	    	            byte[] buffer = new byte[1024];
	    	            fis = new FileInputStream(backupFiles[ii]);
	    	            zos.putNextEntry(new ZipEntry(backupFiles[ii].getName()));
	    	            int length;
	    	            // Copies in 1024-byte chunks; read returns -1 at end of file, which ends
	    	            // the loop.
	    	            while ((length = fis.read(buffer)) > 0) {
	    	              zos.write(buffer, 0, length);
	    	            }
	    	            zos.closeEntry();
	    	            // Each input stream is closed before the next file is opened, so only one
	    	            // is open at a time.
	    	            fis.close();
		    		}
		    		zos.close();	
				}

			} catch(Exception e) {
				// Any exception discards the file reference, so a partly written zip is never
				// offered for sending.
				zipFile = null;
				error = e.toString();
    			Log.e(TAG, error);
			} finally {
				// Closes whichever streams an exception left open; errors while closing are
				// ignored because the outcome has already been recorded.
				try {
					if (fis != null) fis.close();
					if (zos != null) zos.close();
				} catch (IOException e) {}
			}

			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... progress) {
			Toast.makeText(ToolsActivity.this, "Creating diagnostics file. Please wait...", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPostExecute(Void result) {

			// Non-null here means every entry was written and the zip was closed without error.
			if (zipFile != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ToolsActivity.this);
				builder.setMessage("When your email app opens, please press the send button. Thank you.")
					.setTitle(" NOTICE").setIcon(R.drawable.about)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/html");
						intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@sample.example"});
						intent.putExtra(Intent.EXTRA_SUBJECT, "DriversEd v2.2 Diagnostics");
						intent.putExtra(Intent.EXTRA_TEXT, "Diagnostics file enclosed.");					
						// The zip is attached as a file URI built from zipFile.
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zipFile));
						try {
					    	// On KitKat and later the send intent is started directly; earlier
					    	// versions wrap it in a chooser titled "EMAIL DIAGNOSTICS".
					    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								startActivity(intent);
					    	} else {
					        	startActivity(Intent.createChooser(intent, "EMAIL DIAGNOSTICS"));
					    	}

						} catch(ActivityNotFoundException e) {
							// Reached when no installed app can handle the send intent.
							Toast.makeText(ToolsActivity.this, "PROBLEM: You must first set up an email account on your device!", Toast.LENGTH_LONG).show();

						}
					}

					});

				AlertDialog alert = builder.create();
				alert.show();


			} else {
	        	// The listener does nothing, so OK only dismisses the dialog.
	        	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {}
    			};
        		AlertDialog.Builder dialogBuilder	= new AlertDialog.Builder(ToolsActivity.this);
    			// With error set, the message shows the exception text; with error null, the cause
    			// was a missing backup, so the user is asked to back up application data first.
    			dialogBuilder.setMessage(error != null ? "Unable to create the diagnostics file: " + error : "Please BACKUP APPLICATION DATA prior to sending diagnostics. Thank you.").setTitle(" PROBLEM").setIcon(R.drawable.warning)
    				.setPositiveButton("OK", dialogClickListener)
    				.show();
			}
		}
    }

}
