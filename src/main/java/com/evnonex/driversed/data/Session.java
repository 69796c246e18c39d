package com.evnonex.driversed.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.evnonex.driversed.StudentActivity;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

/**Provides data contract constraints and helpers for the "session" database table and
 * content URIs. **/

public final class Session implements Serializable
	{
	public static final String AUTHORITY = "com.evnonex.driversed.session";
	private static final long serialVersionUID = 1904860218630363825L;
	private static final String TAG = "Session";

	public Long sessionId;
	public Long studentId;
	public String startTime;
	public String stopTime;
	public Integer sessionCode;
	public String timeZoneString;
	private Date startDate;
	private Date stopDate;
	private TimeZone timeZone;


	@Override
	public String toString()
		{
		String result =  "ID:" + sessionId;

		result += " STUDENT:" + studentId;
		result += " " + startTime;
		result += " -- " + stopTime;
		result += " CODE:" + sessionCode;
		result += " TZ:" + timeZoneString;

		return result;
		}


	/**Builds a Session object from the data in the passed in ContentValues.*/
	public Session(ContentValues contentValues)
		{
		sessionId = contentValues.getAsLong(SessionItem._ID);
		studentId = contentValues.getAsLong(SessionItem.COLUMN_NAME_STUDENT_ID);
		startTime = contentValues.getAsString(SessionItem.COLUMN_NAME_START_TIME);
		stopTime = contentValues.getAsString(SessionItem.COLUMN_NAME_STOP_TIME);
		sessionCode = contentValues.getAsInteger(SessionItem.COLUMN_NAME_SESSION_CODE);
		timeZoneString = contentValues.getAsString(SessionItem.COLUMN_NAME_TZ);
		}


	/**Builds a Session object from the passed in data. The startDate and stopDate will be calculated
	 * from the passed-in startTime and stopTime strings; and the time zone will be looked up
	 * from the passed in timeZone string. */
	public Session(long sessionId, long studentId, String startTime, String stopTime, int sessionCode, String timeZoneString)
		{
		this.sessionId = sessionId;
		this.studentId = studentId;
		this.startTime = startTime;
		this.stopTime =stopTime;
		try
			{
			if (startTime != null) this.startDate = StudentActivity.SESSION_DATE_FORMAT.parse(startTime);
			if (stopTime != null) this.stopDate = StudentActivity.SESSION_DATE_FORMAT.parse(stopTime);
			}
		catch (ParseException ex)
			{
			Log.e(TAG, "ParseException in Session constructor: " + ex);
			}
		this.sessionCode = sessionCode;
		this.timeZoneString = timeZoneString;

		if (timeZoneString == null || "[local]".equals(timeZoneString))	this.timeZone = TimeZone.getDefault();
		else this.timeZone = TimeZone.getTimeZone("US/" + timeZoneString);
		}


	/**Builds a Session object from the passed in data. The startTime and stopTime strings will be calculated
	 * from the passed-in startDate and stopDate; and the time zone will be looked up
	 * from the passed in timeZone string. */
	public Session(Long sessionId, Long studentId, Date startDate, Date stopDate, int sessionCode,
	               String timeZoneString)
		{
		this.sessionId = sessionId;
		this.studentId = studentId;

		this.startDate = startDate;
		this.stopDate = stopDate;

		if (startDate != null) this.startTime = StudentActivity.SESSION_DATE_FORMAT.format(startDate);
		if (stopDate != null) this.stopTime = StudentActivity.SESSION_DATE_FORMAT.format(stopDate);

		this.sessionCode = sessionCode;
		this.timeZoneString = timeZoneString;

		if (timeZoneString == null || "[local]".equals(timeZoneString)) this.timeZone = TimeZone.getDefault();
		else this.timeZone = TimeZone.getTimeZone("US/" + timeZoneString);
		}


	public ContentValues getContentValues()
		{
		ContentValues contentValues = new ContentValues();

		contentValues.put(SessionItem.COLUMN_NAME_STUDENT_ID, this.studentId);
		contentValues.put(SessionItem.COLUMN_NAME_START_TIME, this.startTime);
		contentValues.put(SessionItem.COLUMN_NAME_STOP_TIME, this.stopTime);
		contentValues.put(SessionItem.COLUMN_NAME_SESSION_CODE, this.sessionCode);
		contentValues.put(SessionItem.COLUMN_NAME_TZ, this.timeZoneString);

		return contentValues;
		}


	public Long getSessionId()
		{
		return sessionId;
		}


	public Long getStudentId()
		{
		return studentId;
		}


	public Date getStartDate()
		{
		return startDate;
		}


	public Date getStopDate()
		{
		return stopDate;
		}


	public Integer getSessionCode()
		{
		return sessionCode;
		}


	public String getStartTime()
		{
		return startTime;
		}


	public String getStopTime()
		{
		return stopTime;
		}


	/**Calling setStopDate(null) will set the db and text stopTime to the empty string.*/
	public void setStopDate(Date stopDate)
		{
		this.stopDate = stopDate;
		if (stopDate == null) this.stopTime = "";
		else stopTime = StudentActivity.SESSION_DATE_FORMAT.format(stopDate);
		}


	/**Calling setStartDate(null) will set the db and text startTime to the empty string.*/
	public void setStartDate(Date startDate)
		{
		this.startDate = startDate;
		if (startDate == null) this.startTime = "";
		else startTime = StudentActivity.SESSION_DATE_FORMAT.format(startDate);
		}


	/**@param timeZone - if null, then the time zone string will be set to "[local]".*/
	public void setTimezone(TimeZone timeZone)
		{
		this.timeZone = timeZone;
		if (timeZone == null) timeZoneString = "[local]";
		else
			{
			timeZoneString = timeZone.getID().substring(3);
			}
		}


	public TimeZone getTimezone()
		{
		return timeZone;
		}


	/**The SessionItem class that defines the data contract for the session table in the driversed
	 * database. Used for accessing the Content Provider. */
	public static final class SessionItem implements BaseColumns
		{
		private SessionItem() {}
		private static final String SCHEME = "content://";
		private static final String PATH_SESSION = "/session";
		private static final String PATH_SESSION_ID = "/session/";
		public static final int SESSION_ID_PATH_POSITION = 1;

		/**The unique ID for a row.<P>TYPE: INTEGER */
		public static final String COLUMN_NAME_ID = "_id";

		/**One of the SessionCode enum values below.<P>TYPE: INTEGER */
		public static final String COLUMN_NAME_SESSION_CODE = "session_code";

		public static final String TABLE_NAME = "session";

		/**The database table column with the start time of a session.<P>TYPE: TEXT */
		public static final String COLUMN_NAME_START_TIME = "start_time";

		/**The database table column with the stop time of a session.<P>TYPE: TEXT */
		public static final String COLUMN_NAME_STOP_TIME = "stop_time";

		/**The database table column containing the student ID of the student who is
		 * completing this session.<P>TYPE: INTEGER */
		public static final String COLUMN_NAME_STUDENT_ID = "student_id";

		/**The time zone string for this session.<P>TYPE: TEXT */
		public static final String COLUMN_NAME_TZ = "tz";

		/** The MIME type of {@link #CONTENT_URI} providing a directory of sessions. */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.evnonex.driversed.session";

		/** The MIME type of a {@link #CONTENT_URI} sub-directory of a single session. */
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.evnonex.driversed.session";

		/**The content URI for this table. */
		public static final Uri CONTENT_URI =
				Uri.parse(SCHEME + AUTHORITY + PATH_SESSION);

		/**The content URI base for a single session. Callers must append a numeric session id to this Uri to retrieve a session */
		public static final Uri CONTENT_ID_URI_BASE =
				Uri.parse(SCHEME + AUTHORITY + PATH_SESSION_ID);

		/**The default sort order for this table. */
		public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_START_TIME + " ASC";

		/**
		 * A projection of all columns in the session table.
		 */
		public static final String[] FULL_PROJECTION = new String[] {
				_ID,
				COLUMN_NAME_STUDENT_ID,
				COLUMN_NAME_START_TIME,
				COLUMN_NAME_STOP_TIME,
				COLUMN_NAME_SESSION_CODE,
				COLUMN_NAME_TZ
				};


		/**A projection of the column that can be browsed in the UI (e.g. in a list). */
		public static final String[] LIST_PROJECTION = new String[] {
				COLUMN_NAME_START_TIME,
				};


		public enum SessionCode
			{
			NO_STATE(0),
			/**This code denotes a session that was cancelled due to weather or some other reason.*/
			INCLEMENT(1 << 0),
			RESERVED(1 << 4),
			/**Not scheduled yet.*/
			UNAVALABLE(1 << 28);

			private final int sessionCode;


			SessionCode(int sessionCode)
				{
				this.sessionCode = sessionCode;
				}
			}
		}
	}
