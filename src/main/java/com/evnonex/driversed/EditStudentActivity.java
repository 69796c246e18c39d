/*
 * Edits one student row, or creates one and then edits it. onCreate reads the intent extras and
 * loads a per-state sunrise and sunset table from a raw CSV resource. It wires the state and time
 * zone spinners, the date picker and the buttons, and then resolves the row, inserting a blank one
 * if the intent URI has no id. onResume fills the fields from the cursor when editing, and onPause
 * writes them back through the content resolver, so the Save button only validates and finishes.
 * The date picker callback and the state listener share dobCal and stateLaws, and each rechecks
 * the student's age whenever either value changes.
 */
package com.evnonex.driversed;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.evnonex.driversed.data.Age;
import com.evnonex.driversed.data.BirthDate;
import com.evnonex.driversed.data.DAO;
import com.evnonex.driversed.data.DatabaseHelper;
import com.evnonex.driversed.data.Session;
import com.evnonex.driversed.data.StateLaws;
import com.evnonex.driversed.data.Student;
import com.evnonex.views.MySpinner;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class EditStudentActivity extends FragmentActivity implements DateUpdater {

	private static final String TAG = "EditStudentActivity";

	/**
	 * Row id taken from the intent URI or from a newly inserted row. It is used to exclude this
	 * row from the duplicate-name query, to delete the row and to look up its sessions.
	 */
	private long studentId;
	private EditText name, permit;
	private EditText dobText;
	/**
	 * Null means no date of birth is set. saveStudentItem then stores an empty string, which
	 * loadStudentDataFromCursor reads back as null.
	 */
	private Calendar dobCal;
	private EditText email;
	private MySpinner stateSpinner, timezoneSpinner;
	/**
	 * Laws for the selected state, or null when no state is set or the spinner item has no entry
	 * in stateLawsMap, such as "--".
	 */
	private StateLaws stateLaws;
	private Cursor cursor;

	/**
	 * True when opened to add a student. It selects the title, enables the duplicate-name
	 * rejection and triggers the automatic keyboard.
	 */
	private boolean add;

	/**
	 * Used only for the text shown in the date field; the stored value uses Age.DATE_FORMAT
	 * instead.
	 */
	protected static SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM yyyy");
	private DatabaseHelper dbHelper;
	private HashMap<String, StateLaws> stateLawsMap;
	/**
	 * Outer key is the state code from the CSV's first column, inner key is the day number, and
	 * the value is {sunrise, sunset} as trimmed strings.
	 */
	private HashMap<String, HashMap<Integer, String[]>> stateSunriseSunsetGMTMap;
	/**
	 * Entry of stateSunriseSunsetGMTMap for the selected state, or null if that state has no rows
	 * in the CSV.
	 */
	private HashMap<Integer, String[]> stateSunriseSunsetGMTTimes;
	private DAO dao;

	@Override
	public void updateDate(Calendar cal) {
		if( cal != null) {
			Date date = new Date(cal.getTimeInMillis());
			String dobStr = dateFormatter.format(date);
			dobText.setText(dobStr);
			dobCal = cal;
			// Now show warning if age is too old, or too young:
			if(date.before(BirthDate.MAX_LEGAL_BIRTHDATE)) { // Too old?
				new AlertDialog.Builder(this)
				.setTitle(" QUESTION")
				.setIcon(R.drawable.question)
				.setMessage("Is this student too old to drive?")
				.setPositiveButton("OK", null)
				.show();
			}
			else if(date.after(BirthDate.MIN_LEGAL_BIRTHDATE)) { // Too young?
				new AlertDialog.Builder(this)
				.setTitle(" PROBLEM")
				.setIcon(R.drawable.warning)
				.setMessage("This student is too young to drive!\n\n" +
						Age.MIN_LEGAL_AGE_WARNING + "\n\n" +
						"Please edit the Date of Birth!")
				.setPositiveButton("OK", null)
				.show();
			} else {  // Not too young nor too old; check against state laws
				if( stateLaws != null ) {
					// The age is computed on today's date by formatting the birth date with
					// Age.DATE_FORMAT, the string form that Age expects.
					Age age = Age.getAgeOnReferenceDateFromDOBDateString(new Date(), Age.DATE_FORMAT.format(date.getTime()));
					boolean validAge = Age.validAge(age, stateLaws);
					if(!validAge) {
						new AlertDialog.Builder(this)
						.setTitle(" PROBLEM")
						.setIcon(R.drawable.warning)
						.setMessage((name.getText().length() > 0 ? name.getText() : "Student") +
								" is not old enough to have a learner's permit in " + stateLaws.getStateName() + ".\n\n" +
								"Set the Date of Birth again, or switch to a different location (State).")
								.setPositiveButton("OK", null)
								.show();
					}
				}
			}
		}
	}

	private void registerDatePickerHandler(View parentView)
	{
		// Passes the current dobCal, which may be null, so the picker can open on it. The chosen
		// date comes back through updateDate.
		parentView.findViewById(R.id.studAdd_et_date).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				DatePickerFragment dpf = new DatePickerFragment();
				Bundle bundle = new Bundle();

				Log.w(TAG, "year = " + (dobCal == null ? "?" : dobCal.get(Calendar.YEAR)));
				bundle.putSerializable(DatePickerFragment.INPUT_DATE, dobCal);

				dpf.setArguments(bundle);
				dpf.show(getSupportFragmentManager(), "datePicker");
			}
		});
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.edit_student);

		dao = new DAO(this);

		name = (EditText) findViewById(R.id.editText_name);
		permit = (EditText) findViewById(R.id.editText_permit);
		stateSpinner = (MySpinner) findViewById(R.id.spinner_state);
		timezoneSpinner = (MySpinner) findViewById(R.id.spinner_timezone);
		dobText = (EditText) findViewById(R.id.studAdd_et_date);
		email = (EditText) findViewById(R.id.editText_email);

		dbHelper = new DatabaseHelper(getApplicationContext());

		// getExtras() must be non-null, so every launching intent has to carry the "add" extra.
		add = getIntent().getExtras().getBoolean("add");
		stateLaws = (StateLaws) getIntent().getSerializableExtra("stateLaws");  // Could be null!
		// Keys must match the state spinner's item text, because that text is used to look them
		// up.
		stateLawsMap = (HashMap<String, StateLaws>) getIntent().getSerializableExtra("stateLawsMap");

		// Parsed synchronously before any listener can need it; the listeners and
		// loadStudentDataFromCursor call get() on this map directly.
		stateSunriseSunsetGMTMap = parseStatesSunriseSunsetCsvFile();

		stateSpinner.post(new Runnable() {  // Wait until spinner is post-initialized

			@Override
			public void run() {

				stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, final int pos, long id) {

						// Without a map from the intent, changing the state alters nothing here:
						// no laws, no time zone and no dialog.
						if(stateLawsMap != null ) {
							String selectedItemStr = stateSpinner.getItemAtPosition(pos).toString();

							stateLaws = stateLawsMap.get(selectedItemStr);

							// Refresh the sunrise/sunset time stamps for this state
							stateSunriseSunsetGMTTimes = stateSunriseSunsetGMTMap.get(selectedItemStr);

							// Show message cautioning user to verify the state laws...
							AlertDialog.Builder builder = new AlertDialog.Builder(EditStudentActivity.this);
							String summaryText = stateLaws != null ?  stateLaws.getSummaryText() : "\n          Please choose a state.";
							String stateName = stateLaws != null ? stateLaws.getStateName() : "(No State Set)";
							// The positions assume the time zone spinner order 0 user default, 1
							// Eastern, 2 Central, 3 Mountain, 4 Pacific, 5 Alaska, 6 Hawaii. For
							// example "NV" selects 4. Codes not listed leave the current time zone
							// unchanged.
							switch(selectedItemStr) {
								case "HI": timezoneSpinner.setSelection(6); // GMT-10:00 Hawaii-Aleutian
									break;
								case "CA":
								case "NV":
								case "OR":
								case "WA": timezoneSpinner.setSelection(4); // GMT-8:00 Pacific
									break;
								case "AZ":
								case "CO":
								case "ID":
								case "MT":
								case "NM":
								case "UT":
								case "WY": timezoneSpinner.setSelection(3);  // GMT-7:00 Mountain
									break;
								case "AL":
								case "AR":
								case "IA":
								case "IL":
								case "KS":
								case "LA":
								case "MN":
								case "MO":
								case "MS":
								case "ND":
								case "NE":
								case "OK":
								case "SD":
								case "TN":
								case "TX":
								case "WI": timezoneSpinner.setSelection(2); // GMT-6:00 Central
									break;
								case "CT":
								case "DC":
								case "DE":
								case "FL":
								case "GA":
								case "IN":
								case "KY":
								case "MA":
								case "MD":
								case "ME":
								case "MI":
								case "NC":
								case "NH":
								case "NJ":
								case "NY":
								case "OH":
								case "PA":
								case "RI":
								case "SC":
								case "VA":
								case "VT":
								case "WV": timezoneSpinner.setSelection(1); // GMT-5:00 Eastern
									break;
								case "AK": timezoneSpinner.setSelection(5); // GMT-9:00 Alaska
									break;
								case "--":
									timezoneSpinner.setSelection(0); // User default
									break;
							}

							final TextView tv = new TextView(EditStudentActivity.this);
							SpannableString spannableString = new SpannableString(summaryText);
							Linkify.addLinks(spannableString, Linkify.WEB_URLS);
							tv.setText(spannableString);
							tv.setMovementMethod(LinkMovementMethod.getInstance()); // Make the url clickable!

							String plsCheckTZAndDobStr = "\nPlease check the Time Zone.";

							// When no date of birth has been entered yet, the prompt also asks for
							// one.
							if(dobText.getText() == null || dobText.getText().length() == 0) {
								plsCheckTZAndDobStr = "\nPlease check the Time Zone and set the Date of Birth.";
							}

							// The toast appears only after OK is pressed, because the dialog
							// cannot be cancelled.
							final String toastText = selectedItemStr.equals("--") ? "User preferences will be used." :
								"Laws for " + selectedItemStr + " have been set." + plsCheckTZAndDobStr;

							builder.setView(tv)
							.setTitle("- STATE LAWS - " + stateName + " -")
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Toast.makeText(EditStudentActivity.this, toastText, Toast.LENGTH_LONG).show();
								}
							});

							AlertDialog alert = builder.create();
							alert.show();
							alert.getWindow().getAttributes();

							// For longer details, reduce font size
							if( stateLaws != null) {
								tv.setTextSize(12);
							}

							// Repeats the updateDate age check, because switching state changes
							// the minimum the existing birth date must meet. It is skipped until
							// both the laws and the date are known.
							if( stateLaws != null && dobCal != null ) {
								Age age = Age.getAgeOnReferenceDateFromDOBDateString(new Date(), Age.DATE_FORMAT.format(dobCal.getTime()));
								boolean validAge = Age.validAge(age, stateLaws);
								if( ! validAge) {
									new AlertDialog.Builder(EditStudentActivity.this)
									.setTitle(" PROBLEM")
									.setIcon(R.drawable.warning)
									.setMessage((name.getText().length() > 0 ? name.getText() : "Student") +
											" is not old enough to have a learner's permit in " + stateLaws.getStateName() + ".\n\n" +
											"Switch to a different location (State), or correct the Date of Birth.")
											.setPositiveButton("OK", null)
											.show();
								}
							}

						}
					}

					@Override
					public void onNothingSelected(AdapterView parent) {
					}

				});
			}
		});


		// Wait until spinner is post-initialized
		timezoneSpinner.post(new Runnable() {

			@Override
			public void run() {
				timezoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						if(stateLawsMap != null ) {
							// This listener only reports the choice; the value is read from the
							// spinner when saving.
							String selectedTimezoneStr = timezoneSpinner.getItemAtPosition(pos).toString();

							Toast.makeText(EditStudentActivity.this, "Timezone is " + selectedTimezoneStr, Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}

				});
			}
		});

		configureCursorForActivity();

		Button confirmButton = (Button) findViewById(R.id.button_save);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Check against other names to make sure this is different (this student's own row,
				// which a pause may already have named, is not another)
				String enteredName = name.getText().toString().trim();
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				// The _id exclusion keeps this row from matching itself. For example, editing row
				// 7 named "Ann" counts only other rows named "Ann".
				Cursor sameNameCursor = db.query("student", new String[]{"_id"},
						"name=? AND _id<>?", new String[]{enteredName, "" + studentId}, null, null, null);
				int count = 0;
				while (sameNameCursor.moveToNext()) {
					count++;
				}
				sameNameCursor.close();
				db.close();

				// A duplicate name blocks only in add mode, and it is checked before the
				// empty-name case. Either failure keeps the activity open.
				if(add && count > 0) {
					Toast.makeText(EditStudentActivity.this, "Student Name '" + enteredName +
							"' already exists. Please try again!", Toast.LENGTH_LONG).show();
				}
				else if(enteredName.length() == 0) {
					Toast.makeText(EditStudentActivity.this, "Please enter a student name!", Toast.LENGTH_LONG).show();
				}
				else {
					// No explicit save here; onPause writes the fields as the activity finishes.
					finish();
				}
			}
		});
		
		registerDatePickerHandler( findViewById(R.id.add_student_parent_view) );

		Button deleteButton = (Button) findViewById(R.id.button_delete);
		deleteButton.setText("Delete");
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String studentName = name.getText().toString();
				if(studentName == null || studentName.length() == 0) {
					// The placeholder appears only in the confirmation and progress texts.
					studentName = "<not set>";
				}
				final String finalStudentName = studentName;
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Toast.makeText(EditStudentActivity.this, "Deleting student '" + finalStudentName + "'...", Toast.LENGTH_SHORT).show();
								// The row is deleted before returning to DriversEdActivity with
								// the current laws, so that screen is started after the deletion.
								removeStudentItem();
								Intent intent = new Intent(EditStudentActivity.this, DriversEdActivity.class);
								intent.putExtra("stateLaws", stateLaws);
								startActivity(intent);
								finish();
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								//No button clicked
								break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(EditStudentActivity.this);
				builder.setMessage("Are you sure you want to delete student '" + studentName + "'?"). setTitle(" QUESTION")
				.setIcon(R.drawable.question)
				.setPositiveButton("Yes", dialogClickListener)
				.setNegativeButton("No", dialogClickListener).show();

			}
		});

		// In add mode, a synthetic down and up touch on the name field after 200 ms gives it focus
		// so the soft keyboard opens.
		if(add) {
			// To automatically bring up the soft keyboard
			final Handler handler = new Handler();
			final int interDelayMS = 200;
			handler.postDelayed(new Runnable() {
				@Override
				public void run()
				{
					long uptimeMillis = SystemClock.uptimeMillis();
					MotionEvent motionEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_DOWN, 0f, 0f, 0);
					name.dispatchTouchEvent(motionEvent);

					uptimeMillis = SystemClock.uptimeMillis();
					motionEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_UP, 0f, 0f, 0);
					name.dispatchTouchEvent(motionEvent);
				}
			}, interDelayMS);
		}
	}

	// Returns a map of maps - key is state, then sub-key is the julian day, and the values contain sunrise, sunset.
	private HashMap<String, HashMap<Integer, String[]>> parseStatesSunriseSunsetCsvFile() {

		String stateKey = "";
		Integer julianDayKey = null;

		HashMap<String, HashMap<Integer, String[]>> statesMap = new HashMap<String, HashMap<Integer, String[]>>();

		InputStream statesStream = getResources().openRawResource(R.raw.state_sunrise_sunset_gmt_csv);
		// The whole resource is read into one fixed buffer. The loop ends when read returns 0 or
		// less, which also happens once the buffer is full.
		byte bytes[] = new byte[650000];  // Allocation is pretty liberal; may need to be increased.
		try {
			int length = 0, count;
			while((count = statesStream.read(bytes, length, bytes.length - length)) > 0) length += count;
			String txt = new String(bytes, "UTF-8");
			String[] lines = txt.split("\n");
			for(String line: lines) {
				String[] values = line.split(",");
				// Each line with exactly four comma-separated fields, state,day,sunrise,sunset, is
				// stored. For example "XX,12,a,b" sets statesMap["XX"][12] to {"a","b"}. Other
				// lines are logged and skipped.
				if(values.length == 4) {
					stateKey = values[0];
					HashMap<Integer, String[]> stateMap = statesMap.get(stateKey);
					if( stateMap == null ) {
						stateMap  = new HashMap<Integer, String[]>();
						statesMap.put(stateKey,  stateMap);
					}
					// A non-numeric day field throws, and the catch below ends parsing. The map
					// then holds only the lines read before it.
					julianDayKey = Integer.parseInt(values[1].trim());
					stateMap.put(julianDayKey, new String[]{values[2].trim(), values[3].trim()});
				} else {
					Log.e(TAG, "\nError parsing state sunrise sunset CSV file!\n");
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "Exception caught while parsing StateSunriseSunsetCSV file: ", e);
		} finally {
			try { statesStream.close(); } catch (IOException e) {}
		}

		return statesMap;
	}

	private void removeStudentItem() {
		// Deletes through the database helper directly rather than through the content resolver
		// used elsewhere in this class.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("student", "_ID=?", new String[] {"" + studentId});
		db.close();
	}

	private void configureCursorForActivity() {
		// Get the intent used to start this activity
		Intent intent = getIntent();

		// Get or create the item to be retrieved or inserted respectively
		if (intent.getData() == null)
			intent.setData(Student.StudentItem.CONTENT_URI);
		// parseId gives -1 for an empty path and throws for a non-numeric last segment. Both cases
		// lead to the insert below.
		try {
			studentId = ContentUris.parseId(intent.getData());
		}
		catch (NumberFormatException e) {
			studentId = -1;
		}
		if (studentId == -1) {
			// Inserts a row with no values and stores its URI back in the intent, so the query
			// below and saveStudentItem's update both target that row.
			Uri uri = getContentResolver().insert(intent.getData(), null);
			intent.setData(uri);
			studentId = ContentUris.parseId(uri);
		}

		// Now that we have the item we need, we get the cursor we can use to view it
		cursor = managedQuery(intent.getData(),
				Student.StudentItem.FULL_PROJECTION,
				null,
				null,
				"name ASC");
	}

	@Override
	protected void onResume() {
		super.onResume();
		String version = AboutActivity.getAppVersion( getPackageManager(), getPackageName() );
		// Fields are reloaded from the cursor on every resume in edit mode; in add mode only the
		// title is set.
		if( ! add ) {
			setTitle( getResources().getString(R.string.app_name) + " v" + version + " - " + getString(R.string.edit_student_title_string) );
			loadStudentDataFromCursor();

			// Now, warn if no DOB is set, but a valid state has been chosen
			if( stateLaws != null &&  dobCal == null) {
				new AlertDialog.Builder(this)
				.setTitle(" STUDENT DOB NOT SET")
				.setIcon(R.drawable.warning)
				.setMessage("State laws for " + stateLaws.getStateName() + " cannot be used until student's Date of Birth has been set.")
				.setPositiveButton("OK", null)
				.show();
			}

		}
		else {
			setTitle( getResources().getString(R.string.app_name) + " v" + version + " - " + getString(R.string.add_student_title_string) );
		}
	}

	private void loadStudentDataFromCursor() {
		// Columns are read by index in the FULL_PROJECTION order used here: 1 name, 2 permit, 3
		// state, 4 dob, 5 email, 6 time zone.
		if (cursor != null && cursor.moveToNext()) {
			name.setText(cursor.getString(1));
			permit.setText(cursor.getString(2));

			String stateCode = cursor.getString(3);
			ArrayAdapter<String> spinnerAdapter = (ArrayAdapter<String>) stateSpinner.getAdapter();
			int spinnerPosition = spinnerAdapter.getPosition(stateCode);
			stateSpinner.setSelection(spinnerPosition);

			// Restore the sunrise/sunset time stamps for this state
			stateSunriseSunsetGMTTimes = stateSunriseSunsetGMTMap.get(stateSpinner.getSelectedItem().toString().trim());

			String tz = cursor.getString(6);
			spinnerAdapter = (ArrayAdapter<String>) timezoneSpinner.getAdapter();
			spinnerPosition = spinnerAdapter.getPosition(tz);
			timezoneSpinner.setSelection(spinnerPosition);

			String dobStr = "";
			try {
				dobStr = cursor.getString(4);
				if( dobStr == null || dobStr.length() == 0) {
					dobCal = null;
				}
				else {
					try {
						Date dobDate = Age.DATE_FORMAT.parse(dobStr);
						Calendar cal = new GregorianCalendar();
						cal.setTime(dobDate);
						dobCal = cal;

					} catch (NumberFormatException e) {
						dobCal = null;
					}
				}

				// A non-null date re-runs the age warnings every time the student is loaded.
				updateDate( dobCal );
				validateSessions( tz );

			} catch (ParseException e) {
				Log.i(TAG, "Couldn't parse date: '" + dobStr + "'");
			}

			email.setText(cursor.getString(5));
		}
	}
	
	// Check the session dates against the student's age and the state laws
	// Call only when loading the student item, in onResume()
	private void validateSessions(String tz) {
		// Runs only when both a date of birth and state laws are known. Each session with both a
		// start and a stop date is checked against the minimum age at both ends.
		if( dobCal != null && stateLaws != null) {
			List<Session> sessions = dao.getSessionList(studentId, dbHelper);
			for( Session sess: sessions) {
				String dobStr = Age.DATE_FORMAT.format(dobCal.getTime());
				if( sess.getStartDate() != null && sess.getStopDate() != null) {
					Age startDateAge = Age.getAgeOnReferenceDateFromDOBDateString(sess.getStartDate(), dobStr);
					boolean validAgeStart = Age.validAge(startDateAge, stateLaws);
					Age stopDateAge = Age.getAgeOnReferenceDateFromDOBDateString(sess.getStopDate(), dobStr);
					boolean validAgeStop = Age.validAge(stopDateAge, stateLaws);
					if(! validAgeStart || ! validAgeStop) {
						String laws = Double.toString(stateLaws.getMinAgeYearsLearner()) + " years in " + stateLaws.getStateName();
						String dobWarning ="Student '" + name.getText() +
								"' is not old enough to have a learner's permit.\n\n" +
								"Based on the current time zone of " + tz +
								", the state laws require a minimum age of " + laws + ".\n" +
								"\nPlease set the Date of Birth of '" + name.getText() + "' correctly!";
					}
				}
			}
		} 
	}

	/**
	 * Writes the name, permit, state, time zone, email and date of birth to the row behind the
	 * intent URI. Text fields are trimmed, and the spinners store their item text.
	 */
	private void saveStudentItem() {
		String studentName = name.getText().toString().trim();

		ContentValues values = new ContentValues();

		if(dobCal == null) {
			values.put("dob", "");
		} else {
			values.put("dob", Age.DATE_FORMAT.format(dobCal.getTime()));
		}
		values.put("email", email.getText().toString().trim());
		values.put("permit_num", permit.getText().toString().trim());
		values.put("name", studentName);
		values.put("state", stateSpinner.getSelectedItem().toString());
		values.put("def_tz", timezoneSpinner.getSelectedItem().toString());
		getContentResolver().update(getIntent().getData(), values, null, null);
	}

	@Override
	protected void onPause() {
		// Because saving happens here, leaving by the Save button or any other way stores the
		// current field values.
		super.onPause();

		if (cursor != null) {
			saveStudentItem();
		}
	}

}
