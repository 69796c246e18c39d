package com.evnonex.driversed;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.evnonex.driversed.data.Age;
import com.evnonex.driversed.data.DatabaseHelper;
import com.evnonex.driversed.data.Session;
import com.evnonex.driversed.data.StateLaws;
import com.evnonex.driversed.data.Student;
import com.evnonex.views.MySpinner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class SessionEntryActivity extends FragmentActivity implements DateUpdater 
{
	private static final String TAG = "StudentEntryActivity";

	private boolean weAreEditingAnExistingSession; // are we editing an existing session (true) or adding a new session (false)?
	private Cursor studentCursor; // cursor used to access the results of the query
	private DatabaseHelper dbHelper; 
	private ContentValues sessionValues;
	private long   studentId;
	private Button cancel;
	private Long   sessionId;	
	private TextView studentName;
	private EditText sessionDateText;
	protected static SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM yyyy");
	private TimePicker sessionStart;
	private TimePicker sessionStop;
	private Date startDate, stopDate;
	private MySpinner  timezoneSpinner;
	private CheckBox   inclementWeatherCheckbox;
	@SuppressWarnings("unused")
	private boolean inclement;
	private StateLaws           stateLaws;
	private String   studentDOBString;
	private Calendar sessionDateCal;
	private boolean  manualEntryCancelled; // set once a new manual entry's CANCEL is confirmed: nothing is stored then

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.session_entry);
		studentName              =                    (TextView) findViewById(R.id.textView_student_name);
		sessionDateText              = (EditText) findViewById(R.id.editText_session_date);
		sessionDateCal = GregorianCalendar.getInstance();
		sessionStart             =                   (TimePicker)  findViewById(R.id.timePicker_session_start);
		sessionStop              =                   (TimePicker)  findViewById(R.id.timePicker_session_stop);
		inclementWeatherCheckbox =                   (CheckBox)    findViewById(R.id.inclement_weather_checkbox);
		timezoneSpinner          =                   (MySpinner)   findViewById(R.id.spinner_timezone);
		sessionStart.setIs24HourView(true);
		sessionStop.setIs24HourView(true);
		studentName.setTypeface(Typeface.DEFAULT_BOLD);

		dbHelper = new DatabaseHelper(this);		
	    this.stateLaws          = (StateLaws)getIntent().getSerializableExtra("stateLaws");
	    if (stateLaws != null && stateLaws.getRequiredSupervisedDrivingInclementWeatherHours() > 0)
	    {
	    	inclementWeatherCheckbox.setVisibility(View.VISIBLE);
	    }
	    else
	    {
	    	inclementWeatherCheckbox.setVisibility(View.INVISIBLE);
	    }
	    studentDOBString        = getIntent().getStringExtra("studentDOBString");
		
		configureCursorForActivity(); // Grab the student id and the student cursor

		
	    // Handle date button click from the UI
	    registerDatePickerHandler(findViewById(R.id.session_editor_scroller));

		// Save session info in database
		Button saveButton = (Button) findViewById(R.id.button_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String errorMessage = validateSession();
				if (errorMessage == null)
				{
					Toast.makeText(SessionEntryActivity.this, "Saving driving session...", Toast.LENGTH_SHORT).show();
					finish();
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(SessionEntryActivity.this);    
					builder.setMessage(errorMessage)
					       .setTitle	 ("  PROBLEM")
					       .setIcon	 (R.drawable.warning)
					       .setCancelable(false)
					       .setPositiveButton("OK"    , new DialogInterface.OnClickListener() 
					       {
					           public void onClick(DialogInterface dialog, int id) 
					           {
					           }
					       });
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});

		// Make sure listener is set after the spinner has been created
		timezoneSpinner.post(new Runnable() {
			@Override public void run() {
				timezoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							String selectedTimezone = timezoneSpinner.getItemAtPosition(position).toString();
							Toast.makeText(SessionEntryActivity.this, "Timezone is " + selectedTimezone, Toast.LENGTH_LONG).show();
						}
						public void onNothingSelected(AdapterView<?> parent) {
						}			
				});
			}
		});

		// Handle Cancel button click
		cancel= (Button) findViewById(R.id.button_cancel);
		cancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				if (weAreEditingAnExistingSession)
				{
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								removeSessionItem();
								finish();
							    break;
	
							case DialogInterface.BUTTON_NEGATIVE:
							    break;
							}
						}
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(SessionEntryActivity.this);        
					builder.setMessage("Are you sure you want to delete this driving session?")
					       .setTitle(" QUESTION")
					       .setIcon(R.drawable.question)
					       .setPositiveButton("Yes", dialogClickListener)
					       .setNegativeButton("No" , dialogClickListener)
					       .show();
				}
				else
				{
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								manualEntryCancelled = true;
								removeSessionItem();
								finish();
							    break;
	
							case DialogInterface.BUTTON_NEGATIVE:
							    break;
							}
						}
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(SessionEntryActivity.this);        
					builder.setMessage("Are you sure you want to cancel the manual entry of this driving session?")
					       .setTitle(" QUESTION")
					       .setIcon(R.drawable.question)
					       .setPositiveButton("Yes", dialogClickListener)
					       .setNegativeButton("No" , dialogClickListener)
					       .show();
				}
			}
		});
	}
	
	private String validateSession()
	{
		// Build a start-time date
		Calendar startDateGetter = new GregorianCalendar();
		startDateGetter.setTime(sessionDateCal.getTime());
		Calendar sessionStartDate = new GregorianCalendar(
			startDateGetter.get(Calendar.YEAR), 
			startDateGetter.get(Calendar.MONTH), 
			startDateGetter.get(Calendar.DAY_OF_MONTH),
			sessionStart.getCurrentHour(),
			sessionStart.getCurrentMinute(),
			startDate == null ? 0 : startDate.getSeconds()
		);
		StudentActivity.SESSION_DATE_FORMAT.format(sessionStartDate.getTime());
		// Build a stop-time date
		Calendar stopDateGetter = new GregorianCalendar();
		stopDateGetter.setTime(sessionDateCal.getTime());
		Calendar sessionStopDate = new GregorianCalendar(
			stopDateGetter.get(Calendar.YEAR), 
			stopDateGetter.get(Calendar.MONTH), 
			stopDateGetter.get(Calendar.DAY_OF_MONTH),
			sessionStop.getCurrentHour(),
			sessionStop.getCurrentMinute(),
			stopDate == null ? 0 : stopDate.getSeconds()
		);
		StudentActivity.SESSION_DATE_FORMAT.format(sessionStopDate.getTime());
		
		// Start date-time must occur BEFORE the stop date-time
		if (sessionStartDate.before(sessionStopDate) == false)
		{
			return "Start Time must occur BEFORE End Time!";
		}
		// No part of the session may be in the future
		else
		{
			Date now = new Date();
			if (sessionStartDate.getTime().after(now) || sessionStopDate.getTime().after(now))
			{
				return "No portion of a manually-entered driving session may occur in the future!";
			}
			
			// Nor may it occur before the student's legal driving age
			if (studentDOBString != null && studentDOBString.length() > 0
					&& Age.validAge(Age.getAgeOnReferenceDateFromDOBDateString(sessionStartDate.getTime(), studentDOBString), stateLaws) == false)
			{
				return "Driving session cannot occur before student's legal driving age ("
						+ stateLaws.getMinAgeYearsLearner() + " years) in " + stateLaws.getStateName();
			}
			
			// Make sure there isn't some overlapping session that we already have (the user should be able to edit a session, so this validation
			//                       should be skipped for the case where the user is attempting to update an already-existing session)
			String overlappingSession = thisSessionOverlapsAnother(sessionStartDate.getTime(), sessionStopDate.getTime());
			if (overlappingSession != null && !(weAreEditingAnExistingSession))
			{
				return overlappingSession;
			}
		}
		
		return null; // everything checks out
	}
	
	/**
	 * Checks the given time span against the student's stored driving sessions.
	 * @return  <tt>String</tt> with details about the overlapping session, if any; <b>null</b> if no overlapping session is found
	 */
	private String thisSessionOverlapsAnother(Date start, Date stop)
	{
		List<Session> sessions = new ArrayList<Session>();
		Cursor cursor = getContentResolver().query(Session.SessionItem.CONTENT_URI, Session.SessionItem.FULL_PROJECTION, "student_id=" + this.studentId, null, "start_time ASC");
		while (cursor.moveToNext())
		{			
			sessions.add(new Session(
					cursor.getLong  (cursor.getColumnIndex("_id"                                         )), 
					cursor.getLong  (cursor.getColumnIndex("student_id"                                  )), 
					cursor.getString(cursor.getColumnIndex("start_time"                                  )),
					cursor.getString(cursor.getColumnIndex("stop_time"                                   )),
					cursor.getInt   (cursor.getColumnIndex("session_code"                                )),
					cursor.getString(cursor.getColumnIndex("tz"                                          ))
			));
		}	
		cursor.close();
		Collections.sort(sessions, new Comparator<Session>(){
		     public int compare(Session a, Session b){
		        return a.getStartTime().compareTo(b.getStartTime());
		     }
		});
		
		// Now that we've WHOLE SET of the sessions that we have so far, let's see if the session under test overlaps with any of them
		  // In ASCENDING ORDER by start time...
		  //   DATE | SESSION
		  //    7   | 11:00 - 12:00
		  //    7   | 13:00 - 14:00
		List<Session> conflictList = new ArrayList<Session>();
		Date now = new Date();
		for (Session s : sessions)
		{
			// The session under test itself, as a pause has already stored it; does NOT OVERLAP
			if (s.sessionId.equals(sessionId))
			{}
			// The new session starts and stops BEFORE the current session starts (or stops as it starts); does NOT OVERLAP
			else if (start.before(s.getStartDate()) && !stop.after(s.getStartDate()))
			{}
			// The new session starts and stops AFTER the current session stops (or starts as it stops); does NOT OVERLAP
			else if (   !start.before(s.getStopDate() == null ? now : s.getStopDate()) 
					  &&  stop.after(s.getStopDate() == null ? now : s.getStopDate()))
			{}
			// Overlap/conflict!
			else
			{
				conflictList.add(s);
			}
		}
		
		// Build the error message to be displayed, if there is one
		StringBuilder message = new StringBuilder("The new driving session overlaps or conflicts with the following driving session" + (conflictList.size() > 1 ? "s" : "") + ":\n");
		for (Session session : conflictList)
		{
			message.append(session.getStartTime() + " - " + (session.getStopTime() == null ? "ongoing" : session.getStopTime()) + "\n");
		}
		
		// Return the error string if there is one
		return conflictList.size() > 0 ? message.toString() : null;
	}

	private void configureCursorForActivity()
	{ 
		Intent intent = getIntent();
		try{studentId = ContentUris.parseId(intent.getData());}catch(NumberFormatException nfe){studentId = -1;}
		studentCursor = managedQuery(intent.getData(), Student.StudentItem.FULL_PROJECTION, null, null, "name ASC");

	}

	private void loadStudentDataFromCursor()
	{		
		if (studentCursor != null && studentCursor.moveToNext())
		{
			studentName.setText(studentCursor.getString(1).toUpperCase());

			// Set the timezone spinner according to the student's timezone
			ArrayAdapter   arrayAdapter    = (ArrayAdapter) timezoneSpinner.getAdapter();
			int position = arrayAdapter.getPosition(studentCursor.getString(6));
			timezoneSpinner.setSelection(position); 
		}
	}

	private void saveOrUpdateSessionItem()
	{
		sessionValues = new ContentValues();
		sessionValues.put("student_id"            ,                                                     studentId);
		// Insert the SESSION START DATE/TIME
          // Build a start-time date
		Calendar startDateGetter = new GregorianCalendar();
		startDateGetter.setTime(sessionDateCal.getTime());
		Calendar sessionStartDate = new GregorianCalendar(
			startDateGetter.get(Calendar.YEAR), 
			startDateGetter.get(Calendar.MONTH), 
			startDateGetter.get(Calendar.DAY_OF_MONTH),
			sessionStart.getCurrentHour(),
			sessionStart.getCurrentMinute(),
			startDate == null ? 0 : startDate.getSeconds()
		);
		String sessionStartDateString = StudentActivity.SESSION_DATE_FORMAT.format(sessionStartDate.getTime());
		sessionValues.put("start_time"            ,     sessionStartDateString);
		// Insert the SESSION STOP DATE/TIME
		// Build a stop-time date
		Calendar stopDateGetter = new GregorianCalendar();
		stopDateGetter.setTime(sessionDateCal.getTime());
		Calendar sessionStopDate = new GregorianCalendar(
			stopDateGetter.get(Calendar.YEAR), 
			stopDateGetter.get(Calendar.MONTH), 
			stopDateGetter.get(Calendar.DAY_OF_MONTH),
			sessionStop.getCurrentHour(),
			sessionStop.getCurrentMinute(),
			stopDate == null ? 0 : stopDate.getSeconds()
		);
		String sessionStopDateString = StudentActivity.SESSION_DATE_FORMAT.format(sessionStopDate.getTime());
		sessionValues.put("stop_time"             ,      sessionStopDateString);
		// Inclement weather checkbox
		inclement = inclementWeatherCheckbox.isChecked();
		sessionValues.put("session_code"          ,  (inclementWeatherCheckbox.isChecked() ? Session.SessionItem.SessionCode.INCLEMENT : Session.SessionItem.SessionCode.NO_STATE).ordinal());
		// Timezone spinner
		sessionValues.put("tz"                    ,    timezoneSpinner.getSelectedItem().toString());

		if (validateSession() == null)
		{
			if (weAreEditingAnExistingSession || sessionId != null) // an existing session, or this entry once a pause has stored it
			{
				SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
				sqLiteDatabase.update("session", sessionValues, "_id=" + sessionId, null);
				sqLiteDatabase.close();
			}
			else 
			{
				// Let's not save zero-length sessions!
				if (sessionStartDate.getTimeInMillis() != sessionStopDate.getTimeInMillis())
				{
					SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
	                sessionId = sqLiteDatabase.insert("session", "stop_time", sessionValues);
					sqLiteDatabase.close();
				}
			}
		}
	}

	private void removeSessionItem()
	{
		if (sessionId != null)
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.delete("session", "_id=?", new String[] {"" + sessionId});
		    db.close();
		}
	}
	
	/**
	 * After ADD/EDIT dialog is shown, this method will save the newly-added/edited session information to the database
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();

		// (INSERT new session row / UPDATE existing session) information either to '_id' if row exists, or into a new row
		if (!manualEntryCancelled)
			saveOrUpdateSessionItem();					
	}

	/**
	 * When a new session dialog is entered, this method will configure the GUI
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();

		loadStudentDataFromCursor(); // read in student data from the cursor...
		
		// Load widgets with existing session info IF in edit mode
		weAreEditingAnExistingSession = false;
		Bundle extras = getIntent().getExtras();
		if (extras != null) 
		{
			String sessionIdStr = extras.getString("sessionId");
			if (sessionIdStr != null)
			{
				weAreEditingAnExistingSession = true;
				loadWidgetsWithSessionInfo(sessionIdStr);
				sessionId = Long.valueOf(sessionIdStr);
			}
			else
			{
				startDate = stopDate = null;
			}
		}
		String version = AboutActivity.getAppVersion(this.getPackageManager(), this.getPackageName());		
		if (weAreEditingAnExistingSession)
		{
			this.setTitle(this.getResources().getString(R.string.app_name) + " v" + version + " - SESSION EDIT");
			cancel.setText("DELETE");
		}
		else
		{
			this.setTitle(this.getResources().getString(R.string.app_name) + " v" + version + " - SESSION ENTRY");			
			if (sessionDateText.length() == 0) // only on first showing: a later resume keeps the chosen date
				updateDate(sessionDateCal = GregorianCalendar.getInstance());
			cancel.setText("CANCEL");
		}
	}

	@Override
	public void updateDate(Calendar datePickerDate) 
	{
		Date now = new Date();
		Date sessionDate = new Date(datePickerDate.getTimeInMillis());
		if (sessionDate.after(now)) // Is the session date in the future?
		{
			new AlertDialog.Builder(this).setTitle("  PROBLEM")
                                         .setIcon   (R.drawable.warning)
                    .setMessage("Driving session cannot occur in the future")
                    .setPositiveButton("OK", null)
                    .show();
		}
		// Make sure the session date is not before the student's legal driving age
		else if (Age.validAge(Age.getAgeOnReferenceDateFromDOBDateString(sessionDate, studentDOBString), stateLaws) == false)
		{
			String ageLimit = stateLaws == null ? "<?>" : Double.toString(stateLaws.getMinAgeYearsLearner());
			String stateName= stateLaws == null ? "<?>" : stateLaws.getStateName(); 
			if (stateLaws != null)
			{
				if (studentDOBString != null && studentDOBString.length() > 0)
				new AlertDialog.Builder(this).setTitle("  PROBLEM")
	                                         .setIcon   (R.drawable.warning)
	                    .setMessage    ("Driving session cannot occur before student's legal driving age ("
	                               +ageLimit+" years) in "+stateName)
	                    .setPositiveButton("OK", null)
	                    .show();
				else
				new AlertDialog.Builder(this).setTitle("  PROBLEM")
				                             .setIcon   (R.drawable.warning)
	                    .setMessage    ("Please set the student's date of birth.")
	                    .setPositiveButton("OK", null)
	                    .show();
			}
		}
		sessionDateText.setText(dateFormatter.format(sessionDate));
		sessionDateCal = datePickerDate;
	}

    /**
     * Opens a date picker dialog, seeded with the current session date, when the date field is clicked
     */
    private void registerDatePickerHandler(View parent)
    {
        // Handle date button click from the UI
        View dateButton = parent.findViewById(R.id.editText_session_date);
        dateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DatePickerFragment newFragment = new DatePickerFragment();
                Bundle   datePickerBundle = new Bundle();
                Log.w(TAG, "year = "+sessionDateCal.get(Calendar.YEAR));
                datePickerBundle.putSerializable(DatePickerFragment.INPUT_DATE, sessionDateCal);

                newFragment.setArguments(datePickerBundle);
                newFragment.show(getSupportFragmentManager(), "datePicker");
            }
        });

    }

	/**
	 * When existing driving session is edited, this method will set widget values using existing values
	 */
	private void loadWidgetsWithSessionInfo(String sessionIdStr)
	{
		// Grab return cursor by session ID
		Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(Session.SessionItem.CONTENT_ID_URI_BASE, Long.parseLong(sessionIdStr)), Session.SessionItem.FULL_PROJECTION, null, null, null);
		
		while (cursor.moveToNext())
		{	
			startDate = null;
			String startDateString = "";
			try {startDateString = cursor.getString(2); if (startDateString != null) {startDate = StudentActivity.SESSION_DATE_FORMAT.parse(startDateString); sessionDateCal.setTime(startDate); sessionDateText.setText(dateFormatter.format(startDate.getTime())); sessionStart.setCurrentHour(startDate.getHours()); sessionStart.setCurrentMinute(startDate.getMinutes());}}catch(ParseException pe){Log.i(TAG, "Couldn't parse date: '"+startDateString+"'");}
			stopDate = null;
			String stopDateString = "";
			try {stopDateString  = cursor.getString(3);  if (stopDateString != null) {stopDate  = StudentActivity.SESSION_DATE_FORMAT.parse(stopDateString);                           sessionStop.setCurrentHour(  stopDate. getHours()); sessionStop.setCurrentMinute(  stopDate. getMinutes());}}catch(ParseException pe){Log.i(TAG, "Couldn't parse date: '"+stopDateString +"'");}
			Integer sessionEventCode = 0;
			String sessionEventCodeString = "";
			try {sessionEventCodeString = cursor.getString(4);  if (sessionEventCodeString != null) sessionEventCode = Integer.valueOf(sessionEventCodeString);}catch(NumberFormatException nfe){Log.e(TAG, "Couldn't parse driving session code: '"+sessionEventCodeString +"'");}
			
			boolean inclement = (sessionEventCode & Session.SessionItem.SessionCode.INCLEMENT.ordinal()) == 1;
			this.inclement = inclement;
			inclementWeatherCheckbox.setChecked(inclement);
			
			String timezoneStr = cursor.getString(5);
			
			// Set the timezone spinner according to the active driving session
			ArrayAdapter   arrayAdapter    = (ArrayAdapter) timezoneSpinner.getAdapter();
			int position = arrayAdapter.getPosition(timezoneStr);
			timezoneSpinner.setSelection(position);
		}
		cursor.close();		
	}
}
