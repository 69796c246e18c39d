/*
 * Opens the app's SQLite database file at schema version 2 and creates the student and session
 * tables on first use. SQLiteOpenHelper calls onCreate for a new database and onUpgrade when the
 * stored version is older, then calls onOpen. onOpen turns on foreign keys for each writable
 * connection, so deleting a student also deletes that student's sessions. Upgrading from version 1
 * adds the columns that a fresh version-2 database gets from the CREATE statements.
 */
package com.evnonex.driversed.data;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evnonex.driversed.data.Session.SessionItem;

public class DatabaseHelper extends SQLiteOpenHelper
{
    private static final String TAG = "DatabaseHelper";

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored version as
     * oldVersion, so every new value needs a matching case in the switch there.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String DATABASE_NAME = "driversed.db";
    /**
     * The three version-2 statements add to a version-1 database exactly the columns that
     * STUDENT_TABLE_CREATE and SESSION_TABLE_CREATE already contain, so fresh and upgraded
     * databases end up with the same columns.
     */
    private static final String DATABASE_UPGRADE_TO_VERSION_2_A =
            "ALTER TABLE " + "student" + " ADD " + "def_tz" + " TEXT DEFAULT NULL;";
    private static final String DATABASE_UPGRADE_TO_VERSION_2_B =
            "ALTER TABLE " + SessionItem.TABLE_NAME + " ADD " + SessionItem.COLUMN_NAME_SESSION_CODE + " INTEGER DEFAULT 0;";
    private static final String DATABASE_UPGRADE_TO_VERSION_2_C =
                    "ALTER TABLE " + SessionItem.TABLE_NAME + " ADD " + SessionItem.COLUMN_NAME_TZ + " TEXT DEFAULT NULL;";

    private static final String STUDENT_TABLE_CREATE =
        "CREATE TABLE " + "student" + " (" +
        "_id" + " INTEGER PRIMARY KEY," +
        "name" + " TEXT, " +
        "permit_num" + " TEXT, " +
        "state" + " TEXT, " +
        "dob" + " TEXT, " +
        "email" + " TEXT, " +
        "def_tz" + " TEXT DEFAULT NULL" +
        ");";

    private static final String SESSION_TABLE_CREATE =
            "CREATE TABLE " + SessionItem.TABLE_NAME + " (" +
                SessionItem._ID + " INTEGER PRIMARY KEY," +
                SessionItem.COLUMN_NAME_STUDENT_ID + " INTEGER REFERENCES " +
                    "student" + " ON DELETE CASCADE," +
                SessionItem.COLUMN_NAME_START_TIME + " TEXT, " +
                SessionItem.COLUMN_NAME_STOP_TIME + " TEXT," +
                SessionItem.COLUMN_NAME_SESSION_CODE + " INTEGER DEFAULT 0," +
                SessionItem.COLUMN_NAME_TZ + " TEXT DEFAULT NULL" +
            ");";

    public DatabaseHelper(Context context)
        {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

    /**Creates a helper for an in-memory database (no database name).*/
    public DatabaseHelper(Context context, boolean inMemory)
	    {
		// A null name makes SQLiteOpenHelper keep the database in memory, so its contents are lost
		// when it is closed. onCreate still builds both tables.
		super(context, null, null, DATABASE_VERSION);
	    }


	@Override
    public void onCreate(SQLiteDatabase db)
        {
        // Runs only for a database with no stored version, and both tables get their version-2
        // columns directly, so onUpgrade never runs for them.
        db.execSQL(STUDENT_TABLE_CREATE);
        db.execSQL(SESSION_TABLE_CREATE);
        }

	/**Used to enable foreign keys for cascade delete*/
    @Override
	public void onOpen(SQLiteDatabase db)
	    {
	    super.onOpen(db);
	    // In SQLite, foreign key enforcement is per connection and off by default, so it has to be
	    // set on every open; a read-only connection skips it.
	    if (!db.isReadOnly())
	    	{
	    	// Enable foreign key constraints
	    	db.execSQL("PRAGMA foreign_keys=ON;");
	    	}
	    }


	/**Uses the passed in oldVersion to determine what actions to take to upgrade the data
	 * to the passed in newVersion. All the incremental upgrade steps needed to get from
	 * the old version to the new version have to be performed.*/
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        Log.w(TAG, "Upgrading database from " + oldVersion + " to " + newVersion + "...");
        try
	        {
	        // Only oldVersion 1 is handled, and the three ALTER statements run in order to reach
	        // version 2. Any other oldVersion throws IllegalStateException, which passes through
	        // the catch below unchanged.
	        switch (oldVersion)
		        {
		        case 1:
			        Log.w(TAG, "Upgrading database to v2...");
		            db.execSQL(DATABASE_UPGRADE_TO_VERSION_2_A);
		            db.execSQL(DATABASE_UPGRADE_TO_VERSION_2_B);
		            db.execSQL(DATABASE_UPGRADE_TO_VERSION_2_C);
			        Log.w(TAG, "....upgrade to v2 complete.");
		            break;
		        default:
		            throw new IllegalStateException(
		                    "onUpgrade() with unknown oldVersion " + oldVersion);
		        }
	        }
        catch (SQLException ex)
	        {
	        // SQLiteOpenHelper runs onUpgrade inside a transaction, so rethrowing rolls back any
	        // ALTER that already ran, leaves the stored version at oldVersion, and makes the
	        // database open fail.
	        Log.e(TAG, "FATAL: unable to upgrade database -- " + ex.getMessage(), ex);
	        throw ex;
	        }
	    catch (IllegalStateException ex)
		    {
		    throw ex;
		    }
        }
}
