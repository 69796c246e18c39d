package com.evnonex.driversed.data;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A utility class to backup and restore the app's database files (the database and its journal)
 * to files of the same name on external storage.
 */
public class DBBackupRestore extends BackupRestore
	{
	private static final String TAG = "DBBackupRestore";

	public DBBackupRestore(Context context) throws BackupRestoreException
		{
		super(context, TAG);
		}


	/**Copies the named database file into the backup folder. A database file that does not exist
	 * (the journal, usually) is skipped.*/
	@Override
	public void backup(String backupFileName, boolean overwriteExistingWithWarning) throws BackupRestoreException
		{
		InputStream input = null;
		OutputStream output = null;
		String error;

		try
			{
			checkExternalStorage(true);

			File databaseFile = context.getDatabasePath(backupFileName);
			if (!databaseFile.exists())
				{
				Log.i(TAG, "No database file '" + backupFileName + "' to back up, skipped.");
				return;
				}

			// Rows committed to a write-ahead log are not in the database file until a checkpoint.
			checkpoint();

			input = new FileInputStream(databaseFile);
			output = new FileOutputStream(new File(backupDirectory, backupFileName));
			copy(input, output);
			}
		catch (Exception ex)
			{
			error = "Error backing up database to file: '" + backupFileName + "'";
			Log.e(TAG, error, ex);
			throw new BackupRestoreException(error + " -- " + ex.getMessage());
			}
		finally
			{
			try
				{
				if (input != null) input.close();
				if (output != null) output.close();
				}
			catch (IOException ex)
				{
				error = "Error closing database backup file: '" + backupFileName + "'";
				Log.e(TAG, error, ex);
				throw new BackupRestoreException(error + " -- " + ex.getMessage());
				}
			}
		}


	/**Copies the named file from the backup folder over the database file of that name, in place,
	 * so that the connections the content providers hold open read the restored data.*/
	@Override
	public void restore(String backupFileName, boolean overwriteExistingWithWarning) throws BackupRestoreException
		{
		InputStream input = null;
		OutputStream output = null;
		String error;

		try
			{
			checkExternalStorage(false);

			input = new FileInputStream(new File(backupDirectory, backupFileName));

			// Empties any write-ahead log before the file is replaced, so that no page in the log
			// shadows the restored file and every open connection reads the database file anew.
			checkpoint();

			output = new FileOutputStream(context.getDatabasePath(backupFileName));
			copy(input, output);
			}
		catch (Exception ex)
			{
			error = "Error restoring database from file: '" + backupFileName + "'";
			Log.e(TAG, error);
			throw new BackupRestoreException(error + " : " + ex.getMessage());
			}
		finally
			{
			try
				{
				if (input != null) input.close();
				if (output != null) output.close();
				}
			catch (IOException ex)
				{
				error = "Error closing database backup file: '" + backupFileName + "'";
				Log.e(TAG, error, ex);
				throw new BackupRestoreException(error + " -- " + ex.getMessage());
				}
			}
		}


	/**Throws, with SharedPrefsBackupRestore's messages, unless external storage is mounted and can
	 * be written (forWriting) or read.*/
	private static void checkExternalStorage(boolean forWriting) throws BackupRestoreException
		{
		String state = Environment.getExternalStorageState();
		String error = null;
		if (!Environment.MEDIA_MOUNTED.equals(state))
			error = "Unable to access external storage!";
		else if (forWriting && !Environment.getExternalStorageDirectory().canWrite())
			error = "Unable to write to external storage!";
		else if (!forWriting && !Environment.getExternalStorageDirectory().canRead())
			error = "Unable to read from external storage!";
		if (error != null)
			{
			Log.e(TAG, error);
			throw new BackupRestoreException(error + " External Storage State was: " + state);
			}
		}


	/**Copies every page of the write-ahead log into the database file and truncates the log, when
	 * SQLite runs in WAL mode; in a rollback journal mode there is nothing to do.*/
	private void checkpoint()
		{
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		DatabaseUtils.longForQuery(dbHelper.getWritableDatabase(), "PRAGMA wal_checkpoint(TRUNCATE)", null);
		dbHelper.close();
		}


	private static void copy(InputStream input, OutputStream output) throws IOException
		{
		byte[] buffer = new byte[8192];
		int length;
		while ((length = input.read(buffer)) > 0)
			{
			output.write(buffer, 0, length);
			}
		}
	}
