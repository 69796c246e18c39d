package com.evnonex.driversed.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evnonex.driversed.data.Session.SessionItem;
import com.evnonex.driversed.data.Student.StudentItem;

import java.util.ArrayList;
import java.util.List;

/**Performs the database operations on the student and session tables for the two content
 * providers and for the screens that read sessions directly. */
public class DAO
	{
	/**The helper for the driversed database used by the provider operations.*/
	private DatabaseHelper dbHelper;


	public DAO(Context context)
		{
		dbHelper = new DatabaseHelper(context);
		}


	public Cursor queryStudent(String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		return db.query(StudentItem.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
		}


	public Cursor queryStudentById(long id, String[] projection)
		{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		return db.query(StudentItem.TABLE_NAME, projection, StudentItem._ID + "=?",
				new String[] { String.valueOf(id) }, null, null, null);
		}


	/**Inserts a student row; null values insert an empty row (name NULL) to be filled in later.
	 * @return the new row id, or -1 if the insert failed */
	public long insertStudent(ContentValues values)
		{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.insert(StudentItem.TABLE_NAME, StudentItem.COLUMN_NAME_NAME, values);
		}


	public int updateStudent(ContentValues values, String selection, String[] selectionArgs)
		{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.update(StudentItem.TABLE_NAME, values, selection, selectionArgs);
		}


	public int updateStudentById(long id, ContentValues values)
		{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.update(StudentItem.TABLE_NAME, values, StudentItem._ID + "=?",
				new String[] { String.valueOf(id) });
		}


	public int deleteStudent(String selection, String[] selectionArgs)
		{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.delete(StudentItem.TABLE_NAME, selection, selectionArgs);
		}


	/**Deletes the student; its sessions go with it (ON DELETE CASCADE).*/
	public int deleteStudentById(long id)
		{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.delete(StudentItem.TABLE_NAME, StudentItem._ID + "=?",
				new String[] { String.valueOf(id) });
		}


	public Cursor querySession(String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		return db.query(SessionItem.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
		}


	public Cursor querySessionById(long id, String[] projection)
		{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		return db.query(SessionItem.TABLE_NAME, projection, SessionItem._ID + "=?",
				new String[] { String.valueOf(id) }, null, null, null);
		}


	/**@return the new row id, or -1 if the insert failed */
	public long insertSession(ContentValues values)
		{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.insert(SessionItem.TABLE_NAME, SessionItem.COLUMN_NAME_STOP_TIME, values);
		}


	public int updateSession(ContentValues values, String selection, String[] selectionArgs)
		{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.update(SessionItem.TABLE_NAME, values, selection, selectionArgs);
		}


	public int updateSessionById(long id, ContentValues values)
		{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.update(SessionItem.TABLE_NAME, values, SessionItem._ID + "=?",
				new String[] { String.valueOf(id) });
		}


	public int deleteSession(String selection, String[] selectionArgs)
		{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.delete(SessionItem.TABLE_NAME, selection, selectionArgs);
		}


	public int deleteSessionById(long id)
		{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.delete(SessionItem.TABLE_NAME, SessionItem._ID + "=?",
				new String[] { String.valueOf(id) });
		}


	/**Reads the student's sessions, in start time order, through the passed in helper. Each
	 * Session parses its start and stop time strings; a NULL session_code reads as 0. */
	public List<Session> getSessionList(long studentId, DatabaseHelper dbHelper)
		{
		List<Session> sessionList = new ArrayList<Session>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(SessionItem.TABLE_NAME, SessionItem.FULL_PROJECTION,
				SessionItem.COLUMN_NAME_STUDENT_ID + "=?", new String[] { String.valueOf(studentId) },
				null, null, SessionItem.DEFAULT_SORT_ORDER);
		while (cursor.moveToNext())
			{
			sessionList.add(new Session(
					cursor.getLong(cursor.getColumnIndexOrThrow(SessionItem._ID)),
					cursor.getLong(cursor.getColumnIndexOrThrow(SessionItem.COLUMN_NAME_STUDENT_ID)),
					cursor.getString(cursor.getColumnIndexOrThrow(SessionItem.COLUMN_NAME_START_TIME)),
					cursor.getString(cursor.getColumnIndexOrThrow(SessionItem.COLUMN_NAME_STOP_TIME)),
					cursor.getInt(cursor.getColumnIndexOrThrow(SessionItem.COLUMN_NAME_SESSION_CODE)),
					cursor.getString(cursor.getColumnIndexOrThrow(SessionItem.COLUMN_NAME_TZ))));
			}
		cursor.close();
		db.close();
		return sessionList;
		}


	/**@return the student's open session (stop_time NULL), the earliest if there are several;
	 * null if there is none. */
	public Session getCurrentSession(long studentId, DatabaseHelper dbHelper)
		{
		for (Session session : getSessionList(studentId, dbHelper))
			{
			if (session.getStopTime() == null) return session;
			}
		return null;
		}


	/**Writes stopTime into every open session (stop_time NULL) of the student.*/
	public void closeAllSessions(long studentId, String stopTime)
		{
		ContentValues values = new ContentValues();
		values.put(SessionItem.COLUMN_NAME_STOP_TIME, stopTime);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update(SessionItem.TABLE_NAME, values,
				SessionItem.COLUMN_NAME_STUDENT_ID + "=? and " + SessionItem.COLUMN_NAME_STOP_TIME + " is NULL",
				new String[] { String.valueOf(studentId) });
		}


	/**For testing.*/
	public DatabaseHelper getDbHelperForTest()
		{
		return dbHelper;
		}
	}
