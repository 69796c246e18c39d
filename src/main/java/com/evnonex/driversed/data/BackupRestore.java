package com.evnonex.driversed.data;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * The base of the utility classes that backup and restore application data to files in the
 * app's backup folder on external storage.
 */
public abstract class BackupRestore
	{
	/**The context whose data is backed up and restored.*/
	protected Context context;

	/**The folder on external storage that holds the backup files.*/
	protected File backupDirectory;

	/**Makes the backup folder when it is missing.
	 * @param tag the log tag of the subclass */
	public BackupRestore(Context context, String tag) throws BackupRestoreException
		{
		this.context = context;
		backupDirectory = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
		if (!backupDirectory.isDirectory() && !backupDirectory.mkdirs())
			{
			String error = "Unable to create backup folder: '" + backupDirectory.getAbsolutePath() + "'";
			Log.e(tag, error);
			throw new BackupRestoreException(error);
			}
		}


	/**Copies the named data into the file of that name in the backup folder.*/
	public abstract void backup(String backupFileName, boolean overwriteExistingWithWarning) throws BackupRestoreException;


	/**Puts back the named data from the file of that name in the backup folder.*/
	public abstract void restore(String backupFileName, boolean overwriteExistingWithWarning) throws BackupRestoreException;


	public boolean backupFileExists(String backupFileName)
		{
		return new File(backupDirectory, backupFileName).exists();
		}


	/**@return the path of the backup folder */
	public String getBackupLocation()
		{
		return backupDirectory.getAbsolutePath();
		}
	}
