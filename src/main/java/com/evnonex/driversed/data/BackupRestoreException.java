package com.evnonex.driversed.data;

/**
 * Thrown when a backup or restore of the application data fails; the message tells why.
 */
public class BackupRestoreException extends Exception
	{
	public BackupRestoreException(String message)
		{
		super(message);
		}
	}
