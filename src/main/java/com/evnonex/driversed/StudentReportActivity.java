/*
 * Shows one student's driving report (profile fields, completed, required and remaining driving
 * times, and a list of driving sessions) and can email the same report as HTML. onCreate binds the
 * views, opens managed cursors for the student row and its sessions from the intent's content URI,
 * and attaches a cursor adapter whose CustomViewBinder formats each session row and paints suspect
 * values red. onResume reads the sunrise/sunset table from the intent, then
 * loadStudentDataFromCursor fills the profile and builds the shared TotalTimes object that both
 * the row visibility and the email body depend on. Emailing builds a monospace HTML body, with
 * session lines read straight from the database, and hands it to an ACTION_SEND intent. The scroll
 * position is saved per student in onPause and restored in onResume.
 */
package com.evnonex.driversed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.evnonex.driversed.data.Age;
import com.evnonex.driversed.data.DAO;
import com.evnonex.driversed.data.DatabaseHelper;
import com.evnonex.driversed.data.Session;
import com.evnonex.driversed.data.StateLaws;
import com.evnonex.driversed.data.Student;
import com.evnonex.views.Utility;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class StudentReportActivity extends Activity {
	private static final String TAG = "StudentReportActivity";

	private SharedPreferences sharedPrefs;
	private TextView name;
	private TextView location;
	private TextView email;
	private TextView totalTime;
	private TextView totalTimeRequired;
	private TextView totalRemaining;
	private TextView nightTime;
	private TextView nightTimeRequired;
	private TextView nightRemaining;
	private TextView inclementTime;
	private TextView inclementTimeRequired;
	private TextView inclementRemaining;
	private TableRow inclementDrivingTableRow;
	private TableRow inclementRequiredTableRow;
	private TableRow inclementRemainingTableRow;
	private TableRow nightDrivingTableRow;
	private TableRow nightRemainingTableRow;
	private TextView permit;
	private TextView ageView;
	private ImageView imageInclementSession;
	private DAO dao;
	private DatabaseHelper dbHelper;
	/**
	 * Built in loadStudentDataFromCursor on each resume; onResume, getBodyContent and the view
	 * binder's duration check all read it, so it must exist before any of those run.
	 */
	private TotalTimes totalTimes;
	private Cursor studentCursor;
	private Cursor sessionCursor;
	/**
	 * Parsed from the last segment of the intent URI, or -1 when that segment is not a number;
	 * used as the student_id filter in every session query and in the scroll-position preference
	 * key.
	 */
	private long studentId;
	private StateLaws stateLaws;
	/**
	 * Date of birth passed in by the caller; the view binder uses it to check the student's age on
	 * each session date. Not to be confused with sDate, which is read from the student row.
	 */
	private String studentDOBString;
	/**
	 * Optional table read from the intent in onResume; when it is null the report prints fixed
	 * daylight and nightfall times of day, otherwise it prints "[automatic]".
	 */
	private HashMap<Integer,String[]> stateSunriseSunsetGMTTimes;
	/**
	 * Kept as a field so the dialog callback can send it later and handleException can add a
	 * recipient while the body is still being built.
	 */
	private Intent emailIntent;
	/**
	 * Date of birth read from the student cursor; forwarded to SessionEntryActivity when a session
	 * is opened for editing.
	 */
	private String sDate;
	private ScrollView scroller;
	private ListView listView;
	/**
	 * Vertical scroll offset, stored under a key that includes studentId so each student keeps
	 * their own position.
	 */
	private Integer saveScrollY;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.student_report);
        scroller = (ScrollView) findViewById(R.id.student_report_scroller);
		dao = new DAO(this);
		
		String appVersion = AboutActivity.getAppVersion(this.getPackageManager(),getPackageName());
		// Title reads as app name, " v", the version string, " - ", then the report label.
		setTitle(getResources().getString(R.string.app_name) + " v" + appVersion + " - " + getString(R.string.student_report));
		
		Intent intent = getIntent();
		// Both extras may be absent; the view binder skips its age check when either is null, and
		// studentDOBString must also be non-empty.
		stateLaws = (StateLaws)intent.getSerializableExtra("stateLaws");
		studentDOBString = (String)intent.getSerializableExtra("studentDOBString");
        
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		name = (TextView) findViewById(R.id.TextView_name);
		ageView = (TextView) findViewById(R.id.TextView_age);
		location = (TextView) findViewById(R.id.TextView_location);
		email = (TextView) findViewById(R.id.TextView_email);

		permit = (TextView) findViewById(R.id.TextView_permit);
		totalTime = (TextView) findViewById(R.id.textView_total_time);
		nightTime = (TextView) findViewById(R.id.textView_night_time);
		inclementTime = (TextView) findViewById(R.id.textView_inclement_time);
        nightDrivingTableRow = (TableRow) findViewById(R.id.student_report_night_driving);
        inclementRequiredTableRow = (TableRow) findViewById(R.id.student_report_inclement_required);
        inclementDrivingTableRow = (TableRow) findViewById(R.id.student_report_inclement_driving);
        inclementRemainingTableRow = (TableRow) findViewById(R.id.student_report_inclement_remaining);
		totalRemaining = (TextView) findViewById(R.id.TextView_drive_time_remaining);
		nightRemaining = (TextView) findViewById(R.id.TextView_night_time_remaining);
		inclementRemaining = (TextView) findViewById(R.id.TextView_inclement_time_remaining);
		totalTimeRequired = (TextView) findViewById(R.id.textView_total_time_required);
		nightTimeRequired = (TextView) findViewById(R.id.textView_night_time_required);
		inclementTimeRequired = (TextView) findViewById(R.id.textView_inclement_time_required);
        nightRemainingTableRow = (TableRow) findViewById(R.id.student_report_night_remaining);
        imageInclementSession = (ImageView) findViewById(R.id.image_inclement_session);
        
        dbHelper = new DatabaseHelper(this);

        name.setTypeface(null, Typeface.BOLD);
		
		// Must run before the adapter is built below, because it assigns sessionCursor, which the
		// adapter wraps.
		configureCursorsForActivity();
		
		Button buttonEmail = (Button) findViewById(R.id.button_email);
		buttonEmail.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				emailReportToStudent();
			}
		});

        // Get the intent that started this activity
        Intent callingIntent = getIntent();
        
        // If there's no data in the incoming intent, fall back to the student content URI
        final Uri uri = callingIntent.getData();
        if (uri == null) {
        	// editSession forwards this intent's data to the edit screen, so a missing URI becomes
        	// the general student content URI there.
        	callingIntent.setData(Student.StudentItem.CONTENT_URI);
        }

        // Build a cursor adapter for showing the driving session rows
        String[] dataColumns =
        {
                "start_time",
                "stop_time",
                "session_code",
                "_id",
        };
        // Paired by position with dataColumns: start and stop times go to text views, the session
        // code drives the inclement icon, and _id feeds the duration text computed by
        // CustomViewBinder.
        int[] viewIDs =
        {
                R.id.textView_start_date_time,
                R.id.textView_stop_date_time,
                R.id.image_inclement_session,
                R.id.textView_session_duration,
        };
        // The adapter binds the columns in dataColumns order, so CustomViewBinder sees start_time
        // and stop_time before _id within each row; its duration column relies on that order.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
        		R.layout.session_list_item,
        		sessionCursor,
                dataColumns,
                viewIDs);

        // Set the ViewBinder
        adapter.setViewBinder(new CustomViewBinder());
        
        // Set the adapter for the list view
        listView = (ListView) findViewById(R.id.listView_sessions);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The id given to this callback is the row's _id, so this reads just that
				// session's stop_time. A null stop time marks a session still being recorded,
				// which cannot be edited; if no row comes back, the edit screen opens anyway.
				Cursor stopTimeCursor = getContentResolver().query(ContentUris.withAppendedId(Session.SessionItem.CONTENT_URI, id), new String[] {"stop_time"}, null, null, null);
				if(stopTimeCursor.moveToFirst() && stopTimeCursor.getString(0) == null)
					Toast.makeText(StudentReportActivity.this, "You cannot edit a driving session that is in progress.", Toast.LENGTH_LONG).show();
				else
					editSession(position,id);
				stopTimeCursor.close();
			}        	
        });
        Utility.setListViewHeightBasedOnChildren(listView);
	}
	
	/**
	 * Opens the session editor for one session id, passing on the student URI, the state laws and
	 * the date of birth read from the student row; position is accepted but not used.
	 */
	protected void editSession(long position, long id) {
		Intent intent = new Intent(this, SessionEntryActivity.class);
		intent.setData(getIntent().getData());
		Bundle bundle = new Bundle();
		bundle.putString("sessionId", Long.toString(id));
		intent.putExtras(bundle);
		intent.putExtra("stateLaws", stateLaws);
		intent.putExtra("studentDOBString", sDate);
		startActivity(intent);
	}

	private void configureCursorsForActivity() {
        // Get the intent that started this activity
        Intent callingIntent = getIntent();
        
        try
        {
        	// ContentUris.parseId reads the last path segment as a number; a non-numeric segment
        	// raises NumberFormatException, which maps to -1.
        	studentId = ContentUris.parseId(callingIntent.getData());
        } catch (NumberFormatException e)
        {
        	studentId = -1;
        }

        // Get the student rows for the intent's URI, sorted by name
	    studentCursor = managedQuery(callingIntent.getData(), Student.StudentItem.FULL_PROJECTION, null, null, "name ASC");
	    
	    // The slash index is taken before the replacement; it stays valid because "student" and
	    // "session" have the same length, so cutting after that slash drops the trailing id.
	    int lastSlashIndex = callingIntent.getData().toString().lastIndexOf("/");
	    String sessionUriString = callingIntent.getData().toString().replaceAll("student", "session");
	    sessionUriString = sessionUriString.substring(0, lastSlashIndex + 1);
        sessionCursor = managedQuery(Uri.parse(sessionUriString), Session.SessionItem.FULL_PROJECTION, "student_id=" + studentId, null, "start_time ASC");
	}

    /**
     * Advances the student cursor by one row and, if a row is there, fills the views from columns
     * 1 to 6 in the order noted below. It then builds TotalTimes over this student's session list,
     * and each displayed time is formatted from seconds by StudentActivity.totalSecondsToHHMMSS.
     */
    private void loadStudentDataFromCursor() {
        if(studentCursor != null && studentCursor.moveToNext()) {
            // name, permit, location, DOB, email, default time zone
        	name.setText(" " + studentCursor.getString(1).toUpperCase());
        	permit.setText(" " + studentCursor.getString(2).toUpperCase());
        	String locationString = studentCursor.getString(3).toUpperCase();
        	location.setText(" " + locationString);
        	sDate = studentCursor.getString(4);
        	String ageString = Age.getAgeFromDOBString(sDate);
        	ageView.setText(ageString);
        	String emailString = studentCursor.getString(5).toLowerCase();
        	email.setText(" " + emailString);
        	String defaultTimeZoneString = studentCursor.getString(6);
			// The sunrise/sunset table must already be loaded, which onResume does just before
			// calling this method.
			totalTimes = new TotalTimes(dao, sharedPrefs, stateLaws, stateSunriseSunsetGMTTimes, defaultTimeZoneString);
			AtomicBoolean sessionInProgress = new AtomicBoolean(false);
			// The AtomicBoolean is an output slot that calculateTotalTimes can set; this screen
			// does not read it afterwards.
			totalTimes.calculateTotalTimes(dao.getSessionList(studentId, dbHelper), sessionInProgress, true);
			totalTime.setText(StudentActivity.totalSecondsToHHMMSS(totalTimes.getTotalDrivingTimeSecs()));
			nightTime.setText(StudentActivity.totalSecondsToHHMMSS(totalTimes.getTotalNightTimeSecs()));
			long desiredTotalInclementTimeSecs = totalTimes.getDesiredTotalInclementTimeSecs();
			// Inclement rows are shown only when the law requires inclement time; INVISIBLE hides
			// them but keeps their space, unlike the GONE used for the night rows in onResume.
			if(desiredTotalInclementTimeSecs > 0) {
				inclementTime.setText(StudentActivity.totalSecondsToHHMMSS(totalTimes.getTotalInclementTimeSecs()));
				inclementDrivingTableRow.setVisibility(View.VISIBLE);
			} else
				inclementDrivingTableRow.setVisibility(View.INVISIBLE);
			
			totalTimeRequired.setText(StudentActivity.totalSecondsToHHMMSS(totalTimes.getDesiredTotalDrivingTimeSecs()));
			nightTimeRequired.setText(StudentActivity.totalSecondsToHHMMSS(totalTimes.getDesiredTotalNightTimeSecs()));
			if(desiredTotalInclementTimeSecs > 0) {
				inclementTimeRequired.setText(StudentActivity.totalSecondsToHHMMSS(desiredTotalInclementTimeSecs));
				inclementRequiredTableRow.setVisibility(View.VISIBLE);
			} else
				inclementRequiredTableRow.setVisibility(View.INVISIBLE);
			
			totalRemaining.setText(StudentActivity.totalSecondsToHHMMSS((totalTimes.getRemainingDrivingTimeSecs())));
			nightRemaining.setText(StudentActivity.totalSecondsToHHMMSS(totalTimes.getRemainingNightTimeSecs()));
			if(desiredTotalInclementTimeSecs > 0) {
				inclementRemaining.setText(StudentActivity.totalSecondsToHHMMSS(totalTimes.getRemainingInclementTimeSecs()));
				inclementRemainingTableRow.setVisibility(View.VISIBLE);
			} else
				inclementRemainingTableRow.setVisibility(View.INVISIBLE);
        }
    }
	
	/**
	 * Builds an HTML ACTION_SEND intent addressed to the shown email and with the student's name
	 * in the subject. With no address on file, a non-cancelable notice asks the user to type one
	 * in the mail app, and the intent is sent only after OK.
	 */
	private void emailReportToStudent() {
		emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		boolean emailSpecified = email.getText().toString().trim().length() > 0;
		String[] strEmailReceiver = new String[]{email.getText().toString().trim()};
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, strEmailReceiver);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "DriversEd Report for " + name.getText().toString().trim());
		
		// If Html.fromHtml throws or returns null, the body is built a second time and sent as
		// plain text through stripHtml.
		Spanned html = null;
		try {
			html = Html.fromHtml(getBodyContent());
		}
		catch (Throwable e) {
			Log.e(TAG, "Exception caught while calling Html.fromHtml()!", e);
		}
		
		if(html == null)
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,  stripHtml(getBodyContent()));
		else
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,  html);

		if(!emailSpecified) {
			new AlertDialog.Builder(this)
			.setMessage("When your email app opens, be sure to enter the recipient's email address prior to sending.")
			.setTitle(" NOTICE")
			.setIcon(R.drawable.about)
			.setCancelable(false)
			.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					sendEmailIntent(emailIntent, "EMAIL Student Report");
				}
			})
			.create()
			.show();
		} else
			sendEmailIntent(emailIntent, "EMAIL Student Report");
	}
	
	/**
	 * From KitKat on, the intent is started directly; earlier versions wrap it in a chooser with
	 * the given title. With no app able to handle it, a toast is shown instead.
	 */
	private void sendEmailIntent(Intent intent, String emailTitle) {
		Toast.makeText(StudentReportActivity.this, "Emailing report to Student...", Toast.LENGTH_SHORT).show();
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				startActivity(intent);
			else
				startActivity(Intent.createChooser(intent, emailTitle));
		} catch (ActivityNotFoundException e) {
            Toast.makeText(StudentReportActivity.this, "PROBLEM: You must first set up an email account on your device!", Toast.LENGTH_LONG).show();
		}
	}
	
	private String stripHtml(String html) {
		return html.replaceAll("<br/>", "\n")
			.replaceAll("<b>", "")
			.replaceAll("</b>", "")
			.replaceAll("<u>", "")
			.replaceAll("</u>", "")
			.replaceAll("<code>", "")
			.replaceAll("</code>", "")
			.replaceAll("&copy;", "(c)");
	}
	
	/**
	 * Pads leftText and rightText with filler so the line is totalLength characters. Example:
	 * justify("Age", '-', "16", 34, "<br/>") adds 34 - 3 - 2 - 2 = 27 dashes, giving "Age " + 27
	 * dashes + " 16" (34 characters) followed by "<br/>". When the two texts already fill the
	 * width, no filler is added and the line runs longer.
	 */
	private String justify(String leftText, char filler, String rightText, int totalLength, String suffix) {
		StringBuffer sb = new StringBuffer(leftText + " ");
		for(int i = 0; i < totalLength - leftText.length() - rightText.length() - 2; i++) {
			sb.append(filler);
		}
		sb.append(" " + rightText);
		if(suffix != null)
			sb.append(suffix);
		return sb.toString();
	}
	
	/**
	 * Assembles the HTML email body from the on-screen views and from totalTimes, so
	 * loadStudentDataFromCursor must have run first. Summary lines are padded inside a <code>
	 * block so the dashes line up in a fixed-width font.
	 */
	private String getBodyContent() {
		StringBuffer sb = new StringBuffer();
		sb.append("Dear <b>" + name.getText() + "</b>,<br/>");
		sb.append("<br/>");
		sb.append("Here is your DriversEd Report Card!<br/>");
		sb.append("<br/>");
		sb.append("<code>");
    	sb.append(justify("Name",'-',name.getText().toString(),34,"<br/>"));
    	CharSequence permitText = permit.getText();
    	String permitString = permitText != null ? permitText.toString().trim() : "";
   		// An empty or missing permit number is reported as "[not set]".
   		sb.append(justify("Permit Number",'-',permitString.length() == 0 ? "[not set]" : permitString,33, "<br/>"));
    	String age = ageView.getText().toString();
    	// Shortens the age text so it fits the padded line.
    	age = age.replace("month", "mo");
  		sb.append(justify("Age",'-',age,34, "<br/>"));
   		sb.append(justify("Location", '-', location.getText().toString(),34, "<br/>"));
    	if(stateSunriseSunsetGMTTimes != null)
    		sb.append(justify("Daylight Time of Day", '-', "[automatic]", 33, "<br/>"));
    	else {
    		sb.append(justify("Daylight Time of Day", '-', StudentActivity.totalSecondsToHHMMSS(totalTimes.getDaylightTimeOfDaySecs(0)).toString(), 33, "<br/>"));
    	}
		if(stateSunriseSunsetGMTTimes == null)
			sb.append(justify("Nightfall Time of Day", '-', StudentActivity.totalSecondsToHHMMSS(totalTimes.getNightfallTimeOfDaySecs(0)).toString(), 33, "<br/>"));
		else
			sb.append(justify("Nightfall Time of Day", '-', "[automatic]", 33, "<br/>"));
  		sb.append(justify("Desired Total Time", '-', StudentActivity.totalSecondsToHHMMSS(totalTimes.getDesiredTotalDrivingTimeSecs()).toString(), 33, "<br/>"));
   		// Night and inclement lines appear only when the law asks for that kind of time, that is,
   		// when the required seconds are above zero.
   		if(totalTimes.getDesiredTotalNightTimeSecs() > 0)
   			sb.append(justify("Desired Night Time", '-', StudentActivity.totalSecondsToHHMMSS(totalTimes.getDesiredTotalNightTimeSecs()).toString(), 33, "<br/>"));
    	if(totalTimes.getDesiredTotalInclementTimeSecs() > 0)
    		sb.append(justify("Desired Incl. W. Time", '-', StudentActivity.totalSecondsToHHMMSS(totalTimes.getDesiredTotalInclementTimeSecs()).toString(), 33, "<br/>"));
   		sb.append(justify("Total Time Completed", '-', StudentActivity.totalSecondsToHHMMSS(totalTimes.getTotalDrivingTimeSecs()).toString(), 33, "<br/>"));
   		if(totalTimes.getDesiredTotalNightTimeSecs() > 0)
   			sb.append(justify("Night Time Completed", '-', StudentActivity.totalSecondsToHHMMSS(totalTimes.getTotalNightTimeSecs()).toString(), 33, "<br/>"));
   		if(totalTimes.getDesiredTotalInclementTimeSecs() > 0)
   			sb.append(justify("Incl. W. Completed", '-', StudentActivity.totalSecondsToHHMMSS(totalTimes.getTotalInclementTimeSecs()).toString(), 33, "<br/>"));
   		sb.append(justify("Total Time Remaining", '-', StudentActivity.totalSecondsToHHMMSS((totalTimes.getRemainingDrivingTimeSecs())).toString(), 33, "<br/>"));
   		if(totalTimes.getDesiredTotalNightTimeSecs() > 0)
   			sb.append(justify("Night Time Remaining", '-', StudentActivity.totalSecondsToHHMMSS(totalTimes.getRemainingNightTimeSecs()).toString(), 33, "<br/>"));
   		if(totalTimes.getDesiredTotalInclementTimeSecs() > 0)
   			sb.append(justify("Incl. W. Remaining", '-', StudentActivity.totalSecondsToHHMMSS(totalTimes.getRemainingInclementTimeSecs()).toString(), 33, "<br/>"));
   		sb.append("</code>");
   		// Only total and night remaining time are checked here; inclement time remaining does not
   		// affect the congratulations line.
   		if(totalTimes.getRemainingDrivingTimeSecs() <= 0 && totalTimes.getRemainingNightTimeSecs() <= 0) {
   			sb.append("<br/>");
   			sb.append("CONGRATULATIONS!!! --- You're ALL DONE!!!");
   			sb.append("<br/>");
   		}
		sb.append("<br/>");
		sb.append("<b>Session Detail:</b><br/>");
 		sb.append("<code>");
 		// Header row for the session list, underlined, with the same 33-character width as the
 		// session lines below it.
 		sb.append("<u>" + justify("Start Date/Time",'-',"Duration", 33, "</u><br/>"));
 		sb.append(buildSessionOutput());
 		sb.append("<br/>");
 		sb.append("<br/>");
 		String versionName = null;
		try {
			// On lookup failure the footer shows "?.?" as the version.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.v(TAG, e.toString());
			versionName = "?.?";
		}
		sb.append("<b>Thank you for using DriversEd  v" + versionName + "!</b>");
		sb.append("<br/>");
		sb.append("<b>\"&copy; 2012-2023 Sample Softworks\"</b>");
		sb.append("<br/>");
 		sb.append("<br/>");
		sb.append("Be safe out there!!!");
		sb.append("<br/>");
		return sb.toString();
    }
	
    /**
     * Reads this student's sessions straight from the database, without the screen's cursor, and
     * renders one padded line per session: its start text and its duration. An in-progress session
     * is timed up to now. An error in one row is written into the text and the loop goes on to the
     * next row, and the cursor and database are closed in all cases.
     */
    private String buildSessionOutput() {
		StringBuilder sb = new StringBuilder();
		
		SQLiteDatabase db = null;
		Cursor sessionCursor = null;
		try {
			db = dbHelper.getReadableDatabase();
			
			// Query this student's driving sessions
	        sessionCursor = db.query("session", new String[] {"_id", "start_time", "stop_time", "session_code"}, "student_id=" + studentId, null, null, null, "start_time ASC");
	        
	        boolean inclementDrivingDoneFootnote = false;
        	while(sessionCursor.moveToNext()) {
        		try {
    				Date start = null;
    				String startString = "";
    		 		try {
    		 			startString = sessionCursor.getString(1);
    		 			if(startString != null)
    		 				start = StudentActivity.SESSION_DATE_FORMAT.parse(startString);
    				} catch (ParseException e) {
    		 			Log.i(TAG, "Couldn't parse date: '" + startString + "'");
    				}
    		 		Date stop = null;
    				String stopString = "";
    		 		try {
    		 			stopString = sessionCursor.getString(2);
    		 			if(stopString != null)
    		 				stop = StudentActivity.SESSION_DATE_FORMAT.parse(stopString);
    				} catch (ParseException e) {
    		 			Log.i(TAG, "Couldn't parse date: '" + stopString + "'");
    				}
    				
    				// A row whose start time is missing or does not parse gets no time line, but
    				// its inclement marker and line break are still added.
    				if(start != null) {
    	        		if(stop == null)
    	        			stop = new Date();

						// Example: a start of 08:00:00 and a stop of 09:30:00 give 5400 seconds
						// and 1 hour, so the duration prints; 24 hours or more prints the PROBLEM
						// text instead.
						long totalSecondsLong = (stop.getTime() - start.getTime()) / 1000L;
						long totalHoursLong = totalSecondsLong / 3600L;
						String durationText = totalHoursLong >= 24 ? "PROBLEM! (>= 24 hours)" : StudentActivity.totalSecondsToHHMMSS(totalSecondsLong).toString();
						sb.append(justify(startString, '-', durationText, 33, ""));
    				}
    	    		
        			// A null or non-numeric session code counts as 0, which never marks the
        			// session as inclement.
        			Integer sessionCode = 0;
        			String sessionCodeString = "";
    		 		try {
    		 			sessionCodeString = sessionCursor.getString(3);
    		 			if(sessionCodeString != null)
    		 				sessionCode = Integer.valueOf(sessionCodeString);
    				} catch (NumberFormatException e) {
        	    		Log.e(TAG, "Couldn't parse driving session code: '" + sessionCodeString + "'");        	    				
    				}

    		 		boolean inclementDriving = (sessionCode & Session.SessionItem.SessionCode.INCLEMENT.ordinal()) == 1;
    		 		if(inclementDriving) {
    		 			// Rows marked with an asterisk trigger the footnote line printed after the
    		 			// loop.
    		 			sb.append("<nbsp>*");
    		 			inclementDrivingDoneFootnote = true;
    		 		}
    		 		
    		 		sb.append("<br/>");
        		 		
       			} catch (Exception e) {
        			handleException(sb, e);
    			}
        	}

        	if(inclementDrivingDoneFootnote)
        		sb.append("*inclement weather driving session<br/>");
		} catch (Exception e) {
			handleException(sb, e);
		} finally {
	        if(sessionCursor != null) {
	        	sessionCursor.close();
	        }
			if(db != null) {
				db.close();
			}
		}
        return sb.toString();
    }

	/**
	 * Writes the exception's stack trace into the report, with newlines turned into <br/> so it
	 * survives HTML, and adds a fixed BCC recipient to emailIntent. This relies on emailIntent
	 * already being created, which emailReportToStudent does before building the body.
	 */
	private void handleException(StringBuilder sb, Exception e) {
		StringWriter out = new StringWriter();
		e.printStackTrace(new PrintWriter(out));
		sb.append(out.toString().replaceAll("\n", "<br/>"));
		emailIntent.putExtra(android.content.Intent.EXTRA_BCC, new String[] {"support@sample-softworks.example"});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Intent intent = getIntent();
		// Read before loadStudentDataFromCursor because TotalTimes is built from this table.
		stateSunriseSunsetGMTTimes = (HashMap<Integer,String[]>)intent.getSerializableExtra("stateSunriseSunsetGMTTimes");
		
    	// Night rows are hidden with GONE when no night time is required, so they take no space;
    	// this needs totalTimes, which the call just built.
    	loadStudentDataFromCursor();
		
		if(totalTimes.getDesiredTotalNightTimeSecs() == 0) {
			nightDrivingTableRow.setVisibility(View.GONE);
			nightRemainingTableRow.setVisibility(View.GONE);
		}else {
			nightDrivingTableRow.setVisibility(View.VISIBLE);
			nightRemainingTableRow.setVisibility(View.VISIBLE);
		}
		
		// Get the scroll position for the students report
		saveScrollY = sharedPrefs.getInt("saveScrollY" + studentId, 0);
		// Posted so the scroll runs after layout; scrolling before the content is measured would
		// have no room to move.
		scroller.post(new Runnable() {
            public void run() {
            	scroller.scrollTo(0, saveScrollY); 
            }
        });

	}
	
	@Override
	protected void onPause() {
	    super.onPause();

		// Save the scroll position for the students report
		saveScrollY = scroller.getScrollY();
		// commit writes the value synchronously, so it is stored before the activity may be
		// stopped.
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("saveScrollY" + studentId, saveScrollY);
		editor.commit();
	}
	
    /**
     * Custom binding for the session list. The start and stop strings are kept in fields so the
     * later _id column of the same row can compute a duration from them. Returning true means the
     * view was bound here; false lets SimpleCursorAdapter apply its default binding.
     */
    class CustomViewBinder implements SimpleCursorAdapter.ViewBinder {
    	String startDateString;
    	String stopDateString;
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			
			// Shows the inclement icon only for inclement sessions; a null or unparseable code
			// counts as 0 and hides it.
			if(columnIndex == cursor.getColumnIndex("session_code")) {
           		Integer sessionCode = 0;
           		String sessionCodeString = "";
           		try {
           			sessionCodeString = cursor.getString(columnIndex);
           			if(sessionCodeString != null)
           				sessionCode = Integer.valueOf(sessionCodeString);
				} catch (NumberFormatException e) {
    	    		Log.e(TAG,"Couldn't parse driving session code: '" + sessionCodeString + "'");        	    				
				}

           		boolean inclementDriving = (sessionCode & Session.SessionItem.SessionCode.INCLEMENT.ordinal()) == 1;
           		view.setVisibility(inclementDriving ? View.VISIBLE : View.INVISIBLE);
           		return true;
			}
			
			// Paints the start text red when the student's age on that date fails the state's age
			// rule. It stays black when there is no date, no date of birth or no state laws.
			if(columnIndex == cursor.getColumnIndex("start_time")) {
	       		Date dateStart = null;
	       		String value = "";
				try {
					ColorDrawable colorDrawable = (ColorDrawable) view.getBackground();
					value = cursor.getString(columnIndex);
					TextView t =(TextView)view;  
					t.setText(value);
					startDateString = value;
    		 		if(value != null)
    		 			dateStart = Age.DATE_FORMAT.parse(value);
					if(dateStart != null && studentDOBString != null && studentDOBString.length() > 0 && stateLaws != null) {
						boolean valid = Age.validAge(Age.getAgeOnReferenceDateFromDOBDateString(dateStart, studentDOBString), stateLaws);
						if(!valid) {
							view.setBackgroundColor(Color.RED);
						} else {
							view.setBackgroundColor(Color.BLACK);
						}
					} else
						view.setBackgroundColor(Color.BLACK);
				} catch (ParseException e) {
		    		Log.e(TAG,"Couldn't parse driving session start date: '" + value + "'");        	    				
				}
				return true;
			}
			// Same age check as the start column, plus red for any stop time ending at 23:59:59. A
			// missing or empty stop time means the session is still running, shown as "<in
			// progress>".
			if(columnIndex == cursor.getColumnIndex("stop_time")) {
	       		Date dateStop = null;
	       		String value = "";
				try {
					ColorDrawable colorDrawable = (ColorDrawable) view.getBackground();
					value = cursor.getString(columnIndex);
					TextView t =(TextView)view;  
					t.setText(value);
					stopDateString = value;
		       		if(value != null && value.length() > 0)
		       			dateStop = Age.DATE_FORMAT.parse(value);
					if(dateStop != null && studentDOBString != null && studentDOBString.length() > 0 && stateLaws != null) {
						boolean valid = Age.validAge(Age.getAgeOnReferenceDateFromDOBDateString(dateStop, studentDOBString), stateLaws);
						if(!valid) {
							view.setBackgroundColor(Color.RED);
						} else if(value != null && value.endsWith("23:59:59")){
							view.setBackgroundColor(Color.RED);
						} else {
							view.setBackgroundColor(Color.BLACK);
						}
					} else if(value != null && value.endsWith("23:59:59"))
						view.setBackgroundColor(Color.RED);
					else
						view.setBackgroundColor(Color.BLACK);
					if(dateStop == null)
						t.setText("<in progress>");
				} catch (ParseException e) {
		    		Log.e(TAG,"Couldn't parse driving session stop date: '" + value + "'");        	    				
				}
				return true;
			}
			// Bound to the duration view: the time from start to stop, or to now when there is no
			// stop, painted red when TotalTimes reports the length as possibly errant for this
			// student's sessions. A missing start shows "<problem>" in red.
			if(columnIndex == cursor.getColumnIndex("_id")) {
	       		Date start = null;
	       		try {
	       			if(startDateString != null)
	       				start = StudentActivity.SESSION_DATE_FORMAT.parse(startDateString);
    			} catch (ParseException e) {
   					Log.e(TAG, "Error parsing start date in StudentReportActivity: " + e, e);
    			}
        		Date stop = null;
	       		try {
	       			if(stopDateString != null)
	       				stop = StudentActivity.SESSION_DATE_FORMAT.parse(stopDateString);
    			} catch (ParseException e) {
   					Log.e(TAG, "Error parsing stop date in StudentReportActivity: " + e, e);
    			}
    			if(start != null) {
	        		if(stop == null)
	        			stop = new Date();
            		int sessionSecs = (int) (stop.getTime() - start.getTime())/1000;
            		// The session list is fetched again for every row bound.
            		if(totalTimes != null && totalTimes.possibleErrantSession(dao.getSessionList(studentId, dbHelper), sessionSecs)) {
            			view.setBackgroundColor(Color.RED);
            		} else {
            			view.setBackgroundColor(Color.BLACK);
            		}
            		
            		TextView t =(TextView)view;
            		t.setText(StudentActivity.totalSecondsToHHMMSS(sessionSecs));
    			} else {
        			view.setBackgroundColor(Color.RED);
        			TextView t =(TextView)view;
        			t.setText("<problem>");
    			}
    			return true;
			}
	       return false;
		}
	} 
	
}
