/*
 * Drives the app's main screen. A dark splash with a progress bar stays up while a background task
 * loads a state-name map from a raw CSV resource and a state-laws map from a raw JSON resource.
 * When loading ends, the task builds the name-ordered student list, wires the buttons and sets
 * onCreateIsDone. Every resume starts a second task that waits on that flag, then removes nameless
 * students, tidies driving sessions, sets the prompt and starts a one-minute timer. Each tick
 * closes sessions left open past midnight and redraws every row's progress bar and color.
 */
package com.evnonex.driversed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnonex.driversed.data.Age;
import com.evnonex.driversed.data.DAO;
import com.evnonex.driversed.data.DatabaseHelper;
import com.evnonex.driversed.data.Session;
import com.evnonex.driversed.data.StateLaws;
import com.evnonex.driversed.data.Student;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class DriversEdActivity extends Activity {

    /**
     * The minimum valid session length, applied in milliseconds as 1000 * 60 = 60000 ms when
     * sessions are tidied. The timer's one-minute period is written out separately in setupTimer.
     */
    private static final int SECONDS_PER_TICK = 60;

    private static final String TAG                      = "DriversEdActivity";

    /**
     * Created in onCreate before any task starts, so the adapter, the housekeeping pass and the
     * midnight check can all rely on it.
     */
    private DAO          dao;

    /**
     * Null until AsyncLoadStateData.onPostExecute builds it. The timer runnable and
     * removeBlankStudents call notifyDataSetChanged on it, so they run only after loading has
     * finished.
     */
    private SimpleCursorAdapter adapter;

    /**
     * Managed query over all students sorted by name, built when loading ends. removeBlankStudents
     * requeries it after deleting rows.
     */
    private Cursor         cursor;

    /**
     * Created at the end of loading. removeBlankStudents opens a writable database from it and
     * closes that database again.
     */
    private DatabaseHelper dbHelper;

    /**
     * A new Timer is built on every resume, because a cancelled java.util.Timer cannot be
     * scheduled again. onPause cancels the current one.
     */
    private Timer myTimer;

    /**
     * Looked up when loading ends. AsyncResume then fills it with text that depends on how many
     * students there are.
     */
    private TextView promptTextView;

    /**
     * Filled on the background thread from the states CSV. Each key is a line's first field and
     * each value is its second field.
     */
    private Map<String, String> stateMap;

    private ProgressBar loadProgress;
    private int         progress;
    /**
     * Set to true only as the last step of AsyncLoadStateData.onPostExecute on the UI thread.
     * AsyncResume polls it from a background thread every 100 ms, so resume work waits for the
     * adapter, cursor and dbHelper to exist.
     */
    private volatile boolean onCreateIsDone;

    private LinearLayout mainScreen;
    private LinearLayout splashScreen;

    /**
     * Holds the moment of the previous rollover check. Its day-of-year is compared with the
     * current one on each timer tick.
     */
    private Calendar midnightCheckCal;

    private SharedPreferences sharedPrefs;

    private ListView listView;

    /**
     * Keyed by the value stored in a student's "state" column. It is read by the row adapter and
     * the session housekeeping, and it is passed whole to the student screens as an intent extra.
     */
    private HashMap<String, StateLaws> stateLawsMap;

    /**
     * Sets up only the views and the DAO. The slow resource parsing runs in AsyncLoadStateData,
     * and the main screen stays hidden behind the splash until that task ends.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.drivers_ed );

        mainScreen = (LinearLayout) findViewById( R.id.main_screen );
        splashScreen = (LinearLayout) findViewById( R.id.splash_screen );
        loadProgress = (ProgressBar) findViewById( R.id.splash_progress_bar );

        splashScreen.setBackgroundColor( Color.rgb( 0, 0, 100 ) );
        ImageView iv = (ImageView) findViewById( R.id.imageView );
        iv.setImageDrawable( getResources().getDrawable( R.drawable.drivers_ed ) );
        // The window title becomes the app name, " v", the version reported by
        // AboutActivity.getAppVersion, and " - MAIN".
        String version = AboutActivity.getAppVersion( getPackageManager(), this
                .getPackageName() );
        this.setTitle( getResources().getString( R.string.app_name ) + " v" + version + " - "
                + "MAIN" );

        dao = new DAO( this );

        // onResume runs right after this and starts AsyncResume while this task is still working,
        // which is why AsyncResume waits on onCreateIsDone.
        new AsyncLoadStateData().execute();
    }

    /**
     * Halves both bitmap dimensions with integer division and no filtering, so 301x200 becomes
     * 150x100. The cast assumes the drawable is a BitmapDrawable; any other drawable raises
     * ClassCastException.
     */
    @SuppressWarnings("deprecation")
    private Drawable resize( Drawable image ) {
        Bitmap b = ((BitmapDrawable) image).getBitmap();

        // resize
        int height = b.getHeight() / 2;
        int width = b.getWidth() / 2;

        Bitmap bitmapResized = Bitmap.createScaledBitmap( b, width, height, false );
        return new BitmapDrawable( getResources(), bitmapResized );
    }

    /**
     * Returns the index of the first non-digit character, or -1 when every character is a digit,
     * which includes the empty string. For "40 (10)" it returns 2, the index of the space.
     */
    private int indexOfFirstNonNumericCharacterInString( String str ) {
        char[] array = str.toCharArray();
        for (int i = 0; i < array.length; i++) {
            if (!Character.isDigit( array[i] ))
                return i;
        }
        return -1;
    }

    /**
     * Makes one read call into a 2048-byte buffer and decodes the buffer as UTF-8. Only the bytes
     * returned by that single read are parsed. Lines are split on newline and then on commas.
     */
    private Map<String, String> parseStatesCsvFile() {
        Map<String, String> statesMap = new HashMap<String, String>();

        InputStream inputStream = getResources().openRawResource( R.raw.states_csv );
        byte[] buffer = new byte[2048];
        String statesCsv = "";

        try {
            inputStream.read( buffer );
            statesCsv = new String( buffer, "UTF-8" );

            String[] stateStringArray = statesCsv.split( "\n" );
            for (String state : stateStringArray) {
                String[] ss = state.split( "," );

                // Only lines with exactly two comma-separated fields become entries, so "a,b" maps
                // a to b. Lines with any other number of fields, a blank final line included, are
                // logged and skipped.
                if (ss.length == 2)
                    statesMap.put( ss[0], ss[1] );
                else
                    Log.e( TAG, "\nError parsing (or end of) state CSV file-- stateStringArray.length="
                        + ss.length + "\n" );
            }
        } catch (Exception e) {
            // Any failure while reading or decoding is logged, and the entries gathered so far are
            // still returned.
            Log.e( TAG, "Exception caught while parsing StatesCSV file: ", e );
        } finally {
            try { inputStream.close(); } catch (IOException e) {}
        }

        return statesMap;
    }

    /**
     * Reads the raw resource state_laws. The "\A" delimiter
     * matches only at the very start of input, so the first next() returns the whole stream as one
     * token. An empty resource makes next() throw NoSuchElementException.
     */
    public String loadJSONFromRawResource( Context context ) {
        InputStream inputStream = context.getResources().openRawResource( R.raw.state_laws );
        Scanner s = new Scanner( inputStream ).useDelimiter( "\\A" );
        try { return s.next(); } finally { s.close(); }
    }

    /**
     * Deserializes the whole JSON document as a single object whose keys are state keys and whose
     * values are StateLaws.
     */
    private HashMap<String, StateLaws> parseStateLawsFile() {
        String json = loadJSONFromRawResource( this );

        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the full generic type at runtime, so Gson builds
        // StateLaws values rather than generic maps.
        Type stateLawsMapType = new TypeToken<HashMap<String, StateLaws>>() {
        }.getType();
        return gson.fromJson( json, stateLawsMapType );
    }

    /**
     * Turns an HTML table of license laws into StateLaws objects keyed by the stateMap value of
     * each row's linked name. The length of the caller's buffer limits how much of the file one
     * read can bring in. Each row is cut into cells, and a counter of text cells decides which
     * property each cell's text fills.
     */
    private HashMap<String, StateLaws> parseStateLawsHtmlFile( byte[] buffer ) {
        HashMap<String, StateLaws> stateLawsMap = new HashMap<String, StateLaws>();

        InputStream inputStream = getResources().openRawResource(
                R.raw.http_www_ghsa_org_html_stateinfo_laws_license_laws_html );
        String fileString;

        try {
            inputStream.read( buffer );
            fileString = new String( buffer, "UTF-8" );

            // one table row per state
            String[] stateStringArray = fileString.split( "<tr" );

            int arrayLen = stateStringArray.length;

            for (int i = 0; i < arrayLen; i++) {
                String state = stateStringArray[i];

                // Only pieces that contain a link ending in ".html\">" are state rows. The offset
                // 7 is the length of that marker, so the link text begins right after it.
                int x = state.indexOf( ".html\">" );
                if (x > 0) {
                    String str = state.substring( x + 7 );
                    // The state name is the link text up to the closing anchor tag.
                    str = str.substring( 0, str.indexOf( "</a" ) );

                    // The table writes "Mass." where stateMap expects the full name, so that one
                    // row is renamed before the lookup.
                    if (str.equals( "Mass." ))
                        str = "Massachusetts";

                    StateLaws stateLaws = new StateLaws();
                    stateLaws.setStateName( str );

                    // Rows whose name is not a key in stateMap are skipped completely. The
                    // StateLaws object is stored before its fields are filled and is then changed
                    // in place.
                    String longName = stateMap.get( str );

                    if (longName != null) {
                        stateLawsMap.put( longName, stateLaws );

                        // Splitting the row on "<td" also yields the text before the first cell.
                        // That piece, like every later one, goes through the same href and text
                        // tests.
                        String[] infoStringArray = state.split( "<td" );
                        int arrayLenInfo = infoStringArray.length;
                        int itemNo = 0;
                        String urlString = "";
                        String emptyString = "";

                        for (int j = 0; j < arrayLenInfo; j++) {
                            String tdString = infoStringArray[j];

                            // For a cell with a link, the URL runs from six characters past "href"
                            // (skipping `href="`) up to the next `">`. str is cleared and itemNo
                            // is left unchanged, so this cell reaches the URL case of the switch.
                            if (tdString.contains( "href" )) {
                                int pos = tdString.indexOf( "href" );
                                urlString = tdString.substring( pos + 6,
                                        tdString.indexOf( "\">", pos ) );

                                str = emptyString;
                            } else {
                                // For a text cell, the content lies between the first '>' and
                                // "</td". It is HTML-decoded, newlines, tabs and \p{C} control or
                                // format characters become spaces, and itemNo is advanced, so the
                                // first text cell is item 1.
                                x = tdString.indexOf( "</td" );
                                if (x > 0) {
                                    int y = tdString.indexOf( ">" );
                                    str = tdString.substring( y + 1, x );

                                    str = Html.fromHtml( str )
                                            .toString()
                                            .replaceAll( "\n", " " )
                                            .replaceAll( "\t", " " )
                                            .replaceAll( "\\p{C}", " " );

                                    // replace characters outside Latin-1 with blanks
                                    List<Character> chList = new ArrayList<Character>();
                                    // Characters at or above 256 become spaces, so U+2013 turns
                                    // into ' ' while U+00A0 is kept.
                                    for (char ch : str.toCharArray()) {
                                        if (ch < 256)
                                            chList.add( ch );
                                        else
                                            chList.add( ' ' );
                                    }
                                    char[] charArray = new char[chList.size()];
                                    for (int z = 0; z < chList.size(); z++) {
                                        charArray[z] = chList.get( z );
                                    }
                                    str = new String( charArray );
                                    itemNo++;
                                } else {
                                    // A piece with no closing cell tag gives empty text and does
                                    // not move itemNo.
                                    str = emptyString;
                                }
                            }

                            // Each piece is assigned by the text-cell count reached so far. Count
                            // 0 stores the pending URL and then clears it, so the last piece
                            // handled before the first text cell decides infoUrl. Counts above 7
                            // are ignored.
                            switch (itemNo) {
                                case 0:
                                    stateLaws.setInfoUrl( urlString );
                                    urlString = emptyString;
                                    break;

                                case 1:
                                    // The learner age is the leading digits as whole years. If " /
                                    // " appears before index 5, the one character after it is
                                    // taken as months. For "15 / 6", years 15 plus 6/12 gives
                                    // 15.5. Text that does not start with a digit parses as 0.
                                    int pos = indexOfFirstNonNumericCharacterInString( str );
                                    int months;
                                    double years;
                                    try {
                                        if (pos == -1)
                                            pos = str.length();
                                        years = Integer.parseInt( str.substring( 0, pos ) );
                                    } catch (Exception e) {
                                        years = 0;
                                    }
                                    stateLaws.setMinAgeYearsLearner( years );

                                    if (str.contains( " / " )) {
                                        pos = str.indexOf( " / " );
                                        if (pos < 5) {
                                            months = Integer.parseInt( str.substring(
                                                    str.indexOf( " / " ) + 3,
                                                    str.indexOf( " / " ) + 4 ).trim() );
                                            years += months / 12.;

                                            stateLaws.setMinAgeYearsLearner( years );
                                        }
                                    }
                                    break;

                                case 2:
                                    // Cells 2 and 4 through 7 are stored exactly as the cleaned
                                    // cell text.
                                    stateLaws.setMinDurationMonths( str );
                                    break;

                                case 3:
                                    // Total supervised hours are the leading digits, with 0 on a
                                    // parse failure. Night hours come from the parentheses. "50
                                    // (10 night)" spans more than 4 characters, so it is read from
                                    // '(' up to the next space and gives 10. "40 (10)" spans 3, so
                                    // the whole inside, 10, is read. If a parse fails, the night
                                    // setter is simply not called.
                                    pos = indexOfFirstNonNumericCharacterInString( str );
                                    int hours = 0;
                                    try {
                                        if (pos == -1)
                                            pos = str.length();
                                        hours = Integer.parseInt( str.substring( 0, pos ) );
                                    } catch (Exception e) {
                                    }
                                    stateLaws.setRequiredSupervisedDrivingHours( hours );

                                    int nightHours = 0;
                                    if (str.contains( "(" ) && str.contains( ")" )) {
                                        if (str.indexOf( ')' ) - str.indexOf( '(' ) > 4) {
                                            try {
                                                nightHours = Integer
                                                        .parseInt( str.substring( str.indexOf( '(' ) + 1,
                                                                str.indexOf( ' ', str.indexOf( '(' ) ) ) );
                                                stateLaws.setRequiredSupervisedDrivingNightHours( nightHours );
                                            } catch (Exception e) {

                                            }
                                        } else {
                                            try {
                                                nightHours = Integer.parseInt( str.substring( str
                                                        .indexOf( '(' ) + 1, str.indexOf( ')' ) ) );
                                                stateLaws.setRequiredSupervisedDrivingNightHours( nightHours );
                                            } catch (Exception e) {

                                            }
                                        }
                                    }
                                    // Night hours larger than the total are treated as meaningless
                                    // and set to 0. For example, a night value of 60 with a total
                                    // of 50 becomes 0.
                                    if (stateLaws.getRequiredSupervisedDrivingNightHours() > stateLaws
                                            .getRequiredSupervisedDrivingHours()) {
                                        // state lists night-driving time greater than
                                        // total supervised-driving time, which makes
                                        // no sense, so we'll zero out the nighttime
                                        // hours...
                                        stateLaws.setRequiredSupervisedDrivingNightHours( 0 );
                                    }

                                    // some states require a specific number of hours to be driven in
                                    // inclement weather
                                    if (str.contains( "inclement" )) {
                                        // Reads the number after the last '(' up to the next
                                        // space. In "... (2 hours in inclement weather)" that
                                        // gives 2.
                                        pos = str.lastIndexOf( '(' );
                                        int inclementWeatherHours = Integer.parseInt( str.substring(
                                                pos + 1,
                                                str.indexOf( ' ', str.lastIndexOf( '(' ) ) ) );
                                        stateLaws
                                                .setRequiredSupervisedDrivingInclementWeatherHours( inclementWeatherHours );
                                    }
                                    break;

                                case 4:
                                    stateLaws.setMinAgeYearsIntermediate( str );
                                    break;

                                case 5:
                                    stateLaws.setNightTimeDrivingRestriction( str );
                                    break;

                                case 6:
                                    stateLaws.setPassengerDrivingRestriction( str );
                                    break;

                                case 7:
                                    stateLaws.setMinAgeFullPrivilege( str );
                                    break;
                            }
                        }
                    }
                }
            }

            Log.i( TAG, "" + stateLawsMap.size() + " items in map." );

        } catch (IOException e) {
            // Only IOException is caught here. The map built so far is returned in either case.
            Log.e( TAG, "Error reading license laws raw file!", e );
        }

        return stateLawsMap;
    }
    
    /**
     * Uses reflection to call setOptionalIconsVisible(true), so icons appear beside overflow menu
     * items. This is done only for action-bar menus whose class is named MenuBuilder. A missing
     * method is only logged, while any other reflection failure is rethrown unchecked.
     */
    @Override
    public boolean onMenuOpened( int featureId, Menu menu ) {
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null
          && menu.getClass().getSimpleName().equals( "MenuBuilder" )) {
            try {
                Method m = menu.getClass().getDeclaredMethod( 
                        "setOptionalIconsVisible", Boolean.TYPE); 
                m.setAccessible( true );
                m.invoke( menu, true );
            } catch (NoSuchMethodException e) {
                Log.e( TAG, "onMenuOpened", e );
            } catch (Exception e) {
                throw new RuntimeException( e );
            }
        } 
        
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Runs after onCreate and on every return to this screen. AsyncResume is started in every
     * branch and then waits until loading has finished.
     */
    @Override
    protected void onResume() {
        super.onResume();

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences( this );
        // When the EULA has been neither accepted nor declined, EULAActivity is opened on top of
        // this one, and this activity keeps its own resume work going underneath.
        if (!sharedPrefs.getBoolean( "EULA_accepted", false )
                && !sharedPrefs.getBoolean( "EULA_declined", false )) {
            Intent intent = new Intent( this, EULAActivity.class );
            startActivity( intent );
        }
        // A stored decline shows the long toast and finishes this activity.
        if (sharedPrefs.getBoolean( "EULA_declined", false )) {
            Toast.makeText( DriversEdActivity.this,
                    "END USER LICENSE AGREEMENT was declined. " +
                            "You must uninstall/reinstall this app!",
                    Toast.LENGTH_LONG ).show();
            finish();
        }
        
        new AsyncResume().execute();
    }

    @Override
    protected void onPause() {
        // Stops the minute ticks while the screen is not visible. The next resume creates a fresh
        // timer through AsyncResume.
        super.onPause();
        stopTimer();
    }

    /**
     * Binds one student per row and queries the student and session data again each time a row is
     * bound. The name is light gray when idle and blue with the driving icon when a session is
     * open. It becomes green once the progress reaches 100 and yellow when TotalTimes flags
     * possible errant sessions; yellow is set last, so it wins over green.
     */
    private class MyCursorAdapter extends SimpleCursorAdapter {

        private Context context;

        private Cursor c;

        private LayoutInflater mInflator;

        private class ViewHolder {

            ProgressBar progressBar;

            TextView textView;
        }

        /**
         * SimpleCursorAdapter maps the "name" column onto the row's text view. The context is kept
         * for the extra lookups.
         */
        public MyCursorAdapter( Context context, int layout, Cursor c, String[] from, int[] to ) {
            super( context, layout, c, from, to );
            this.context = context;
            this.c = c;
            this.mInflator = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        }

        /**
         * Runs on the UI thread for every visible row. It makes two content-resolver queries,
         * loads a DAO session list and runs a TotalTimes calculation, so the cost grows with each
         * student's session count.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void bindView( View view, Context context, Cursor cursor ) {
            String name = null;

            if (cursor != null) {
                name = cursor.getString( cursor.getColumnIndex( "name" ) );
            }

            TextView nameView = (TextView) view.findViewById( R.id.downloadFileName );

            nameView.setText( name );

            // The row's _id is the key for both follow-up queries and for the DAO session list.
            long studentId = cursor.getLong( cursor.getColumnIndex( "_id" ) );

            String[] projection = Student.StudentItem.FULL_PROJECTION;
            Cursor studentCursor = context.getContentResolver().query(
                    Student.StudentItem.CONTENT_URI,
                    projection,
                    "_id=?",
                    new String[] { "" + studentId },
                    null );

            String state = null;
            String timeZone = null;

            if (studentCursor.moveToFirst()) {
                int index = studentCursor
                        .getColumnIndex( "state" );
                // The state is found by column name. The time zone is read from fixed position 6
                // of FULL_PROJECTION, so that position must keep matching the projection's order.
                state = index > 0 ? studentCursor.getString( index )
                        : null;
                timeZone = studentCursor.getString( 6 );
            }
            studentCursor.close();

            String[] whereArgs = new String[] { "" + studentId };

            ImageView icon = (ImageView) view.findViewById( R.id.image_driving );

            Cursor sessionCursor = context.getContentResolver().query(
                    Session.SessionItem.CONTENT_URI,
                    Session.SessionItem.FULL_PROJECTION,
                    "student_id=?",
                    whereArgs,
                    null );

            // Any of the student's sessions with a null stop_time means a session is running, and
            // the loop stops at the first such session. The AtomicBoolean is the form
            // calculateTotalTimes expects for this flag.
            AtomicBoolean inSession = new AtomicBoolean( false );

            // a session without a stop time is still running
            while (sessionCursor.moveToNext()) {
                String stopTime = sessionCursor.getString( sessionCursor
                        .getColumnIndex( "stop_time" ) );
                if (stopTime == null) {
                    inSession = new AtomicBoolean( true );
                    break;
                }
            }

            sessionCursor.close();

            nameView.setTypeface( Typeface.DEFAULT_BOLD );
            ProgressBar progressBar = (ProgressBar) view
                    .findViewById( R.id.downloadProgressBar );
            if (inSession.get()) {
                nameView.setTextColor( Color.BLUE );
                icon.setVisibility( View.VISIBLE );
            } else {
                nameView.setTextColor( Color.LTGRAY );
                icon.setVisibility( View.INVISIBLE );
            }

            // This default is only replaced when the student has a state. Without one, the
            // progress bar is hidden, as a recycled row may still show another student's.
            int progress = 1;

            List<Session> sessionList = dao.getSessionList( studentId,
                    new DatabaseHelper( DriversEdActivity.this ) );

            if (state != null) {
                TotalTimes tt = new TotalTimes( dao, PreferenceManager
                        .getDefaultSharedPreferences( context ), stateLawsMap.get( state ),
                        null, timeZone );
                tt.calculateTotalTimes( sessionList, inSession, true );

                // Progress is the percentage of required time already driven, cut down to a whole
                // number. With 36000 s required and 9000 s remaining, it is 100 - 25 = 75.
                if (tt.getDesiredTotalDrivingTimeSecs() > 0) {
                    progress = 100 - (int) (tt.getRemainingDrivingTimeSecs() * 100.
                            / tt
                                    .getDesiredTotalDrivingTimeSecs());

                    // When remaining equals required, the result is 0. The check raises it to 1
                    // whenever any driving has been recorded.
                    if (progress == 0 && tt.getTotalDrivingTimeSecs() > 0) {
                        // prevent a zero progress from happening when some driving time
                        // has been recorded
                        progress = 1;
                    }
                } else if (tt.getDesiredTotalDrivingTimeSecs() == 0)
                    progress = 100;
                else
                    progress = 0;

                progressBar.setProgress( progress );
                progressBar.setVisibility( View.VISIBLE );

                if (progress >= 100) {
                    // this student is complete, so set color to green...
                    nameView.setTextColor( Color.GREEN );
                }

                if (tt.possibleErrantSessions( sessionList )) {
                    // this student may have errant sessions, so set color to yellow...
                    nameView.setTextColor( Color.YELLOW );
                }
            } else
                progressBar.setVisibility( View.INVISIBLE );
        }
    }

    private void faq() {
        Intent intent = new Intent( this, FAQActivity.class );
        startActivity( intent );
    }

    /**
     * Housekeeping pass over every student's sessions. Sessions are first sorted into lists, and
     * the changes are applied only after the student cursor is closed. Sessions with no student,
     * no start, a stop not after the start, or less than 60 s are deleted. Sessions with a null
     * code get NO_STATE. Open sessions from an earlier day, and sessions ending on another day,
     * are closed at 23:59:59 of their start day. Open sessions from today are checked for a
     * finished requirement, only the first stays open, and everything changed is listed in one
     * dialog.
     */
    private void shutdownRunawayOrCompletedSessions() {

        // Pairs a session with the day string whose 23:59:59 becomes its stop time. For sessions
        // closed at the current time, the string holds Date.toString() and is never parsed.
        class SessionPlusDateString {

            public SessionPlusDateString( Session session, String dateString ) {
                this.session = session;
                this.dateString = dateString;
            }

            public Session session;
            public String dateString;
        }

        List<Session> sessionsToBeDeleted = new ArrayList<Session>();
        List<Session> runningSessions = new ArrayList<Session>();
        List<Session> sessionsToBeRecoded = new ArrayList<Session>();
        List<SessionPlusDateString> sessionsToBeClosed = new ArrayList<SessionPlusDateString>();

        String[] projection = Student.StudentItem.FULL_PROJECTION;
        Cursor studentCursor = this.getContentResolver().query(
                Student.StudentItem.CONTENT_URI,
                projection, null, null,
                "name ASC" );

        while (studentCursor.moveToNext()) {

            // Get state
            String state = null;
            int index = studentCursor
                    .getColumnIndex( "state" );
            state = index > 0 ? studentCursor.getString( index ) : null;

            // The student id and name are read from fixed positions 0 and 1 of FULL_PROJECTION.
            long studentId = studentCursor.getLong( 0 );
            String studentName = studentCursor.getString( 1 );

            List<Session> sessionList = dao.getSessionList( studentId,
                    new DatabaseHelper( DriversEdActivity.this ) );

            String timeZone = studentCursor.getString( 6 );

            TotalTimes tt = new TotalTimes( dao, PreferenceManager
                    .getDefaultSharedPreferences( this ),
                    state == null ? null : stateLawsMap.get( state ), null, timeZone );

            Iterator<Session> iter = sessionList.iterator();
            while (iter.hasNext()) {
                Session session = iter.next();

                Long sessionId = session.getSessionId();
                Date startDate = session.getStartDate();
                Date stopDate = session.getStopDate();

                boolean invalidSession = false;
                if (session.getStudentId() == null) {
                    invalidSession = true;
                }
                if (startDate == null) {
                    invalidSession = true;
                }

                if (invalidSession) {
                    sessionsToBeDeleted.add( session );
                    // A session marked for deletion is never also recoded or closed.
                    continue;  // proceed with next session...
                }

                // Both dates are formatted with Age.DATE_FORMAT, so day equality is string
                // equality. A session opened at 22:00 and still open at 01:00 the next day gives
                // two different strings and is closed at 23:59:59 of its start day.
                String startDateString = Age.DATE_FORMAT.format( startDate.getTime() );

                if (stopDate == null) {
                    Date dateNow = new Date();
                    String dateNowString = Age.DATE_FORMAT.format( dateNow.getTime() );  // comparison needs to be at date
                                                                                // resolution, not
                                                                                // time resolution

                    if (!dateNowString.equals( startDateString )) { // started on an earlier day: close it at 23:59:59
                            sessionsToBeClosed.add( new SessionPlusDateString( session, startDateString ) );
                    } else  {
                        // has start date == now's current date, so we have an in-progress session
                        runningSessions.add( session );
                    }
                } else {
                    if (stopDate != null) {
                        String stopDateString = Age.DATE_FORMAT.format( stopDate.getTime() ); // see above comments about
                                                                                        // Date.getTime()

                        if (!stopDateString.equals( startDateString )) { // ran past midnight: close it at 23:59:59
                            sessionsToBeClosed.add( new SessionPlusDateString( session, startDateString ) );
                        } else if (!stopDate.after( startDate )) {
                            // delete this session...

                            sessionsToBeDeleted.add( session );
                        } else if ((stopDate.getTime() - startDate.getTime()) < 1000 * SECONDS_PER_TICK) {
                            // this session was less than SECONDS_PER_TICK--invalid
                            sessionsToBeDeleted.add( session );
                        }
                    }
                }

                // Runs for every session that was not deleted, whether it is being closed, running
                // or already finished.
                if (session.getSessionCode() == null) {
                    sessionsToBeRecoded.add( session );  // scheduled for tagging...
                }

            }

        }

        studentCursor.close();

        List<Session> deletedSessions = new ArrayList<Session>();
        List<Session> fixedSessions = new ArrayList<Session>();
        
        List<SessionPlusDateString> doneSessions = new ArrayList<SessionPlusDateString>();
        
        // delete invalid sessions
        for (Session session : sessionsToBeDeleted) {

            // Deletion targets the single-row URI built from the session id.
            getContentResolver().delete(
                    ContentUris.withAppendedId( Session.SessionItem.CONTENT_ID_URI_BASE, session.getSessionId() ),
                    null,
                    null );

            deletedSessions.add( session );
        }

        // fix/recode sessions as scheduled
        for (Session session : sessionsToBeRecoded) {

            ContentValues values = new ContentValues();
            values.put( "session_code",
                    Session.SessionItem.SessionCode.NO_STATE.ordinal() );
            // Each update selects the row with an inline "_id=" + id clause.
            getContentResolver().update(
                    Session.SessionItem.CONTENT_URI,
                    values,
                    "_id=" + session.getSessionId(),
                    null );

            fixedSessions.add( session );
        }

        // close sessions as scheduled
        for (SessionPlusDateString spds : sessionsToBeClosed) {

            Session session = spds.session;
            String dateString = spds.dateString;

            // The start day is parsed back into a date, set to 23:59:59 and stored in the session
            // date format. A parse failure is logged, the session stays open and nothing is
            // reported for it.
            Calendar cal = GregorianCalendar.getInstance();
            try {
                cal.setTime( Age.DATE_FORMAT.parse( dateString ) );

                cal.set( Calendar.HOUR_OF_DAY, 23 );
                cal.set( Calendar.MINUTE, 59 );
                cal.set( Calendar.SECOND, 59 );

                ContentValues values = new ContentValues();
                values.put( "stop_time",
                        StudentActivity.SESSION_DATE_FORMAT.format( cal.getTime() ) );
                getContentResolver().update(
                        Session.SessionItem.CONTENT_URI,
                        values,
                        "_id=" + session.getSessionId(),
                        null );
                
                doneSessions.add( spds );
            } catch (ParseException e) {
                Log.e( TAG, "Couldn't parse start date: '" + dateString + "'." );
            }
        }

        // look for running sessions that are actually done and shut them down...
        for (Iterator<Session> itr = runningSessions.iterator(); itr.hasNext();) {
            Session session = itr.next();

            long studentId = session.getStudentId();
            List<Session> sessionList = dao.getSessionList( studentId, new DatabaseHelper(
                    DriversEdActivity.this ) );

            // The projection asks only for "state" and "def_tz", so they come back at positions 0
            // and 1.
            studentCursor = dao.queryStudentById( studentId, new String[] { "state",
                    "def_tz" } );
            String state = null;
            String timeZone = null;
            if (studentCursor.moveToFirst()) {
                state = studentCursor.getString( 0 );
                timeZone = studentCursor.getString( 1 );
            }
            studentCursor.close();

            TotalTimes tt = new TotalTimes( dao, PreferenceManager
                    .getDefaultSharedPreferences( this ),
                    state == null ? null : stateLawsMap.get( state ),
                    null, timeZone );

            AtomicBoolean inSession = new AtomicBoolean( false );

            tt.calculateTotalTimes( sessionList, inSession, true );

            if (tt.getDesiredTotalDrivingTimeSecs() > 0
                    && tt.getRemainingDrivingTimeSecs() > 0) {
                // in a session and not done yet...
            } else {
                // session must be done...
                Log.e( TAG, "Student " + studentId + " IS DONE -- SHUTTING DOWN DRIVING SESSION!" );

                ContentValues values = new ContentValues();
                values.put( "stop_time",
                        StudentActivity.SESSION_DATE_FORMAT.format( new Date().getTime() ) );
                getContentResolver().update(
                        Session.SessionItem.CONTENT_URI,
                        values,
                        "_id=" + session.getSessionId(),
                        null );

                // Closed sessions are removed from the list so that the next step counts only
                // sessions still open.
                itr.remove();
                doneSessions.add( new SessionPlusDateString(session, new Date().toString()) );
            }
        }

        // shut down all but the first running session...
        if (runningSessions.size() > 1) {
            // more than one incidence of running session found...
            for (int i = 1; i < runningSessions.size(); i++) {
                Session session = runningSessions.get( i );

                ContentValues values = new ContentValues();
                values.put( "stop_time",
                        StudentActivity.SESSION_DATE_FORMAT.format( new Date().getTime() ) );
                getContentResolver().update(
                        Session.SessionItem.CONTENT_URI,
                        values,
                        "_id=" + session.getSessionId(),
                        null );
                
                doneSessions.add( new SessionPlusDateString(session, new Date().toString()) );
            }
        }

        // The wording changes with the count: one deleted session reads "session was ... was
        // deleted", and two or more read "sessions were ... were deleted".
        StringBuilder sb = new StringBuilder();
        if (deletedSessions.size() > 0) {
            sb.append( "The following driving session" + ((deletedSessions.size() == 1) ? " was"
                    : "s were") + " found to be invalid and " + ((deletedSessions.size() == 1) ? "was"
                    : "were")
                    + " deleted:\n" );
            // sessionToString uses the Session objects read before any update, so each line shows
            // the values those objects held during the scan.
            for (Session session : deletedSessions) {
                sb.append( sessionToString( session ) );
                sb.append( "\n" );
            }

            sb.append( "\nDriving sessions are invalid when they are less than "
                    + "1 minute in length, or when their data has become corrupted.\n" );
        }

        if (fixedSessions.size() > 0) {
            sb.append( "The following driving sessions were adjusted:\n" );

            for (Session session : fixedSessions) {
                sb.append( sessionToString( session ) );
                sb.append( "\n" );
            }
        }

        if (doneSessions.size() > 0) {
            sb.append( "The following driving sessions were automatically closed:\n" );

            for (SessionPlusDateString spds : doneSessions) {
                sb.append( sessionToString( spds.session ) );
                sb.append( "\n" );
            }

            sb
            .append( "\nA driving session is closed automatically when it is found running after another driving session has been started, " +
            		"or when it runs past midnight," +
            		" or when the total driving time required has been completed.\n" );
        }

        // These help lines are added only when something was reported. Once the first one is
        // added, the second check always passes.
        if (sb.toString().length() > 0) {
            sb
                    .append( "\nYou may manually enter driving session data for a student by selecting the student and then the SESSION ENTRY button.\n" );
        }

        if (sb.toString().length() > 0) {
            sb
                    .append( "\nTo view and/or edit a student's individual driving sessions, select the student and then the STUDENT REPORT button.\n" );
        }

        // An OK button with an empty listener only dismisses the dialog. If building or showing
        // the dialog throws, the same text goes into a long toast.
        if (sb.toString().length() > 0) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                public void onClick( DialogInterface dialog, int which ) {
                }
            };

            try {
                AlertDialog.Builder bldr = new AlertDialog.Builder( this ).setMessage( sb.toString() ).setIcon(
                        R.drawable.warning ).setTitle( " GENERAL HOUSEKEEPING" ).setPositiveButton(
                        "OK",
                        listener );

                bldr.show();
            } catch (Exception e) {
                // if AlertDialog has trouble, just give a TOAST.
                Toast.makeText( getApplicationContext(), sb.toString(), Toast.LENGTH_LONG )
                        .show();
            }
        }
    }

    /**
     * Builds "name: start" followed by "<in progress>" when there is no stop time, or by the
     * length in whole minutes, when both times can be read. A session of 5 min 59 s shows "(5 min)".
     */
    private String sessionToString( Session session ) {

        StringBuilder sb = new StringBuilder();

        sb.append( getStudentName( session.getStudentId() ) + ": " );
        sb.append( session.getStartTime() + " " );

        if (session.getStopTime() == null) {
            sb.append( "<in progress> " );
        } else if (session.getStartDate() != null && session.getStopDate() != null) {
            sb.append( "("
                    + (int) ((session.getStopDate().getTime() - session.getStartDate()
                            .getTime()) / 1000 / 60) + " min)" );
        }

        return sb.toString();
    }

    /**
     * Returns the student's name by column name, or null when no row matches the id.
     */
    private String getStudentName( long id ) {

        String name = null;

        String[] projection = Student.StudentItem.FULL_PROJECTION;
        Cursor studentCursor = this.getContentResolver().query(
                Student.StudentItem.CONTENT_URI,
                projection,
                "_id=?",
                new String[] { "" + id },
                null );

        if (studentCursor.moveToFirst()) {

            // Get name
            int index = studentCursor
                    .getColumnIndex( "name" );
            name = index > 0 ? studentCursor.getString( index ) : null;
        }
        studentCursor.close();

        return name;
    }

    /**
     * Deletes students with an empty or null name straight through SQLite, then requeries the list
     * cursor and refreshes the adapter. dbHelper, cursor and adapter must already exist, which
     * AsyncResume ensures by waiting for onCreateIsDone.
     */
    private void removeBlankStudents() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete( "student", "name"
                + "=?", new String[] { "" } );
        db.delete( "student", "name"
                + "=?", new String[] { null } );
        // "=?" never matches NULL in SQL, so null names need their own "is null" clause.
        db.delete( "student", "name"
                + " is null", null );
        db.close();
        cursor.requery();

        this.adapter.notifyDataSetChanged();
    }

    /**
     * Returning true lets the options menu be shown. Selections are handled in
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        getMenuInflater().inflate( R.menu.drivers_ed, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Only the about and setup items are handled here. Any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.item_about:
                about();
                return true;

            case R.id.item_setup:
                setup();
                return true;

        }
        return super.onOptionsItemSelected( item );
    }

    private void about() {
        Intent intent = new Intent( this, AboutActivity.class );
        startActivity( intent );
    }

    private void setup() {
        Intent intent = new Intent( this, DriversEdPrefs.class );
        startActivity( intent );
    }

    /**
     * Builds the edit URI by appending the id to this activity's intent data, which loading sets
     * to the student content URI when it is missing. It also passes the laws for the student's
     * state, which are null when the state is missing or unknown, and the whole map.
     */
    protected void enterStudent( long id ) {
        // Launch activity to view/edit currently selected item
        Intent i = new Intent( this, StudentActivity.class );

        // pass in edit Uri ...
        i.setData( ContentUris.withAppendedId( getIntent().getData(), id ) );

        Cursor studentCursor = this.getContentResolver().query(
                Student.StudentItem.CONTENT_URI,
                Student.StudentItem.FULL_PROJECTION,
                "_id=?",
                new String[] { "" + id },
                null );

        String state = null;
        if (studentCursor.moveToFirst()) {
            int index = studentCursor.getColumnIndex( "state" );
            state = index > 0 ? studentCursor.getString( index ) : null;
        }
        studentCursor.close();

        i.putExtra( "stateLaws", stateLawsMap.get( state ) );
        i.putExtra( "stateLawsMap", stateLawsMap );

        startActivity( i );
    }

    /**
     * The "add" flag and the full map are passed so the editor can start a new student and offer
     * every state.
     */
    private void addNewStudent() {

        Intent intent = new Intent(this, EditStudentActivity.class);
        intent.putExtra( "add", true );
        intent.putExtra( "stateLawsMap", stateLawsMap );
        startActivity( intent );

    }

    /**
     * The first tick runs at once and then every 60 s on the Timer's own thread. The task only
     * forwards the work to the UI thread.
     */
    private void setupTimer() {
        stopTimer(); // a resume that came before loading ended has already set one up
        myTimer = new Timer();
        myTimer.schedule( new TimerTask() {

            @Override
            public void run() {
                DriversEdActivity.this.updateStateTimer();
            }
        }, 0L, 60 * 1000L );
    }

    /**
     * myTimer is null if a pause comes before the first resume has finished.
     */
    private void stopTimer() {
        if (myTimer != null) {
            myTimer.cancel();
        }
    }

    /**
     * The runnable changes views and shows dialogs, so it has to run on the UI thread instead of
     * the Timer thread.
     */
    private void updateStateTimer() {
        runOnUiThread( checkForMidnightRolloverAndUpdateProgress );
    }

    /**
     * After a day change, every session with no stop date is closed at 23:59:59 of its start day
     * through the DAO, and each closed session gets its own dialog. The adapter is notified on
     * every tick so that row progress and colors stay current.
     */
    private Runnable checkForMidnightRolloverAndUpdateProgress = new Runnable() {

        public void run() {

            if (DriversEdActivity.this.midnightRollover()) {

                // we've rolled over at some point since last time...

                // must check for any driving sessions still open from yesterday & shut
                // them down

                Cursor studentCursor = getContentResolver().query(
                        Student.StudentItem.CONTENT_URI,
                        Student.StudentItem.FULL_PROJECTION,
                        null,
                        null,
                        "name ASC" );

                while (studentCursor.moveToNext()) {

                    // get user's state
                    String state = null;
                    int index = studentCursor
                            .getColumnIndex( "state" );
                    if (index > 0)
                        state = studentCursor.getString( index );

                    // Fixed positions 0 and 1 hold the student id and name in FULL_PROJECTION.
                    long studentId = studentCursor.getLong( 0 );
                    String studentName = studentCursor.getString( 1 );

                    List<Session> sessionList = dao.getSessionList( studentId,
                            new DatabaseHelper( DriversEdActivity.this ) );

                    for (Session session : sessionList) {
                        Long sessionId = session.getSessionId();
                        Date startDate = session.getStartDate();
                        if (session.getStopDate() == null) {
                            // found one... close it at 23:59:59 of its start day

                            Calendar c = Calendar.getInstance();
                            c.setTime( startDate );
                            c.set( Calendar.HOUR_OF_DAY, 23 );
                            c.set( Calendar.MINUTE, 59 );
                            c.set( Calendar.SECOND, 59 );

                            ContentValues values = new ContentValues();
                            values.put( "stop_time",
                                    StudentActivity.SESSION_DATE_FORMAT.format( c.getTime() ) );
                            // The session row is updated by its id through a bound selection
                            // argument.
                            dao.updateSession( values,
                                    "_id=?",
                                    new String[] { "" + sessionId } );

                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                                public void onClick( DialogInterface dialog, int which ) {
                                }
                            };

                            AlertDialog.Builder bldr = new AlertDialog.Builder( DriversEdActivity.this )
                                    .setMessage(
                                            studentName
                                                    + "'s driving session"
                                                    + " was automatically terminated"
                                                    + " at midnight."
                                                    + " Please start a new"
                                                    + " driving session if desired.\n\n"
                                                    + "NOTE: to edit a driving session,"
                                                    + " first select the student, then press STUDENT REPORT"
                                                    + " and select the driving session to enter"
                                                    + " the SESSION EDIT screen."
                                                    + " Correct the value(s) and press SAVE." )
                                    .setIcon( R.drawable.warning )
                                    .setTitle( " DRIVING SESSION TERMINATED" )
                                    .setPositiveButton( "OK", listener );

                            bldr.show();
                        }
                    }
                }
                studentCursor.close();
            }

            adapter.notifyDataSetChanged();

        }
    };

    /**
     * Compares day-of-year only and stores the current calendar every time, so each change of day
     * is reported once. With Dec 31 stored (day 365) and Jan 1 now (day 1), it returns true.
     */
    private boolean midnightRollover() {
        Calendar c = Calendar.getInstance();

        boolean midnightRollover = midnightCheckCal.get( Calendar.DAY_OF_YEAR ) != c
                .get( Calendar.DAY_OF_YEAR );
        midnightCheckCal = c;
        return midnightRollover;
    }

    /**
     * The background step only polls onCreateIsDone every 100 ms. All real work happens in
     * onPostExecute on the UI thread, after the loading task has built the views.
     */
    private class AsyncResume extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            while (!onCreateIsDone) {
                try {
                    Thread.sleep( 100 );
                } catch (InterruptedException e) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            removeBlankStudents();
            shutdownRunawayOrCompletedSessions();

            Cursor students = dao.queryStudent( new String[] { "_id" }, null, null, null );
            // With no students, the prompt explains how to add a student or restore data.
            if (students.getCount() == 0) {
                promptTextView
                        .setText( "To get started, add a student"
                                + "... (or, to restore all application data from a prior backup saved on this device, select TOOLS --> RESTORE APPLICATION DATA.)\n" );
            } else {
                // One student reads "the" and gives no scroll hint. Any other count reads "a" and
                // adds the scroll hint.
                String article = "a";
                if (students.getCount() == 1)
                    article = "the";

                String listScrolling = "";
                if (students.getCount() != 1)
                    listScrolling = " (You may scroll this list, if necessary.)";

                promptTextView
                        .setText( "Select "
                                + article
                                + " student to start or end a driving session, see a report, edit "
                                + article
                                + " student's data, or manually record a previously accomplished driving session." +
                                listScrolling
                                + "\n" );
            }

            students.close();

            setupTimer(); // let student's driving status show up immediately
        }

    }

    /**
     * Parses the two resources off the UI thread, with deliberate sleeps adding up to 4200 ms. It
     * publishes splash progress at 10, 45, 75, 90 and 100.
     */
    private class AsyncLoadStateData extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work starts.
            loadProgress.setProgress( 0 );
        }

        @Override
        protected Void doInBackground(Void... params) {

            /******************************************/
            // fudge time...
            try {
                Thread.sleep( 500 );
            } catch (InterruptedException e) {
            }
            publishProgress( 10 );
            try {
                Thread.sleep( 1000 );
            } catch (InterruptedException e) {
            }
            /*******************************************/

            stateMap = parseStatesCsvFile();
            
            /******************************************/
            // fudge time...
            publishProgress( 45 );
            try {
                Thread.sleep( 700 );
            } catch (InterruptedException e) {
            }
            publishProgress( 75 );
            try {
                Thread.sleep( 500 );
            } catch (InterruptedException e) {
            }
            /*******************************************/

            stateLawsMap = parseStateLawsFile();

            /******************************************/
            // fudge time...
            publishProgress( 90 );
            try {
                Thread.sleep( 1000 );
            } catch (InterruptedException e) {
            }
            publishProgress( 100 );
            try {
                Thread.sleep( 500 );
            } catch (InterruptedException e) {
            }
            /*******************************************/

            return null;
        }

        /**
         * Runs on the UI thread with each value passed to publishProgress.
         */
        protected void onProgressUpdate(Integer... progress) {
            loadProgress.setProgress( progress[0] );
        }

        /**
         * Runs on the UI thread once both maps are loaded. It builds the list, its adapter and the
         * buttons, then swaps the splash for the main screen, and it sets onCreateIsDone last so
         * that AsyncResume starts only after everything it uses exists.
         */
        protected void onPostExecute(Void result) {

            Intent intent = getIntent();

            // If no data was given in the intent (because we were started
            // as a MAIN activity), then use our default content provider.
            if (intent.getData() == null) {
                intent.setData( Student.StudentItem.CONTENT_URI );
            }

            // This pass needs stateLawsMap and dao and runs before the list cursor is created.
            // AsyncResume runs it a second time afterwards.
            shutdownRunawayOrCompletedSessions();

            /*
             * Creates a new Simple Cursor Adapter that will adapt to all the students in the database
             */

            cursor = managedQuery( intent.getData(),
                    Student.StudentItem.LIST_PROJECTION, null,
                    null,
                    "name ASC" );

            String[] dataColumns = { "name" };
            int[] viewIDs = { R.id.downloadFileName };

            adapter = new MyCursorAdapter( DriversEdActivity.this,
                    R.layout.student_progress_bar, cursor,
                    dataColumns, viewIDs );

            promptTextView = (TextView) findViewById( R.id.prompt_string );
            listView = (ListView) findViewById( R.id.listView_students );
            listView.setAdapter( adapter );

            // The id given by the cursor adapter is the row's _id, which enterStudent uses as the
            // student id.
            listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    enterStudent( id );
                }
            } );

            // The add-student button opens the editor through addNewStudent.
            Button addStudentButton = (Button) findViewById( R.id.add_student_button );
            addStudentButton.setOnClickListener( new View.OnClickListener() {

                public void onClick(View v) {
                    // Perform action on click
                    addNewStudent();
                }
            } );
            Button faqButton = (Button) findViewById( R.id.faq_button );
            faqButton.setOnClickListener( new View.OnClickListener() {

                public void onClick( View v ) {

                    faq();
                }
            } );

            // This button shows the about screen.
            Button aboutButton = (Button) findViewById( R.id.about_button );
            aboutButton.setOnClickListener( new View.OnClickListener() {

                public void onClick(View v) {
                    // Perform action on click
                    about();
                }
            } );

            // The tools button opens ToolsActivity.
            Button toolsButton = (Button) findViewById( R.id.tools_button );
            toolsButton.setOnClickListener( new View.OnClickListener() {

                public void onClick( View v ) {
                    Intent intent = new Intent( DriversEdActivity.this,
                            ToolsActivity.class );
                    startActivity( intent );
                }
            } );

            dbHelper = new DatabaseHelper( DriversEdActivity.this );

            // Sets the starting point for the first day-change comparison, so the first timer tick
            // reports no rollover.
            midnightCheckCal = Calendar.getInstance();

            splashScreen.setVisibility( View.INVISIBLE );
            mainScreen.setVisibility( View.VISIBLE );
            // Setting the flag is the last step, so AsyncResume stops waiting only once the
            // adapter, cursor, dbHelper and midnightCheckCal are all set.
            onCreateIsDone = true;
        }
    }

}
