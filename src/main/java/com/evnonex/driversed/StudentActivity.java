/*
 * Shows one student's driving-hours screen. It loads the student row named by the intent's URI and
 * reads the bundled per-state sun-time and latitude/longitude CSV resources. TotalTimes then turns
 * the student's stored sessions into remaining daytime, nighttime and inclement-weather time. A
 * session is open while its row has a null stop_time: the start/stop toggle inserts such a row,
 * and closing it fills stop_time before totals are recomputed. onResume repairs stored sessions,
 * recomputes totals and starts a one-second Timer, which onPause cancels. Each tick checks for a
 * day change, adds live elapsed time to the stored totals and redraws the countdowns.
 */
package com.evnonex.driversed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.common.api.GoogleApiClient;
import com.evnonex.driversed.data.Age;
import com.evnonex.driversed.data.DAO;
import com.evnonex.driversed.data.DatabaseHelper;
import com.evnonex.driversed.data.DriversEdTimeZone;
import com.evnonex.driversed.data.Session;
import com.evnonex.driversed.data.StateLaws;
import com.evnonex.driversed.data.Student;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class StudentActivity extends Activity {
	private static final String TAG = "StudentActivity";
	/**
	 * Format of the start_time and stop_time strings in the session table; fields are zero-padded
	 * and ordered year first, so the "start_time ASC" queries below order rows by time.
	 */
	public static final DateFormat SESSION_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Tick period of the display timer; setupTimer multiplies it by 1000 to get the Timer period
	 * in milliseconds.
	 */
	private static final int SECONDS_PER_TICK = 1;

	private TextView title;
	private TextView ageView;
	private TextView location;
	private TextView timeRemaining;
	private TextView secsRemaining;
	private TextView inclementtimeRemaining;
	private TextView inclementsecsRemaining;
	private TextView nighttimeRemaining;
	private TextView nightsecsRemaining;
	private LinearLayout nighttimeRemainingLinearLayout;
	private LinearLayout inclementtimeRemainingLinearLayout;
	private TextView nighttimeRemainingStr;
	private TextView inclementtimeRemainingStr;
	private ToggleButton startStop;
	private long studentId;
	private Cursor studentCursor;
	private ImageView daylightView;
	private ImageView nightfallView;
	private ImageView imageInclement;
	private Timer myTimer;
	private DatabaseHelper dbHelper;
	/**
	 * Reused by isNightTime to find the day of year of the current moment.
	 */
	private java.util.Calendar localCal = java.util.Calendar.getInstance();
	private StateLaws stateLaws;
	private boolean inclement;
	/**
	 * Totals shown on screen, in seconds: the stored totals from TotalTimes plus, while a session
	 * is open, the live elapsed time; recomputed by updateDisplayDrivingTimes on every tick.
	 */
	private long displayTotalDrivingTimeSecs;
	private long displayTotalNightTimeSecs;
	private long displayTotalInclementTimeSecs;
	private TotalTimes totalTimes;
	private HashMap<String, StateLaws> stateLawsMap;
	private DAO dao;
	/**
	 * Sun table for the student's state, keyed by day of year to a two-element array of the third
	 * and fourth CSV fields; chosen in onResume and passed to TotalTimes and the report screen.
	 */
	private HashMap<Integer, String[]> stateSunriseSunsetGMTTimes;
	/**
	 * Sun tables for all states by state name, built once in onCreate from the raw CSV resource.
	 */
	private HashMap<String, HashMap<Integer, String[]>> stateSunriseSunsetGMTMap;
	private HashMap<String, Location> latlonMap;
	private OtherStudentInfo otherStudentInfo;
	private TextView textViewCongrats;
	private RelativeLayout relativeLayoutCongrats;
	/**
	 * Calendar of the last midnight check; midnightRollover compares its day of year with the
	 * current one and then replaces it.
	 */
	private Calendar midnightCheckCal;
	private LinearLayout timersLayout;
	private String dobString;
	private String studentName;
	private String studentState;
	private String defaultTimeZoneString;
	/**
	 * Moment the open session was first seen in nighttime; live night seconds are counted from
	 * here, not from the session start.
	 */
	private Date whenWeNoticedItWasNighttime;
	/**
	 * True while the live display is accruing night seconds for the open session; cleared when
	 * night ends or before a resume.
	 */
	private boolean nighttimeDetected;
	private Button fontSetButton;
	private EditText fontSizeDP;
	private GoogleApiClient client;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.student);

		// The single state-law object and the map of all states' laws arrive as serializable
		// extras; onResume replaces the single one by looking up the student's state in the map.
		stateLaws = (StateLaws)getIntent().getSerializableExtra("stateLaws");
		@SuppressWarnings("unchecked")
		HashMap<String, StateLaws> tempMap = (HashMap<String, StateLaws>)getIntent().getSerializableExtra("stateLawsMap");
		stateLawsMap = tempMap;
		
		// Both CSV tables are parsed before any state lookup, because onResume indexes them by the
		// student's state.
		stateSunriseSunsetGMTMap = parseStatesSunriseSunsetCsvFile();
		latlonMap = parseStateLatLonCsvFile();

		dao = new DAO(this);
		
		String versionString = AboutActivity.getAppVersion(getPackageManager(), getPackageName());		
		setTitle(getResources().getString(R.string.app_name) + 
				" v" + versionString + " - STUDENT");
		
		title = (TextView)findViewById(R.id.text_title);
		ageView = (TextView)findViewById(R.id.textView_age);
		location = (TextView)findViewById(R.id.textView_location);
		timeRemaining = (TextView)findViewById(R.id.textView_time_remaining);
		secsRemaining = (TextView)findViewById(R.id.textView_secs_remaining);
		nighttimeRemainingLinearLayout = (LinearLayout)findViewById(R.id.nighttime_remaining_linear_layout);
		nighttimeRemainingStr = (TextView)findViewById(R.id.nighttime_remaining_str);
		nighttimeRemaining = (TextView)findViewById(R.id.textView_nighttime_remaining);
		nightsecsRemaining = (TextView)findViewById(R.id.textView_nightsecs_remaining);
		inclementtimeRemaining = (TextView)findViewById(R.id.textView_inclementtime_remaining);
		inclementsecsRemaining = (TextView)findViewById(R.id.textView_inclementsecs_remaining);
		inclementtimeRemainingLinearLayout = (LinearLayout)findViewById(R.id.inclementtime_remaining_linear_layout);
		inclementtimeRemainingStr = (TextView)findViewById(R.id.inclementtime_remaining_str);
		textViewCongrats = (TextView)findViewById(R.id.textViewCongrats);
		relativeLayoutCongrats =  (RelativeLayout)findViewById(R.id.relativeLayoutCongrats);
		relativeLayoutCongrats.setVisibility(View.INVISIBLE);
		textViewCongrats.setVisibility(View.INVISIBLE);
		textViewCongrats.setTextColor(Color.GREEN);
		textViewCongrats.setTypeface(null, Typeface.BOLD);
		
		title.setTypeface(null, Typeface.BOLD);
		
		float scale = getResources().getDisplayMetrics().density;
		float originalPixels = getResources().getDimension(R.dimen.time_remaining_text_size);

		int screenWidth;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point point = new Point();
			getWindowManager().getDefaultDisplay().getSize(point);
			screenWidth = point.x;
		} else {
			screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		}
		// Countdown text should span 60% of the screen width; for example, a 1080-pixel-wide
		// screen gives a target of 648 pixels.
		int desiredTimeRemainingWidth = (int)Math.round(0.6*screenWidth);

		int timeRemainingTextSizePixels = determinePixelsFromDesiredWidth(desiredTimeRemainingWidth);		
		// Seconds are drawn at half the size of the HH:MM part, rounded; for example, 90 px gives
		// 45 px.
		int secsRemainingTextSizePixels = (int)Math.round(timeRemainingTextSizePixels/2.0);
		
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        
        int densityDpi = metrics.densityDpi;

        double widthInches = (double)widthPixels/densityDpi;
        double heightInches = (double)heightPixels/densityDpi;

        //Equivalent to how "big" the display is: 
        double diagonalInches = Math.sqrt((Math.pow(widthInches,2) + Math.pow(heightInches,2)));

        // All three countdowns use the same pair of sizes so they line up; only their colours tell
        // them apart.
        timeRemaining.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeRemainingTextSizePixels);
        secsRemaining.setTextSize(TypedValue.COMPLEX_UNIT_PX, secsRemainingTextSizePixels);
        timeRemaining.setTextColor(Color.BLUE);
        secsRemaining.setTextColor(Color.BLUE);
        
        nighttimeRemaining.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeRemainingTextSizePixels);
        nightsecsRemaining.setTextSize(TypedValue.COMPLEX_UNIT_PX, secsRemainingTextSizePixels);
        nighttimeRemaining.setTextColor(Color.DKGRAY);
        nightsecsRemaining.setTextColor(Color.DKGRAY);
        
        inclementtimeRemaining.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeRemainingTextSizePixels);
        inclementsecsRemaining.setTextSize(TypedValue.COMPLEX_UNIT_PX, secsRemainingTextSizePixels);
        inclementtimeRemaining.setTextColor(Color.YELLOW);
        inclementsecsRemaining.setTextColor(Color.YELLOW);
        
        daylightView = (ImageView)findViewById(R.id.image_daylight);
		nightfallView = (ImageView)findViewById(R.id.image_nightfall);
		imageInclement = (ImageView)findViewById(R.id.image_inclement);
		// Both sun icons start hidden; the first timer tick shows the one that matches
		// isNightTime.
		daylightView.setVisibility(View.INVISIBLE);
		nightfallView.setVisibility(View.INVISIBLE);			
        
		timersLayout = (LinearLayout)findViewById(R.id.timers_layout);
		
		final Button editStudent = (Button)findViewById(R.id.edit_student_button);
		editStudent.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				editStudent();
			}
		});


		final Button studentReport = (Button)findViewById(R.id.student_report_button);
		studentReport.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				studentReport();
			}
		});

		final Button manualSessionEntry = (Button)findViewById(R.id.manual_session_entry_button);
		manualSessionEntry.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				manualSessionEntry();
			}
		});
		
		startStop = (ToggleButton)findViewById(R.id.toggle_start_stop);
		startStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleToggleSetting();
			}
		});

		// Must run before onResume, which reads studentCursor and studentId; it may also create a
		// new student row.
		configureCursorForActivity();
		dbHelper = new DatabaseHelper(this);
		inclement = false;
		
		// Used for detecting each new day so that sessions can be broken if they go past midnight:
		midnightCheckCal = Calendar.getInstance();
	}
	
	// Determines a pixel size for text that will cause it to occupy a desired width on the screen.
	// It uses the example text string "00:00".
	// Example call: determinePixelsFromDesiredWidth(0.6*getWindowManager().getDefaultDisplay().getWidth());
	private int determinePixelsFromDesiredWidth(int desiredWidth)
    {
		TextView textView = new TextView(this);
		textView.setText("00:00");
		// Linear search over pixel sizes 1 to 499. The first size at which the measured width of
		// "00:00" reaches the target is returned, and 0 is returned if none does.
		for(int textSize=1; textSize<500; ++textSize)
		{
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			if(getTextViewWidth(textView) >= desiredWidth)
			{
				return textSize;
			}
		}
		
		return 0;
    }
    
    /**
     * Measures the view's natural width with the screen width as an upper bound and height
     * unbounded, so the result never exceeds the screen width. Below API level 13 it falls back to
     * Display.getWidth, because getSize is not available there.
     */
    public static int getTextViewWidth(View view) {
        WindowManager wm = (WindowManager) view.getContext()
                .getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        Point p = new Point();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
        	d.getSize(p);
        }
        else
        {
        	p.x = d.getWidth();
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(p.x,
                View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredWidth();

    }

	/**
	 * Builds state name → (day of year → [third field, fourth field]) from the raw CSV resource.
	 * Each line is one record of exactly four comma-separated fields: state, day of year, then two
	 * times kept as trimmed strings. Other lines are logged and skipped, and a repeated state and
	 * day overwrites the earlier entry. Any exception ends parsing, and whatever was read so far
	 * is returned.
	 */
	private HashMap<String, HashMap<Integer, String[]>> parseStatesSunriseSunsetCsvFile()
	{	
		HashMap<String, HashMap<Integer, String[]>> stateSunriseSunsetMap = new HashMap<String, HashMap<Integer, String[]>>();
		InputStream inputStream = getResources().openRawResource(R.raw.state_sunrise_sunset_gmt_csv);
		byte[] buffer = new byte[650000];  // buffer meant to hold the entire CSV file 

		try
		{
			// The resource is read into the fixed buffer until it ends, so the buffer size bounds
			// how much of the file is read; the bytes are then decoded as UTF-8 and split into lines.
			int length = 0, count;
			while((count = inputStream.read(buffer, length, buffer.length - length)) > 0) length += count;
			String fileText = new String(buffer, "UTF-8");
			String[] csvLines = fileText.split("\n");

			for(String csvLine : csvLines)
			{
				String[] sunriseSunsetStringArray = csvLine.split(",");
				
				if(sunriseSunsetStringArray.length == 4) {
					String stateName = sunriseSunsetStringArray[0]; 
					HashMap<Integer, String[]> stateSunriseSunsetTimesMap = stateSunriseSunsetMap.get(stateName);	
					
					if(stateSunriseSunsetTimesMap == null) {
						stateSunriseSunsetTimesMap = new HashMap<Integer, String[]>();
						stateSunriseSunsetMap.put(stateName, stateSunriseSunsetTimesMap);
					}
					// parseInt throws on a malformed day field, which ends the whole loop through
					// the catch below.
					Integer dayOfYear = Integer.parseInt(sunriseSunsetStringArray[1].trim());					
					String[] sunriseSunsetTimesStringArray = new String[2];
					sunriseSunsetTimesStringArray[0] = sunriseSunsetStringArray[2].trim();
					sunriseSunsetTimesStringArray[1] = sunriseSunsetStringArray[3].trim();
					stateSunriseSunsetTimesMap.put(dayOfYear, sunriseSunsetTimesStringArray);
				}
				else
				Log.e(TAG, "\nError parsing (or end of) state sunrise sunset CSV file-- sunriseSunsetStringArray.length="+sunriseSunsetStringArray.length);
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "Exception caught while parsing StateSunriseSunsetCSV file: ", e);
		}
		finally
		{
			try { inputStream.close(); } catch(IOException e) {}
		}

		return stateSunriseSunsetMap;
	}

	/**
	 * Maps state name to a Location built from the second and third fields, taken as latitude and
	 * longitude. Only the first line for a state is kept, and lines without exactly three fields
	 * are logged and skipped.
	 */
	private HashMap<String, Location> parseStateLatLonCsvFile()
	{	
		HashMap<String, Location> map = new HashMap<String, Location>();
		InputStream inputStream = getResources().openRawResource(R.raw.state_latlon_csv);
		byte[] buffer = new byte[2000];

		try
		{
			inputStream.read(buffer);
			String fileText = new String(buffer, "UTF-8");
			String[] csvLines = fileText.split("\n");

			for(String csvLine : csvLines)
			{
				String[] latLonFields = csvLine.split(",");
				
				if(latLonFields.length == 3) {
					String stateName = latLonFields[0]; 
					Location location = map.get(stateName);
					
					if(location == null) {
						// The provider name is left empty; only the coordinates are set.
						location = new Location("");
						location.setLatitude(Double.parseDouble(latLonFields[1]));
						location.setLongitude(Double.parseDouble(latLonFields[2]));
						map.put(stateName, location);
					}					
				}
				else
				Log.e(TAG, "\nError parsing (or end of) state lat lon CSV file-- sunriseSunsetStringArray.length="+latLonFields.length);
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "Exception caught while parsing StateLatLonCSV file: ", e);
		}
		finally
		{
			try { inputStream.close(); } catch(IOException e) {}
		}

		return map;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Loaded first because studentState, studentName, dobString and defaultTimeZoneString all
		// come from the student row.
		loadStudentDataFromCursor();
		
		removeFutureSessions();  // To correct times that are wrong/bogus given that they're in the future
		// Both repairs run before the session list is read below, so the totals are computed from
		// the corrected rows.
		cleanUpOverlappingSessions();
		
		// If the student's state has no entry in either map, stateLaws and the sun table are null
		// and TotalTimes receives those nulls.
		stateLaws = stateLawsMap.get(studentState);
		stateSunriseSunsetGMTTimes = stateSunriseSunsetGMTMap.get(studentState);
		totalTimes = new TotalTimes(dao, PreferenceManager.getDefaultSharedPreferences(this), stateLaws, stateSunriseSunsetGMTTimes, defaultTimeZoneString);

		List<Session> sessionList = dao.getSessionList(studentId, dbHelper);
		AtomicBoolean sessionInProgressAtomicBoolean = new AtomicBoolean(false);
		boolean dstHasChanged = false;
		// calculateTotalTimes returns the flag object that tells whether an open session exists;
		// it replaces the field, and the flag passed in starts out false.
		sessionInProgress = totalTimes.calculateTotalTimes(sessionList, sessionInProgressAtomicBoolean, dstHasChanged);

		nighttimeDetected = false;
		if(sessionInProgress.get() == true) {
			// Resuming into an open session: its inclement flag is restored from the stored
			// session_code, and night tracking restarts from now if it is currently night.
			Session currentSession = dao.getCurrentSession(studentId, dbHelper);
			int sessionCodeFromDB = currentSession.getSessionCode();
			inclement = (sessionCodeFromDB & Session.SessionItem.SessionCode.INCLEMENT.ordinal()) == 1;

			if(isNightTime()) {
				nighttimeDetected = true;
				// For a resumed session, live night seconds are counted only from this moment
				// onward.
				whenWeNoticedItWasNighttime = new Date();
			}
			
			// White seconds mark a running session; the idle branch restores the colours set in
			// onCreate.
			secsRemaining.setTextColor(Color.WHITE);
			nightsecsRemaining.setTextColor(Color.WHITE);
			inclementsecsRemaining.setTextColor(Color.WHITE);
		} else {
			inclement = false;
			secsRemaining.setTextColor(Color.BLUE);
			nightsecsRemaining.setTextColor(Color.DKGRAY);
			inclementsecsRemaining.setTextColor(Color.YELLOW);
		}

		imageInclement.setVisibility(inclement ? View.VISIBLE : View.INVISIBLE);

		// A zero requirement hides the nighttime countdown and its label entirely; GONE also
		// removes the space they would take.
		if(totalTimes.getDesiredTotalNightTimeSecs() == 0) {
			nighttimeRemainingLinearLayout.setVisibility(View.GONE);
			nighttimeRemainingStr.setVisibility(View.GONE);
		} else {
			nighttimeRemainingLinearLayout.setVisibility(View.VISIBLE);
			nighttimeRemainingStr.setVisibility(View.VISIBLE);
		}

		if(totalTimes.getDesiredTotalInclementTimeSecs() == 0) {
			inclementtimeRemainingLinearLayout.setVisibility(View.GONE);
			inclementtimeRemainingStr.setVisibility(View.GONE);
		} else {
			inclementtimeRemainingLinearLayout.setVisibility(View.VISIBLE);
			inclementtimeRemainingStr.setVisibility(View.VISIBLE);
		}
		
		setupToggleStateBasedOnStudent();
		
		// Flagged sessions turn the title yellow and may show a notice with a don't-show-again
		// checkbox.
		if(totalTimes.possibleErrantSessions(sessionList)){
			title.setTextColor(Color.YELLOW);
			
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			LayoutInflater inflater = LayoutInflater.from(this);
			View dialogView = inflater.inflate(R.layout.checkbox, null);	
			// Kept in a field so that the OK listener can read the checkbox after the dialog is
			// dismissed.
			dontShowAgain = (CheckBox)dialogView.findViewById(R.id.skip);
			dialogBuilder.setView(dialogView);
			dialogBuilder.setIcon(R.drawable.warning);
			dialogBuilder.setTitle("  PLEASE NOTICE");
			dialogBuilder.setMessage(studentName + " has at least one driving session that appears to be longer (or shorter) than normal.\n\n" +
					  "[One reason for a longer than normal driving time is if a driving session was left running by mistake.]\n\n" +
					  "Please press the STUDENT REPORT button to examine the start and end times of " + studentName + "'s driving sessions.\n\n" +
					  "Then, to modify a driving session, simply select it to enter the SESSION EDIT screen; " +
					  "make any desired corrections and press SAVE.\n");
			
			dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					String checkBoxResult = "NOT_checked";
					if(dontShowAgain.isChecked())
						checkBoxResult = "checked";
	
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(StudentActivity.this).edit();
					// The choice is stored under the single key skipMessage in the default shared
					// preferences, which is read back below before the dialog is shown.
					editor.putString("skipMessage", checkBoxResult);
					editor.commit();
					
					if(checkBoxResult.equals("checked")) {
						Toast.makeText(StudentActivity.this, "The NOTICE will no longer appear for this student.", Toast.LENGTH_LONG).show();
					}						
				}
			});
	
			// The dialog is built every time but shown only while skipMessage is not "checked".
			boolean dontShowDialog = PreferenceManager.getDefaultSharedPreferences(this).getString("skipMessage","NOT_checked").equals("checked");
			if(!dontShowDialog)
				dialogBuilder.show();
		}
		else {
			title.setTextColor(Color.WHITE);
		}

		// Started last because its first tick runs immediately and reads totalTimes and
		// sessionInProgress.
		setupTimer();
	}

	/**
	 * Finds any session row with a null stop_time, for any student, and returns the first one's
	 * session id together with that student's name. Returns null if there is no such row or the
	 * student row is not found; the outer cursor is closed in finally on every path.
	 */
	private  OtherStudentInfo getOtherStudentInSession() {
		Cursor cursor = null;

		try {
			cursor = this.getContentResolver().query(Session.SessionItem.CONTENT_URI,
					new String[] {"_id", "student_id"},
					"stop_time is null", null, null);

			if(cursor.moveToFirst()) {
				long otherSessionId = cursor.getLong(0);
				long otherStudentId = cursor.getLong(1);
				
				Cursor otherStudentNameByIdCursor = this.getContentResolver().query(Student.StudentItem.CONTENT_URI, 
						new String[] {"name"},
						"_id="+otherStudentId,						
						null,
						null);
				if(otherStudentNameByIdCursor.moveToFirst()) {
					String otherStudentName = otherStudentNameByIdCursor.getString(0);
					otherStudentNameByIdCursor.close();
					return new OtherStudentInfo(otherStudentName,otherSessionId);
				}	
				otherStudentNameByIdCursor.close();
			}

			return null;
		} finally {
			if(cursor!=null)
				cursor.close();
		}
	}
	
	/**
	 * Deletes every session of this student whose start or stop time is later than the device
	 * clock, then shows one non-cancelable dialog listing the removed sessions.
	 */
	private void removeFutureSessions() {		
		List<Session> sessionList = new ArrayList<Session>();
		Cursor cursor = this.getContentResolver().query(Session.SessionItem.CONTENT_URI,
				Session.SessionItem.FULL_PROJECTION,
				"student_id=" + studentId,
				null,
				"start_time ASC");
		
		// Collect info from the session table for this student
		while(cursor.moveToNext()) {
			Session session = new Session(
					cursor.getLong(cursor.getColumnIndex("_id")),
					cursor.getLong(cursor.getColumnIndex("student_id")),
					cursor.getString(cursor.getColumnIndex("start_time")),
					cursor.getString(cursor.getColumnIndex("stop_time")),
					cursor.getInt(cursor.getColumnIndex("session_code")),
					cursor.getString(cursor.getColumnIndex("tz"))
					);
			
			sessionList.add(session);
		}
		cursor.close();
		
		// Sorted again in memory by the start time string, matching the SQL ordering.
		Collections.sort(sessionList, new Comparator<Session>() { 
			public int compare(Session o1, Session o2) {
				return o1.getStartTime().compareTo(o2.getStartTime());
			}
		});
		
		List<Session> sessionsToRemoveList = new ArrayList<Session>();
		Date currentDate = new Date();
		
		for(Session session : sessionList) {		
			// && binds tighter than ||, so each date is null-checked just before its own
			// comparison; an open session with a null stop is judged by its start alone.
			if(session.getStartDate() != null && session.getStartDate().after(currentDate) ||
					session.getStopDate() != null && session.getStopDate().after(currentDate)) {
				sessionsToRemoveList.add(session);
			}
		}

		// The message is built before the count is checked and is shown only when the list is not
		// empty.
		StringBuilder message = new StringBuilder("The following driving session" + (sessionsToRemoveList.size() > 1 ? "s" : "") + " contained FUTURE start and/or stop times and had to be removed:\n");
		for(Session session : sessionsToRemoveList) {
			// Rows without an id are neither deleted nor listed.
			if(session.getSessionId() != null) {
				this.getContentResolver().delete(ContentUris.withAppendedId(Session.SessionItem.CONTENT_ID_URI_BASE, session.getSessionId()), 
						null,
						null);
				message.append(session.getStartTime()+" - "+session.getStopTime()+"\n");
			}
		}

		if(sessionsToRemoveList.size() > 0) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setMessage(message)
				.setTitle(" PROBLEM")
				.setIcon(R.drawable.warning)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
			dialogBuilder.create().show();
		}

	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Cancels the ticking timer that onResume started; the next onResume starts a fresh one.
		stopTimer();
	}

	/**
	 * Walks this student's sessions in start order. When a session starts before the previous one
	 * stops, the previous stop is moved back to that start. Example: 10:00–11:00 followed by
	 * 10:30–11:15 makes the first one 10:00–10:30. Only neighbours are compared, because
	 * previousSession always advances to the current session.
	 */
	private void cleanUpOverlappingSessions() {		
		List<Session> sessionList = new ArrayList<Session>();
		Cursor cursor = this.getContentResolver().query(Session.SessionItem.CONTENT_URI,
				Session.SessionItem.FULL_PROJECTION,
				"student_id=" + studentId,
				null,
				"start_time ASC");
		
		// Collect info from the session table for this student
		while(cursor.moveToNext()) {
			Session session = new Session(
					cursor.getLong(cursor.getColumnIndex("_id")),
					cursor.getLong(cursor.getColumnIndex("student_id")),
					cursor.getString(cursor.getColumnIndex("start_time")),
					cursor.getString(cursor.getColumnIndex("stop_time")),
					cursor.getInt(cursor.getColumnIndex("session_code")),
					cursor.getString(cursor.getColumnIndex("tz"))
					);
			
			sessionList.add(session);
		}
		cursor.close();
		
		Collections.sort(sessionList, new Comparator<Session>() { 
			public int compare(Session o1, Session o2) {
				return o1.getStartTime().compareTo(o2.getStartTime());
			}
		});
		
		List<Session> sessionsModifiedList = new ArrayList<Session>();
		if(sessionList.size() > 1) {
			Session previousSession = sessionList.get(0);
			for(int ses=1; ses<sessionList.size(); ++ses) {
				Session currentSession = sessionList.get(ses);
				
				// A start equal to the previous stop means the sessions touch without overlapping,
				// so that pair is left unchanged.
				if(!currentSession.getStartDate().equals(previousSession.getStopDate()) 
						&& !currentSession.getStartDate().after(previousSession.getStopDate())) {
					previousSession.setStopDate(currentSession.getStartDate());	
					sessionsModifiedList.add(previousSession);
				}
				
				previousSession = currentSession;
			}
		}

		StringBuilder message = new StringBuilder("The following driving session" + (sessionsModifiedList.size() > 1 ? "s" : "") + " overlapped another and had to be adjusted (the new driving session times are shown below):\n");
		for(Session session : sessionsModifiedList) {
			if(session.getSessionId() != null) {
				// Each trimmed session is written back from its own content values and then listed
				// in the dialog.
				this.getContentResolver().update(ContentUris.withAppendedId(Session.SessionItem.CONTENT_ID_URI_BASE, session.getSessionId()), 
						session.getContentValues(),
						null,
						null);

				message.append(session.getStartTime()+" - "+session.getStopTime()+"\n");
			}
		}

		if(sessionsModifiedList.size() > 0) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setMessage(message)
				.setTitle(" PROBLEM")
				.setIcon(R.drawable.warning)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
			dialogBuilder.create().show();
		}
	}
	
	/**
	 * Runs on the Timer's thread on each tick. The midnight check and the redraw are posted to the
	 * UI thread, and the display totals are computed between them.
	 */
	private void updateStateTimer() {
		runOnUiThread(checkForMidnightRollover);
		updateDisplayDrivingTimes();
		runOnUiThread(updateGUITimer);
	}

	/**
	 * When the day of year has changed during an open session, the session is closed with a stop
	 * time of 23:59:59 on the previous day, and a dialog explains why.
	 */
	private Runnable checkForMidnightRollover = new Runnable() {
		public void run() {
			// If a new day has started and a student is logged on, then terminate the current session
			// (the day is checked on every tick, so a day passed with no session is not counted later):
			if(midnightRollover() && sessionInProgress.get()) {
				endSession(true, true);

				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(StudentActivity.this);
				builder.setMessage(studentName+"'s driving session was automatically terminated at midnight. Please start a new driving session if desired.\n\n" +
						"NOTE: to edit a driving session, press STUDENT REPORT and select the driving session to enter the SESSION EDIT screen. Correct the value(s) and press SAVE.")
					.setTitle(" DRIVING SESSION TERMINATED")
					.setIcon(R.drawable.warning)	
					.setPositiveButton("OK", dialogClickListener)
					.show();
			}
		}
	};

	private Runnable updateGUITimer = new Runnable() {
		public void run() {

			// Shows the moon icon or the sun icon to match the current local time against today's
			// daylight and nightfall times.
			if(isNightTime()) {
				daylightView.setVisibility(View.INVISIBLE);
				nightfallView.setVisibility(View.VISIBLE);
			} else {
				daylightView.setVisibility(View.VISIBLE);
				nightfallView.setVisibility(View.INVISIBLE);
			}

			// Remaining values are requirement minus display total, clamped at zero once the
			// requirement is met.
			int desiredTimeRemainingSecs = (int)(totalTimes.getDesiredTotalDrivingTimeSecs() - displayTotalDrivingTimeSecs);
			if(desiredTimeRemainingSecs < 0) desiredTimeRemainingSecs = 0;

			int desiredNighttimeRemainingSecs = (int)(totalTimes.getDesiredTotalNightTimeSecs() - displayTotalNightTimeSecs);
			if(desiredNighttimeRemainingSecs < 0) desiredNighttimeRemainingSecs = 0;
			
			int desiredInclementtimeRemainingSecs = (int)(totalTimes.getDesiredTotalInclementTimeSecs() - displayTotalInclementTimeSecs);
			if(desiredInclementtimeRemainingSecs < 0) desiredInclementtimeRemainingSecs = 0;
			
			// The overall countdown is never shown smaller than the larger of the night and
			// inclement remainders. Example: 600 s total left with 1800 s night left shows
			// 00:30:00.
			if(desiredTimeRemainingSecs < desiredNighttimeRemainingSecs || desiredTimeRemainingSecs < desiredInclementtimeRemainingSecs) {
				desiredTimeRemainingSecs = Math.max(desiredNighttimeRemainingSecs,desiredInclementtimeRemainingSecs);
			}

			String desiredTimeRemainingHHMMSS = totalSecondsToHHMMSS(desiredTimeRemainingSecs).toString();
			// The HH:MM:SS string is split after five characters, so "01:02:05" shows "01:02"
			// large and ":05" small; this split assumes two-digit hours.
			timeRemaining.setText(desiredTimeRemainingHHMMSS.substring(0, 5));
			secsRemaining.setText(desiredTimeRemainingHHMMSS.substring(5));
			
			String nighttimeRemainingHHMMSS = totalSecondsToHHMMSS(desiredNighttimeRemainingSecs).toString();
			nighttimeRemaining.setText(nighttimeRemainingHHMMSS.substring(0, 5));
			nightsecsRemaining.setText(nighttimeRemainingHHMMSS.substring(5));
			
			String inclementtimeRemainingHHMMSS = totalSecondsToHHMMSS(desiredInclementtimeRemainingSecs).toString();
			inclementtimeRemaining.setText(inclementtimeRemainingHHMMSS.substring(0, 5));
			inclementsecsRemaining.setText(inclementtimeRemainingHHMMSS.substring(5));
			
			// Completion looks only at total and night remaining. A running session is ended with
			// a celebratory toast, and the timers and toggle are then hidden behind the
			// congratulations text.
			if(desiredTimeRemainingSecs<=0 && desiredNighttimeRemainingSecs<=0) {
				if(sessionInProgress.get() == true) {
					Toast.makeText(StudentActivity.this, "HOORAY!!!, " + title.getText() + ", you made it!!!", Toast.LENGTH_LONG).show(); 
					endSession(false,true);
				}
				
				timersLayout.setVisibility(View.INVISIBLE);
				startStop.setVisibility(View.INVISIBLE);
				
				textViewCongrats.setText("Congratulations!" + "\n  You're all DONE!!!!");
				textViewCongrats.setVisibility(View.VISIBLE);
				relativeLayoutCongrats.setVisibility(View.VISIBLE);					
			} else {
				timersLayout.setVisibility(View.VISIBLE);
				
				textViewCongrats.setText("");
				textViewCongrats.setVisibility(View.INVISIBLE);
				
				startStop.setVisibility(View.VISIBLE);
				relativeLayoutCongrats.setVisibility(View.INVISIBLE);
			}
		}
	};
	
	/**
	 * Returns true when the day of year differs from the previous check. The stored calendar is
	 * always replaced, so each change is reported once. Day numbers also differ across 31 December
	 * to 1 January, so a year change counts as a new day.
	 */
	private boolean midnightRollover() {
		boolean isNewDay = false;
		Calendar now = Calendar.getInstance();
		if(midnightCheckCal.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
			isNewDay = true;
		}
		midnightCheckCal = now;
		return isNewDay;
	}
	
	/**
	 * While a session is open, each display total is the stored total plus live seconds. Driving
	 * adds the whole session's elapsed time, and so does inclement when the session is inclement;
	 * night adds only the time since nighttime was first noticed. Example: a stored 3600 s with a
	 * start 600 s ago shows 4200 s.
	 */
	private void updateDisplayDrivingTimes()
	{		
		if(sessionInProgress.get()) {
			Date now = new Date();
			// The start time is read from the database once and cached; startSession sets it
			// directly.
			if(sessionStartTime==null)
				sessionStartTime = retrieveSessionStartTime();

			displayTotalDrivingTimeSecs = totalTimes.getTotalDrivingTimeSecs() + (now.getTime() - sessionStartTime.getTime())/1000;
						
			if(isNightTime()) {
				if(nighttimeDetected == false) {
					nighttimeDetected = true;
					whenWeNoticedItWasNighttime = now;
				}
				
				displayTotalNightTimeSecs = totalTimes.getTotalNightTimeSecs() + (now.getTime() - whenWeNoticedItWasNighttime.getTime())/1000;
			} else {
				// When night ends, the live night seconds drop out of the display and tracking
				// resets, so the next night period counts from when it is noticed.
				if(nighttimeDetected == true) {					
					nighttimeDetected = false;
				}
				displayTotalNightTimeSecs = totalTimes.getTotalNightTimeSecs();
			}
			
			if(inclement) {
				displayTotalInclementTimeSecs = totalTimes.getTotalInclementTimeSecs() + (now.getTime() - sessionStartTime.getTime())/1000;
			} else {
				displayTotalInclementTimeSecs = totalTimes.getTotalInclementTimeSecs(); 
			}
		} else {
			displayTotalDrivingTimeSecs = totalTimes.getTotalDrivingTimeSecs();
			displayTotalNightTimeSecs = totalTimes.getTotalNightTimeSecs();
			displayTotalInclementTimeSecs = totalTimes.getTotalInclementTimeSecs();
		}
	}
		
	/**
	 * It is night before the daylight time or at or after the nightfall time that TotalTimes gives
	 * for today's day of year, both in seconds since local midnight. Example: with 25200 and
	 * 72000, 21:30 (77400) is night and 12:00 (43200) is not.
	 */
	private boolean isNightTime() {
		Date now = new Date();
		localCal.setTime(now);
		int dayOfYear = localCal.get(Calendar.DAY_OF_YEAR);
		long nowTimeOfDaySecs = now.getHours()*3600 + now.getMinutes()*60 + now.getSeconds();
		long daylightTimeOfDaySecs = totalTimes.getDaylightTimeOfDaySecs(dayOfYear);
		long nightfallTimeOfDaySecs = totalTimes.getNightfallTimeOfDaySecs(dayOfYear);

		return nowTimeOfDaySecs < daylightTimeOfDaySecs || nowTimeOfDaySecs >= nightfallTimeOfDaySecs;
	}
	
	/**
	 * Converts total seconds into HH:MM:SS format.
	 * @param totalSeconds
	 * @return the String object
	 */

	static CharSequence totalSecondsToHHMMSS(long totalSeconds) {
		int Seconds = (int) totalSeconds;
		int Hours = Seconds/3600;
		Seconds = Seconds - Hours*3600;
		int Minutes = Seconds/60;
		Seconds = Seconds - Minutes*60;
		// Hours are not wrapped at 24: 3725 gives "01:02:05" and 90000 gives "25:00:00".
		return String.format("%02d:%02d:%02d", Hours, Minutes, Seconds);
	}

	/**
	 * Replaced rather than changed in place by startSession and endSession; onResume takes it from
	 * calculateTotalTimes, and every tick reads it.
	 */
	private AtomicBoolean sessionInProgress;
	/**
	 * Cached start of the open session, used to compute live elapsed seconds.
	 */
	private Date sessionStartTime;
	/**
	 * Checkbox of the current errant-session notice, read by that dialog's OK listener.
	 */
	private CheckBox dontShowAgain;
	
	/**
	 * Get into the right state based on whether
	 * we are or are not in a session.
	 */
	private void setupToggleStateBasedOnStudent() {
		// Blue and checked while a session is open, dark gray and unchecked otherwise;
		// startSession and endSession apply the same colours.
		if(sessionInProgress.get()) {
			startStop.setBackgroundColor(Color.BLUE);
			startStop.setChecked(true);
		} else {
			startStop.setBackgroundColor(Color.DKGRAY);
			startStop.setChecked(false);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.student, menu);
		return true;
	}
			
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu entries lead to the same three actions as the screen buttons.
		switch(item.getItemId()) {
		case R.id.itemEditStudent:
			editStudent();
			return true;
		case R.id.itemStudentReport:
			studentReport();
			return true;
		case R.id.itemSessionEntry:
			manualSessionEntry();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	private void studentReport() {
		Intent intent = new Intent(this, StudentReportActivity.class);
		// Each screen receives this activity's student URI plus the extras it needs; only the
		// report also gets this state's sun table.
		intent.setData(getIntent().getData());
		intent.putExtra("stateLaws", stateLaws);
		intent.putExtra("studentDOBString", dobString);
		intent.putExtra("stateSunriseSunsetGMTTimes", stateSunriseSunsetGMTTimes);
		startActivity(intent);
	}

	private void editStudent() {
		Intent intent = new Intent(this, EditStudentActivity.class);
		intent.putExtra("add", false);
		intent.putExtra("stateLaws", stateLaws);
		intent.putExtra("stateLawsMap", stateLawsMap);
		intent.setData(getIntent().getData());
		startActivity(intent);
	}

	private void manualSessionEntry() {
		Intent intent = new Intent(this, SessionEntryActivity.class);
		intent.setData(getIntent().getData());
		intent.putExtra("stateLaws", stateLaws);
		intent.putExtra("studentDOBString", dobString);
		startActivity(intent);
	}
	
	protected void handleToggleSetting() {
		// The toggle has already flipped when this runs, so checked means a start was requested
		// and unchecked a stop. A start must pass the age check, and the inclement-weather
		// question is asked only if the state requires inclement time.
		if(startStop.isChecked()) {
			String errorMsg = checkStudentQualifications();

			if(errorMsg != null) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// After a failed check, OK closes any open session without a toast
								// and opens the edit screen.
								endSession(false, false);
								editStudent();								
								break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(errorMsg+"\n\nPlease edit "+studentName+"'s settings.")
					.setTitle(" PROBLEM: Unable to start driving session:")
					.setIcon(R.drawable.warning)	
					.setPositiveButton("OK", dialogClickListener)
					.show();
			}
			else if(totalTimes.getDesiredTotalInclementTimeSecs() > 0) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								confirmStartSession(true);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								confirmStartSession(false);
								break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Is this an INCLEMENT WEATHER driving session?")
					.setTitle(" QUESTION")
					.setIcon(R.drawable.question)	
					.setPositiveButton("Yes", dialogClickListener)
					.setNegativeButton("No", dialogClickListener)
					.show();
			}
			else {
				confirmStartSession(false);
			}
		} else {
			endSession(false, true);
		}
	}
	
	private String checkStudentQualifications() {
		// Returns a message only when both state laws and a DOB exist and today's age fails
		// Age.validAge; otherwise it returns null and the start goes ahead.
		if(stateLaws != null) {
			if(dobString != null && dobString.length() > 0) {
				Date dateOfBirth = null;
				try {
					dateOfBirth = Age.DATE_FORMAT.parse(dobString);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				Calendar calendarDoB = new GregorianCalendar();
				calendarDoB.setTime(dateOfBirth);
				// The parsed DOB is formatted back with the same format before the age lookup,
				// which takes a date string.
				String dobString = Age.DATE_FORMAT.format(calendarDoB.getTime());
				Date now = new Date();
				Age ageOnReferenceDateFromDOBDateString = Age.getAgeOnReferenceDateFromDOBDateString(now, dobString);
				if(!Age.validAge(ageOnReferenceDateFromDOBDateString, stateLaws)) {
					return "Student '"+studentName+"' is not of legal age.";
				}
			}
		}

		return null;
	}
	
	private void confirmStartSession(final boolean isInclement) {
		// Before starting, any open session is offered for closing. Yes stamps that session's
		// stop_time with now and then starts this one. No deletes this student's own open rows and
		// resets the screen without a toast.
		otherStudentInfo = getOtherStudentInSession();
		
		if(otherStudentInfo != null)
		{
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Toast.makeText(StudentActivity.this, otherStudentInfo.getName() + " is no longer driving.", Toast.LENGTH_SHORT).show();
						
						ContentValues sessionValues = new ContentValues();
						sessionValues.put("stop_time", SESSION_DATE_FORMAT.format(new Date().getTime()));
						getContentResolver().update(Session.SessionItem.CONTENT_URI,
								sessionValues,
								"_id="+otherStudentInfo.getSessionId(), 
								null);

						startSession(isInclement);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						getContentResolver().delete(Session.SessionItem.CONTENT_URI, 
								"student_id=" + studentId + " and stop_time is NULL",
								null);			
						
						endSession(false, false);
						Toast.makeText(StudentActivity.this,"Driving session NOT started.", Toast.LENGTH_LONG).show();						
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(otherStudentInfo.getName() + " is currently driving, so starting a new driving session with "+studentName + " will end " +otherStudentInfo.getName() +"'s driving session.   Is that OK?")
				.setTitle(" QUESTION")
				.setIcon(R.drawable.question)	
				.setPositiveButton("Yes", dialogClickListener)
				.setNegativeButton("No", dialogClickListener)
				.show();		
		}
		else
		{
			startSession(isInclement);
		}
	}
	
	/**
	 * Name and session id of the open session found by getOtherStudentInSession; kept until the
	 * user answers the dialog or endSession clears it.
	 */
	class OtherStudentInfo {
		private long sessionId;
		private String name;
		
		public OtherStudentInfo(String name, Long sessionId) {
			this.name = name;
			this.sessionId = sessionId;
		}
		
		public String getName() {	return name; }
		public Long getSessionId() {	return sessionId; }
	}
	
	/**
	 * Starts a session given the current state of the UI.
	 */
	private void startSession(boolean isInclement) {
		// Start a new timer for this student
		ContentValues values = new ContentValues();
		values.put("student_id", studentId);
		sessionStartTime = new Date();
		values.put("start_time", SESSION_DATE_FORMAT.format(sessionStartTime));
		// A null stop_time marks the row as the open session; saveSessionItem,
		// retrieveSessionStartTime and getOtherStudentInSession all find it by that.
		values.put("stop_time", (String)null);
		// session_code stores the ordinal of INCLEMENT or NO_STATE; saveSessionItem rewrites it
		// from the inclement field when the session closes.
		values.put("session_code", isInclement?
				Session.SessionItem.SessionCode.INCLEMENT.ordinal() : Session.SessionItem.SessionCode.NO_STATE.ordinal());
		values.put("tz", determineTimeZone());
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		// Inserted directly into the session table rather than through the content resolver that
		// the other writes use.
		database.insert("session", "stop_time", values);
		database.close();

		startStop.setBackgroundColor(Color.BLUE);
		secsRemaining.setTextColor(Color.WHITE);		
		nightsecsRemaining.setTextColor(Color.WHITE);		
		inclementsecsRemaining.setTextColor(Color.WHITE);
		sessionInProgress = new AtomicBoolean(true);

		// Night tracking starts at once if the session begins at night, so the first tick already
		// accrues night seconds.
		if(isNightTime()) {
			nighttimeDetected = true;
			whenWeNoticedItWasNighttime = new Date();
		}
				
		imageInclement.setVisibility(isInclement ? View.VISIBLE : View.INVISIBLE);
		inclement = isInclement;
		Toast.makeText(this, studentName + " is now driving." , Toast.LENGTH_LONG).show();

		final View rootView = findViewById(R.id.student_layout);
		// After 2.5 seconds, a warning says default hours are used when exactly one of state laws
		// and DOB is missing; when both or neither is missing, nothing is shown.
		rootView.postDelayed(new Runnable() {
		    @Override
		    public void run() {
				if(stateLaws != null && (dobString==null || dobString.length()==0)) {
			        new AlertDialog.Builder(StudentActivity.this)
			        	.setTitle(" STUDENT DOB NOT SET")
			        	.setIcon(R.drawable.warning)
				        .setMessage(((studentName.length() > 0) ? studentName : "Student") +"'s Date of Birth is unknown.\n\n" +
				        		"Default values are therefore being used for Required Driving Hours.\n\n" +
				        		"You may change the default times by selecting 'TOOLS' from the MAIN screen, then PREFERENCES.\n\n" +
				        		"Or, select 'EDIT STUDENT' from this screen to change " +
								((studentName.length() > 0) ? studentName : "the student")
				        		+"'s information, including Date of Birth.")
				        .setPositiveButton("OK", null)
				        .show() ;
				}
				else if (stateLaws == null && (dobString!=null && dobString.length() > 0)) {
			        new AlertDialog.Builder(StudentActivity.this)
			        	.setTitle(" STUDENT LOCATION NOT SET")
			        	.setIcon(R.drawable.warning)
				        .setMessage(((studentName.length() > 0) ? studentName : "Student") +"'s State is unknown.\n\n" +
				        		"Default values are therefore being used for Required Driving Hours.\n\n" +
				        		"You may change the default times by selecting 'TOOLS' from the MAIN screen, then PREFERENCES.\n\n" +
				        		"Or, select 'EDIT STUDENT' from this screen to change " +
								((studentName.length() > 0) ? studentName : "the student")
				        		+"'s information, including Location (State).")
				        .setPositiveButton("OK", null)
				        .show() ;
				}
		    }
		}, 2500);
	}
	
	/**
	 * Returns the first DriversEdTimeZone constant whose name is a prefix of the device time
	 * zone's display name, otherwise the student's stored time zone string.
	 */
	private String determineTimeZone() {
		TimeZone timeZoneDefault = TimeZone.getDefault();
		String timeZoneDefaultString = timeZoneDefault.getDisplayName();
		
		for(DriversEdTimeZone dbTimeZone : DriversEdTimeZone.values()) {
			String dbTimeZoneName = dbTimeZone.name();
					
			if(timeZoneDefaultString.startsWith(dbTimeZoneName)) {
				return dbTimeZoneName;
			}
		}

		return defaultTimeZoneString;
	}
	
	/**
	 * Ends a session given the current state of the UI.
	 */
	private void endSession(boolean dueToMidnight, boolean toastMessage)
	{
		// The timer is cancelled first so no tick runs while the row is closed and totals are
		// recomputed; a fresh timer is started at the end.
		stopTimer();
				
		// This new false flag is also what calculateTotalTimes receives below.
		sessionInProgress =  new AtomicBoolean(false);
		
		saveSessionItem(dueToMidnight);
		
		// Clearing it drops any pending other-student session from the last start attempt.
		otherStudentInfo = null;
		
		// re-calculate totals:
		List<Session> sessionList = dao.getSessionList(studentId, dbHelper);
		totalTimes.calculateTotalTimes(sessionList, sessionInProgress, false);
		
		startStop.setBackgroundColor(Color.DKGRAY);
		secsRemaining.setTextColor(Color.BLUE);		
		nightsecsRemaining.setTextColor(Color.DKGRAY);		
		inclementsecsRemaining.setTextColor(Color.YELLOW);
		startStop.setChecked(false);
		inclement = false;
		imageInclement.setVisibility(View.INVISIBLE);
		
		if(toastMessage)
			Toast.makeText(this, studentName + " has stopped driving.", Toast.LENGTH_LONG).show();
		
		setupTimer();
	}
	
	/**
	 * Returns the start_time of the first of this student's rows with a null stop_time, or the
	 * current time if there is no such row or its text cannot be parsed.
	 */
	private Date retrieveSessionStartTime()
	{
		Date sessionStartTime = new Date();
		// fetch values from database and parse them out
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] columns = {"_id", "start_time", "stop_time"}; 
		String selection = "student_id=" + studentId; 
		Cursor cursor = db.query("session", columns, selection, null, null, null, null); 
		while(cursor.moveToNext())
		{
			String stopTime = cursor.getString(2);
			if(stopTime == null)
			{
				String startTimeStr = cursor.getString(1);
				try {
					sessionStartTime = SESSION_DATE_FORMAT.parse(startTimeStr);
				} catch(ParseException e) {
					Log.e(TAG, e.toString());
				}
				break;
			}
		}
		cursor.close();
		db.close();
		return sessionStartTime;
	}

	/**
	 * Doesn't do anything if there is no time recorded for the student.
	 * @param dueToMidnight 
	 */
	private void saveSessionItem(boolean dueToMidnight) {
		
		// Closes every open row of this student in a single update, writing the stop time, the
		// current inclement code and the student's default time zone.
		ContentValues values = new ContentValues();
		Date stopTime = new Date();
		
		// A midnight stop is dated 23:59:59 on the previous day; for example, a check at 00:00:01
		// on 5 March stores 23:59:59 on 4 March.
		if(dueToMidnight) {
			Calendar calendar = GregorianCalendar.getInstance();
			calendar.setTime(stopTime);
			calendar.add(Calendar.DAY_OF_MONTH, -1);
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.SECOND, 59);
			stopTime = calendar.getTime();
		}
		
		values.put("stop_time", SESSION_DATE_FORMAT.format(stopTime));
		values.put("session_code", (inclement?Session.SessionItem.SessionCode.INCLEMENT.ordinal():Session.SessionItem.SessionCode.NO_STATE.ordinal()));
		values.put("tz", defaultTimeZoneString);

		// The session table URI comes from the student URI: every "student" becomes "session" and
		// everything after the last slash is cut, so a URI ending in student/7 becomes one ending
		// in session/.
		String uriString = getIntent().getData().toString();
		uriString = uriString.replaceAll("student", "session");
		int indexOfSlash = uriString.lastIndexOf("/");
		String sessionsUriString = uriString.substring(0, indexOfSlash+1); 
		Uri sessionsUri = Uri.parse(sessionsUriString);

		getContentResolver().update(sessionsUri,
				values, 
				"student_id=" + studentId + " and stop_time is NULL",
				null);		
	}
	
	// As the timer fires, update our display of total time
	private void setupTimer()
	{
		// Each call creates a new Timer that fires immediately and then every SECONDS_PER_TICK
		// seconds on its own thread; the previous timer is cancelled by onPause or endSession.
		myTimer = new Timer();
		myTimer.schedule(new TimerTask() 
		{
			@Override
			public void run() { updateStateTimer(); }
		}, 0, SECONDS_PER_TICK*1000);
	}

	private void stopTimer()
	{
		if(myTimer != null)
			myTimer.cancel();
	}
	
	private void configureCursorForActivity()
	{
		// Sets up this student UI from the passed in Student's ID. If no Student ID is passed
		// in, creates a new student and is "Add" mode.
		
		Intent intent = getIntent();
		try
		{
			// parseId reads the last path segment; a non-numeric segment means no student was
			// chosen.
			studentId = ContentUris.parseId(intent.getData());
		}
		catch(NumberFormatException e)
		{
			// No student ID
			studentId = -1;
		}

		if(-1 == studentId)
		{
			// We don't have a selected student, so we insert it into the containing intent
			// so that we can edit it.
			Uri uri = getContentResolver().insert(intent.getData(), null);
			intent.setData(uri);
			studentId = ContentUris.parseId(uri);
		}
		
		// Get a cursor that contains the appropriate student data
		studentCursor = managedQuery(intent.getData(), Student.StudentItem.FULL_PROJECTION, null, null, "name ASC");
	}

	// Loads a new student from a cursor
	private void loadStudentDataFromCursor()
	{
		if(studentCursor != null)
		{
			if(studentCursor.moveToNext()) {
				
				// Columns are read by position: 1 name, 3 state, 4 DOB, 6 time zone; missing name
				// and state become "" and "--".
				studentName = this.studentCursor.getString(1);
				if(studentName == null) studentName = "";

				title.setText(studentName.toUpperCase());
				
				studentState = this.studentCursor.getString(3);
				if(studentState == null) studentState = "--";
				location.setText(" " + studentState);			
				
				dobString = this.studentCursor.getString(4);
				// The age text comes from Age for the stored DOB string, which may be null for a
				// student without a DOB.
				ageView.setText(Age.getAgeFromDOBString(dobString));

				defaultTimeZoneString = this.studentCursor.getString(6); 
			}
		}
	}
	
	public void onStart() {
		super.onStart();
	}
	
	public void onStop() {
		super.onStop();
	}
}
