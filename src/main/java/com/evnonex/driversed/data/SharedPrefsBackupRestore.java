/*
 * Copies every entry of the app's default shared preferences into one serialized Java map in a
 * file under the inherited backupDirectory, and reads such a file back so that it replaces all
 * current preferences. Both directions first check that external storage is mounted and writable
 * or readable, and wrap failures as BackupRestoreException. Restore decodes the file through an
 * ObjectInputStream that refuses any class outside PREFERENCE_CLASSES. The restored values are
 * committed only after the whole map has been read.
 */
package com.evnonex.driversed.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A utility class to backup and restore all the shared preferences to a file on external storage.
 */
public class SharedPrefsBackupRestore extends BackupRestore
	{
	private static final String TAG = "SharedPrefsBkupRestore";

	/**The classes that may appear in a serialized shared preferences map.*/
	private static final Set<String> PREFERENCE_CLASSES = new HashSet<String>(Arrays.asList(
			"java.util.HashMap",
			"java.util.HashSet",
			"java.lang.String",
			"java.lang.Boolean",
			"java.lang.Number",
			"java.lang.Float",
			"java.lang.Integer",
			"java.lang.Long"));

	/**
	 * The BackupRestore constructor receives this class's TAG and can throw
	 * BackupRestoreException. The context and backupDirectory fields used below are inherited from
	 * it.
	 */
	public SharedPrefsBackupRestore(Context context) throws BackupRestoreException
		{
		super(context, TAG);
		}


	@Override
	public void backup(String backupFileName, boolean overwriteExistingWithWarning) throws BackupRestoreException
		{
		OutputStream output = null;
		ObjectOutputStream objectOutput = null;
		String error;

		try
			{
			String state = Environment.getExternalStorageState();
			// Anything other than MEDIA_MOUNTED, such as a read-only mount, stops the backup
			// before a file is opened.
			if (!Environment.MEDIA_MOUNTED.equals(state))
				{
				error = "Unable to access external storage!";
				Log.e(TAG, error);
				throw new BackupRestoreException(error + " External Storage State was: " + state);
				}
			if (!Environment.getExternalStorageDirectory().canWrite())
				{
				error = "Unable to write to external storage!";
				Log.e(TAG, error);
				throw new BackupRestoreException(error + " External Storage State was: " + state);
				}

			// The file name is appended to the backup directory, so "prefs.bak" becomes
			// "<backupDirectory>/prefs.bak". FileOutputStream creates the file or truncates an
			// existing one.
			String backupFilePath = backupDirectory.getAbsolutePath() + "/" + backupFileName;
			File backupFile = new File(backupFilePath);
			output = new FileOutputStream(backupFile);
			objectOutput = new ObjectOutputStream(output);

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			// getAll maps each key to a Boolean, Float, Integer, Long, String or Set of Strings.
			// The whole map is written as a single object, which restore reads back with one
			// readObject call.
			Map<String, ?> keyValuesMap = sharedPreferences.getAll();
			objectOutput.writeObject(keyValuesMap);
			}
		catch (Exception ex)
			{
			error = "Error backing up shared preferences to file: '" + backupFileName + "'";
			Log.e(TAG, error, ex);
			throw new BackupRestoreException(error + " -- " + ex.getMessage());
			}
		finally
			{
	    	try
		    	{
		        // Closing the ObjectOutputStream flushes its buffered bytes to the
		        // FileOutputStream beneath it and closes that stream as well.
		        if (objectOutput != null) objectOutput.close();
		    	}
			catch (IOException ex)
				{
				error = "Error closing shared preferences backup file: '" + backupFileName + "'";
				Log.e(TAG, error, ex);
				throw new BackupRestoreException(error + " -- " + ex.getMessage());
				}
			}
		}


	@SuppressWarnings("unchecked")
	@Override
	public void restore(String backupFileName, boolean overwriteExistingWithWarning) throws BackupRestoreException
		{
		ObjectInputStream input = null;
		InputStream inputStream = null;
		String error;
		try
			{
			String state = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(state))
				{
				error = "Unable to access external storage!";
				Log.e(TAG, error);
				throw new BackupRestoreException(error + " External Storage State was: " + state);
				}
			// Restore only needs read access, so a mounted storage that cannot be written still
			// passes this check.
			if (!Environment.getExternalStorageDirectory().canRead())
				{
				error = "Unable to read from external storage!";
				Log.e(TAG, error);
				throw new BackupRestoreException(error + " External Storage State was: " + state);
				}

			String backupFilePath = backupDirectory.getAbsolutePath() + "/" + backupFileName;
			File backupFile = new File(backupFilePath);
			inputStream = new FileInputStream(backupFile);
			input = new ObjectInputStream(inputStream)
				{
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
					{
					// ObjectInputStream calls resolveClass for every class descriptor in the
					// stream, superclasses included, which is why java.lang.Number is listed for
					// the Integer, Long and Float values. Any other name raises
					// InvalidClassException, which the catch below turns into
					// BackupRestoreException.
					if (!PREFERENCE_CLASSES.contains(desc.getName()))
						{
						throw new InvalidClassException(desc.getName(), "Unexpected class in shared preferences backup");
						}
					return super.resolveClass(desc);
					}
				};

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor prefEdit = sharedPreferences.edit();
			// An Editor's clear takes effect only on commit. Keys missing from the backup are then
			// removed, but if reading fails, commit is never reached and the current preferences
			// stay as they are.
			prefEdit.clear();

			// Only add the values to the shared preference if the backed up preference values were able to be read
			Map<String, ?> backedUpPreferences = (Map<String, ?>) input.readObject();
			for (Map.Entry<String, ?> sharedPreferenceEntry: backedUpPreferences.entrySet())
				{
				Object value = sharedPreferenceEntry.getValue();
				String key = sharedPreferenceEntry.getKey();
				// Each value is stored with the put method that matches its runtime type, so an
				// Integer stays an int preference rather than a long. Entries of any other type
				// are skipped.
				if (value instanceof Boolean) prefEdit.putBoolean(key, ((Boolean) value).booleanValue());
				else if (value instanceof Float) prefEdit.putFloat(key, ((Float) value).floatValue());
				else if (value instanceof Integer) prefEdit.putInt(key, ((Integer) value).intValue());
				else if (value instanceof Long) prefEdit.putLong(key, ((Long) value).longValue());
				else if (value instanceof String) prefEdit.putString(key, ((String)value));
				else if (value instanceof Set) prefEdit.putStringSet(key, ((Set<String>)value));
				}

			//Commit the changes to the in-memory and in-disk shared preferences.
			prefEdit.commit();
			}
		catch (Exception ex)
			{
			error = "Error restoring shared preferences from file: '" + backupFileName + "'";
			// Any failure from opening, class checking, reading or casting ends here before commit
			// runs.
			Log.e(TAG, error);
			throw new BackupRestoreException(error + " : " + ex.getMessage());
			}
		finally
			{
	    	try
		    	{
		        // Closing the ObjectInputStream also closes inputStream. The else branch covers an
		        // ObjectInputStream constructor that failed, for example on a bad stream header,
		        // after the file had already been opened.
		        if (input != null) input.close();
		        else if (inputStream != null) inputStream.close();
		    	}
			catch (IOException ex)
				{
				error = "Error closing shared preferences backup file: '" + backupFileName + "'";
				Log.e(TAG, error, ex);
				throw new BackupRestoreException(error + " -- " + ex.getMessage());
				}
			}
		}
	}
