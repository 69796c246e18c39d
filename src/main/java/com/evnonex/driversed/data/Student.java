package com.evnonex.driversed.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.Serializable;

public final class Student implements Serializable{
	private static final long serialVersionUID = -717560324490991192L;

	//////////////////////////////
    // Content Provider definitions
    //

    // The name of our provider's authority.
    public static final String AUTHORITY = "com.evnonex.driversed.student";

    public static final class StudentItem implements BaseColumns
    {
        ///////////////////
        // URI definitions

        /** The scheme part for this provider's URI */
        private static final String SCHEME = ContentResolver.SCHEME_CONTENT + "://";

        /** Path parts for the URIs (full scheme and authority, no record id, is preceded by this) */
        private static final String PATH_STUDENT    = "/student";
        private static final String PATH_STUDENT_ID = "/student/";

        /** 0-relative position of a student ID segment in the path part of a student ID URI */
        public static final int STUDENT_ID_PATH_POSITION = 1;

        /** The content URI for this table. */
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_STUDENT);

        /** The content URI base for a single student. Callers must
         * append a numeric student id to this Uri to retrieve a student
         */
        public static final Uri CONTENT_ID_URI_BASE
                = Uri.parse(SCHEME + AUTHORITY + PATH_STUDENT_ID);

        /** The MIME type of {@link #CONTENT_URI} providing a directory of students. */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE+"/vnd.evnonex."
        		+"driversed.student";

        /** The MIME type of a {@link #CONTENT_URI} sub-directory of a single student. */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE+"/vnd.evnonex."
        		+"driversed.student";

        /////////////////////////////////
        // Table metadata : Table Columns
        public static final String TABLE_NAME 			        = "student";
        public static final String COLUMN_NAME_ID 				= "_id";
        public static final String COLUMN_NAME_NAME 			= "name";
        public static final String COLUMN_NAME_PERMIT_NUM 		= "permit_num";
        public static final String COLUMN_NAME_STATE			= "state";
        public static final String COLUMN_NAME_DOB 				= "dob";
        public static final String COLUMN_NAME_EMAIL 			= "email";
        public static final String COLUMN_NAME_DEFAULT_TZ 		= "def_tz";

        // Content provider sort order definition.
        public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_NAME+" ASC";

        // Content provider query projection definitions
        public static final String[] FULL_PROJECTION  =
                {
                        COLUMN_NAME_ID,
                        COLUMN_NAME_NAME,
                        COLUMN_NAME_PERMIT_NUM,
                        COLUMN_NAME_STATE,
                        COLUMN_NAME_DOB,
                        COLUMN_NAME_EMAIL,
                        COLUMN_NAME_DEFAULT_TZ
                };
        public static final String[] LIST_PROJECTION =
                {
                        COLUMN_NAME_ID,
                        COLUMN_NAME_NAME
                };

        // seal this so users can't actually construct an instance of it...
        private StudentItem() {}
    }

	public String name;
	public String permitNumber;
	public String state;
	public String dob;
	public String email;
	public String defTimeZoneString;

    public Student(ContentValues cv)
    {
        this.name = cv.getAsString(StudentItem.COLUMN_NAME_NAME);
        this.permitNumber = cv.getAsString(StudentItem.COLUMN_NAME_PERMIT_NUM);
        this.state = cv.getAsString(StudentItem.COLUMN_NAME_STATE);
        this.dob = cv.getAsString(StudentItem.COLUMN_NAME_DOB);
        this.email = cv.getAsString(StudentItem.COLUMN_NAME_EMAIL);
        this.defTimeZoneString = cv.getAsString(StudentItem.COLUMN_NAME_DEFAULT_TZ);
    }

	public Student(String name, String permitNumber, String state,
			String dob, String email, String defaultTimeZoneString)
    {
		this.name = name;
		this.permitNumber = permitNumber;
		this.state = state;
		this.dob = dob;
		this.email = email;
		this.defTimeZoneString = defaultTimeZoneString;
	}

    public ContentValues getContentValues()
    {
        ContentValues value = new ContentValues();
        value.put(StudentItem.COLUMN_NAME_NAME, name);
        value.put(StudentItem.COLUMN_NAME_PERMIT_NUM, permitNumber);
        value.put(StudentItem.COLUMN_NAME_STATE, state);
        value.put(StudentItem.COLUMN_NAME_DOB, dob);
        value.put(StudentItem.COLUMN_NAME_EMAIL, email);
        value.put(StudentItem.COLUMN_NAME_DEFAULT_TZ, defTimeZoneString);
        return value;
    }
}
