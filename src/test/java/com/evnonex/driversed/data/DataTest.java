/*
 * Exercises the data layer: the student and session content provider through a ContentResolver,
 * DAO session queries and closing, Session time zones, preference backup and restore, the Age
 * rules and Stats. student() and session() insert rows through the resolver and return each new
 * row's item URI. Row ids are then read back from those URIs with ContentUris.parseId, so the
 * tests never touch the tables directly.
 */
package com.evnonex.driversed.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.evnonex.driversed.data.Session.SessionItem;
import com.evnonex.driversed.data.Student.StudentItem;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataTest
{
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Uri student(String name)
    {
        ContentValues values = new ContentValues();
        values.put(StudentItem.COLUMN_NAME_NAME, name);
        return resolver.insert(StudentItem.CONTENT_URI, values);
    }

    private Uri session(Uri student, String start, String stop)
    {
        ContentValues values = new ContentValues();
        values.put(SessionItem.COLUMN_NAME_STUDENT_ID, ContentUris.parseId(student));
        values.put(SessionItem.COLUMN_NAME_START_TIME, start);
        values.put(SessionItem.COLUMN_NAME_STOP_TIME, stop);
        // A null stop time leaves the session open.
        return resolver.insert(SessionItem.CONTENT_URI, values);
    }

    /**
     * Returns the row count of a directory or item URI and closes the cursor before returning.
     */
    private int count(Uri uri)
    {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void providers()
    {
        Uri bea = student("Bea");
        Uri al = student("Al");
        Uri beaSession = session(bea, "2024-03-01 10:00:00", "2024-03-01 11:00:00");
        session(bea, "2024-03-02 10:00:00", null);
        Uri alSession = session(al, "2024-03-03 10:00:00", "2024-03-03 11:00:00");

        Cursor cursor = resolver.query(StudentItem.CONTENT_URI, null, null, null, StudentItem.DEFAULT_SORT_ORDER);
        assertTrue(cursor.moveToFirst());
        // Al was inserted second yet comes first, so the default sort order is not the order of
        // insertion.
        assertEquals("Al", cursor.getString(cursor.getColumnIndexOrThrow(StudentItem.COLUMN_NAME_NAME)));
        assertEquals(2, cursor.getCount());
        cursor.close();
        assertEquals(3, count(SessionItem.CONTENT_URI));
        // Directory URIs and item URIs answer with different MIME types, for both tables.
        assertEquals(StudentItem.CONTENT_TYPE, resolver.getType(StudentItem.CONTENT_URI));
        assertEquals(StudentItem.CONTENT_ITEM_TYPE, resolver.getType(bea));
        assertEquals(SessionItem.CONTENT_TYPE, resolver.getType(SessionItem.CONTENT_URI));
        assertEquals(SessionItem.CONTENT_ITEM_TYPE, resolver.getType(beaSession));

        ContentValues values = new ContentValues();
        values.put(StudentItem.COLUMN_NAME_NAME, "Bea B");
        // Updating an item URI changes exactly one row.
        assertEquals(1, resolver.update(bea, values, null, null));
        values = new ContentValues();
        values.put(SessionItem.COLUMN_NAME_STOP_TIME, "2024-03-01 12:00:00");
        assertEquals(1, resolver.update(beaSession, values, null, null));
        cursor = resolver.query(beaSession, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("2024-03-01 12:00:00", cursor.getString(cursor.getColumnIndexOrThrow(SessionItem.COLUMN_NAME_STOP_TIME)));
        cursor.close();
        cursor = resolver.query(bea, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Bea B", cursor.getString(cursor.getColumnIndexOrThrow(StudentItem.COLUMN_NAME_NAME)));
        cursor.close();

        assertEquals(1, resolver.delete(alSession, null, null));
        assertEquals(0, count(alSession));
        // By now only Bea's two sessions remain; deleting her removes them too, which leaves no
        // sessions while Al stays.
        assertEquals(1, resolver.delete(bea, null, null));
        assertEquals(0, count(bea));
        assertEquals(1, count(al));
        assertEquals(0, count(SessionItem.CONTENT_URI));
        try
        {
            // A path the provider does not match makes the query throw IllegalArgumentException.
            resolver.query(Uri.parse("content://" + Student.AUTHORITY + "/teacher"), null, null, null, null);
            fail("unknown URI accepted");
        }
        catch (IllegalArgumentException expected)
        {
        }
    }

    @Test
    public void sessionListCurrentSessionAndClosing()
    {
        Uri bea = student("Bea");
        Uri al = student("Al");
        long beaId = ContentUris.parseId(bea);
        session(bea, "2024-03-02 10:00:00", "2024-03-02 11:30:00");
        session(bea, "2024-03-03 09:00:00", null);
        // Inserted out of date order, yet the list below comes back ordered by start, with the
        // open session last.
        session(bea, "2024-03-01 10:00:00", "2024-03-01 11:00:00");
        session(al, "2024-03-01 08:00:00", null);
        DAO dao = new DAO(RuntimeEnvironment.getApplication());
        DatabaseHelper dbHelper = new DatabaseHelper(RuntimeEnvironment.getApplication());

        List<Session> sessions = dao.getSessionList(beaId, dbHelper);
        assertEquals(3, sessions.size());
        assertEquals("2024-03-01 10:00:00", sessions.get(0).getStartTime());
        // The closed one-hour session spans 3,600,000 ms.
        assertEquals(3600000L, sessions.get(0).getStopDate().getTime() - sessions.get(0).getStartDate().getTime());
        assertEquals(Integer.valueOf(0), sessions.get(2).getSessionCode());
        assertNull(sessions.get(2).getStopDate());
        // Bea's current session is her one without a stop time.
        assertEquals("2024-03-03 09:00:00", dao.getCurrentSession(beaId, dbHelper).getStartTime());

        // Sets the stop time on Bea's open session only; Al's open session is left as it was.
        dao.closeAllSessions(beaId, "2024-03-03 10:00:00");
        assertNull(dao.getCurrentSession(beaId, dbHelper));
        assertEquals("2024-03-03 10:00:00", dao.getSessionList(beaId, dbHelper).get(2).getStopTime());
        assertEquals("2024-03-01 08:00:00", dao.getCurrentSession(ContentUris.parseId(al), dbHelper).getStartTime());
    }

    @Test
    public void localSessionTakesTheDeviceTimeZone()
    {
        TimeZone device = TimeZone.getDefault();
        // The default zone is changed for this test and put back in finally, so later tests run in
        // the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Denver"));
        try
        {
            assertEquals("America/Denver", new Session(1, 1, (String) null, null, 0, "[local]").getTimezone().getID());
            // "[local]" resolves to the device zone in both the String and the Date constructor.
            assertEquals("America/Denver", new Session(1L, 1L, (Date) null, null, 0, "[local]").getTimezone().getID());
        }
        finally
        {
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void setTimezoneStoresTheUsZoneName()
    {
        Session session = new Session(1, 1, "2024-03-01 10:00:00", null, 0, null);
        session.setTimezone(TimeZone.getTimeZone("US/Eastern"));
        // The US zone is stored under its short name, and that name maps back to a standard offset
        // of -5 hours.
        assertEquals("Eastern", session.timeZoneString);
        assertEquals(-5.0, DriversEdTimeZone.getDefaultTimezoneOffsetHours(session.timeZoneString), 0);
    }

    @Test
    public void prefsRestoreKeepsAStringSet() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A string set tests that the backup keeps values that are not plain strings.
        Set<String> days = new HashSet<>(Arrays.asList("Mon", "Tue"));
        prefs.edit().putStringSet("days", days).commit();
        SharedPrefsBackupRestore backupRestore = new SharedPrefsBackupRestore(RuntimeEnvironment.getApplication());
        backupRestore.backup("driversed.prefs", true);
        // Clearing between backup and restore makes sure that the set read afterwards came from
        // the file.
        prefs.edit().clear().commit();
        backupRestore.restore("driversed.prefs", true);
        assertEquals(days, prefs.getStringSet("days", null));
    }

    private static boolean validOn(String day, String dob, double minAge) throws Exception
    {
        StateLaws laws = new StateLaws();
        // Only the learner's minimum age is set on the laws.
        laws.setMinAgeYearsLearner(minAge);
        return Age.validAge(Age.getAgeOnReferenceDateFromDOBDateString(Age.DATE_FORMAT.parse(day), dob), laws);
    }

    @Test
    public void ageRules() throws Exception
    {
        assertFalse(validOn("2016-06-14", "2000-06-15", 16));
        // At 16 the learner is valid on the birthday itself and invalid the day before.
        assertTrue(validOn("2016-06-15", "2000-06-15", 16));
        assertFalse(validOn("2016-05-19", "2000-11-20", 15.5));
        // Born 2000-11-20, the learner turns 15.5 on 2016-05-20, and not on the 19th.
        assertTrue(validOn("2016-05-20", "2000-11-20", 15.5));
        for (String dob : new String[] { null, "", "June 2000" })
        {
            assertFalse(validOn("2016-06-15", dob, 15.5));
            // A missing, empty or unparseable birth date fails under laws, yet validAge returns
            // true when laws is null.
            assertTrue(Age.validAge(Age.getAgeOnReferenceDateFromDOBDateString(new java.util.Date(), dob), null));
        }
        assertEquals("[DOB not set]", Age.getAgeFromDOBString(""));
        Calendar dob = Calendar.getInstance();
        dob.add(Calendar.YEAR, -16);
        dob.add(Calendar.MONTH, -3);
        // A birth date 16 years and 3 months before today reads as exactly that age.
        assertEquals("16 years, 3 months", Age.getAgeFromDOBString(Age.DATE_FORMAT.format(dob.getTime())));
    }

    private static String stats(String... args)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer as soon as it is written.
        System.setOut(new PrintStream(buffer, true));
        try
        {
            Stats.main(args);
        }
        finally
        {
            // Restored in finally, so an exception from Stats.main does not leave standard output
            // redirected.
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void statsCommandLine()
    {
        String out = stats("1", "1", "10", "1", "1", "1");
        // The six inputs sum to 15, so the mean is 2.5; the sorted middle pair 1, 1 gives a median
        // of 1.0; squared deviations total 67.5, and 67.5 / 5 = 13.5, whose square root is 3.67.
        assertTrue(out, out.contains("inputs   = [1, 1, 10, 1, 1, 1]\nmean     = 2.5\nmedian   = 1.0\n"
                + "variance = 13.5\nsdev     = 3.67"));
        // (10 - 2.5) / 3.674 is 2.04 standard deviations, and 10 is marked as an outlier.
        assertTrue(out, out.contains("val = 10.00  # of sdev from mean:  2.04 <---- this one appears to be an outlier!"));
        // |1 - 2.5| / 3.674 is 0.41, and the line carries no marker.
        assertTrue(out, out.contains("val =  1.00  # of sdev from mean:  0.41 \n"));
        // Two numbers print the usage line.
        assertEquals("usage: Stats x0 x1 x2 ...\n", stats("1", "2"));
        // A non-numeric argument prints a message instead of statistics.
        assertEquals("Stats only works on numbers. Please try again.\n", stats("1", "2", "x"));
    }

    @Test
    public void statsMedianAndOutlierRules()
    {
        // Inputs are unsorted; an even count averages the middle pair 3 and 4, and an odd count
        // takes the middle value 4.
        assertEquals(3.5, new Stats(new double[] { 9, 1, 4, 3 }).median(), 0);
        assertEquals(4, new Stats(new double[] { 9, 1, 4 }).median(), 0);
        Stats four = new Stats(new double[] { 1, 1, 1, 100 });
        assertTrue(four.numberOfStdDevsFromMean(100) > 1.4);
        // Mean 25.75 and sample deviation 49.5 put 100 at 1.5 deviations, which is not flagged,
        // while 10 in the six-value set, at 2.04, is.
        assertFalse(four.possibleOutlier(100));
        Stats six = new Stats(new double[] { 1, 1, 10, 1, 1, 1 });
        assertTrue(six.possibleOutlier(10));
        // 5 is (5 - 2.5) / 3.674, about 0.68 deviations, and is not flagged.
        assertFalse(six.possibleOutlier(5));
    }
}
