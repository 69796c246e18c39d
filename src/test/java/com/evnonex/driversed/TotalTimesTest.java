/*
 * Checks TotalTimes' driving and night totals worked out from preference hours or from a state's
 * sun table, the remaining times and the closing of an open session read through the DAO, and the
 * flag for possibly errant sessions. sessions() turns start/stop string pairs into Session
 * objects, and totals() runs calculateTotalTimes on them with a new TotalTimes. Every TotalTimes
 * shares the app's default SharedPreferences, so preference values committed earlier in a test
 * apply to later totals() calls in that test.
 */
package com.evnonex.driversed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evnonex.driversed.data.DAO;
import com.evnonex.driversed.data.DatabaseHelper;
import com.evnonex.driversed.data.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Session times are read in the machine's zone, as the app reads them; the sun table's GMT
 * times are turned into Eastern time on each session's date, whatever day the test runs. */
@RunWith(RobolectricTestRunner.class)
public class TotalTimesTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static List<Session> sessions(String... startStop)
    {
        List<Session> list = new ArrayList<Session>();
        // Strings go in start/stop pairs; an odd count throws ArrayIndexOutOfBoundsException,
        // because startStop[i + 1] is read after the last start.
        for (int i = 0; i < startStop.length; i += 2)
            list.add(new Session(i, 1, startStop[i], startStop[i + 1], 0, null));
        return list;
    }

    private TotalTimes totals(HashMap<Integer, String[]> sunTable, String zone, String... startStop)
    {
        // With sunTable and zone both null, as in most tests here, the night hours come from
        // preferences.
        TotalTimes tt = new TotalTimes(new DAO(app), prefs, null, sunTable, zone);
        tt.calculateTotalTimes(sessions(startStop), new AtomicBoolean(false), false);
        return tt;
    }

    @Test
    public void nightSplitWithPreferences()
    {
        TotalTimes tt = totals(null, null);
        // With neither time-of-day preference set, daylight starts at 07:00 and nightfall at
        // 19:00.
        assertEquals(7 * 3600, tt.getDaylightTimeOfDaySecs(10));
        assertEquals(19 * 3600, tt.getNightfallTimeOfDaySecs(10));
        prefs.edit().putString("daylight_time_of_day_HH_mm", "06:30")
                .putString("nightfall_time_of_day_HH_mm", "20:00").commit();
        tt = totals(null, null,
                "2024-01-10 05:00:00", "2024-01-10 06:00:00",
                "2024-01-10 10:00:00", "2024-01-10 11:00:00",
                "2024-01-11 19:00:00", "2024-01-11 21:00:00",
                "2024-01-12 19:30:00", "2024-01-13 00:30:00");
        // Sessions last 1 h, 1 h, 2 h and 5 h (19:30 to 00:30 the next day), 9 h in all.
        assertEquals(9 * 3600, tt.getTotalDrivingTimeSecs());
        // Night before 06:30 or after 20:00: 05:00–06:00 gives 1 h, 10:00–11:00 none, 19:00–21:00
        // gives 1 h, and 20:00–00:30 gives 4.5 h.
        assertEquals(3600 + 3600 + 4 * 3600 + 1800, tt.getTotalNightTimeSecs());
    }

    @Test
    public void nightSplitWithSunTable()
    {
        // Built from the raw resource as StudentActivity.parseStatesSunriseSunsetCsvFile does
        HashMap<Integer, String[]> pa = new HashMap<Integer, String[]>();
        // The \A delimiter makes the whole raw resource a single token.
        String csv = new Scanner(app.getResources().openRawResource(R.raw.state_sunrise_sunset_gmt_csv), "UTF-8")
                .useDelimiter("\\A").next();
        for (String line : csv.split("\n"))
        {
            String[] f = line.split(",");
            // Only four-field PA lines are kept, keyed by the second field as an integer and
            // holding the two trimmed times.
            if (f.length == 4 && f[0].equals("PA"))
                pa.put(Integer.parseInt(f[1].trim()), new String[] { f[2].trim(), f[3].trim() });
        }
        // PA: sunrise about 07:30 and sunset 16:59 EST on 10 January, sunset 20:38 EDT on 10 July.
        // The day of the table may be the next or the day before, a minute apart.
        TotalTimes tt = totals(pa, "Eastern",
                "2024-01-10 06:30:00", "2024-01-10 07:15:00",
                "2024-01-10 16:30:00", "2024-01-10 17:30:00",
                "2024-07-10 20:00:00", "2024-07-10 21:00:00");
        // Night is 06:30–07:30 cut at sunrise, 45 min; 16:59–17:30, 31 min; and 20:38–21:00, 22
        // min; the 120 s tolerance covers the one-minute shift of the table's day.
        assertEquals(45 * 60 + 31 * 60 + 22 * 60, tt.getTotalNightTimeSecs(), 120);
    }

    @Test
    public void remainingTimeNeverBelowNightTimeAndClosingWhenDone()
    {
        // Requires 2 h driving in total, 1 h of it at night.
        prefs.edit().putString("total_driving_time_hh_mm", "02:00")
                .putString("night_driving_time_hh_mm", "01:00").commit();
        long id = AppTestSupport.addStudent("Al", "--", null, null);
        AppTestSupport.addSession(id, "2024-01-10 10:00:00", "2024-01-10 12:00:00", false);
        // The second session is left open, with no stop time.
        AppTestSupport.addSession(id, "2024-01-11 10:00:00", null, false);
        DAO dao = new DAO(app);
        DatabaseHelper dbHelper = new DatabaseHelper(app);
        TotalTimes tt = new TotalTimes(dao, prefs, null, null, null);
        assertTrue(tt.calculateTotalTimes(dao.getSessionList(id, dbHelper), new AtomicBoolean(false), false).get());
        // 2 h of daytime driving meets the 2 h total, yet the 1 h of night still owed keeps the
        // remaining driving time at 1 h rather than 0.
        assertEquals(3600, tt.getRemainingDrivingTimeSecs());
        assertEquals(3600, tt.getRemainingNightTimeSecs());

        AppTestSupport.addSession(id, "2024-01-10 21:00:00", "2024-01-10 22:00:00", false);
        // The added night hour makes 3 h in all and meets the night requirement, so the call now
        // returns false, nothing remains, and the open session is closed.
        assertFalse(tt.calculateTotalTimes(dao.getSessionList(id, dbHelper), new AtomicBoolean(false), false).get());
        assertEquals(0, tt.getRemainingDrivingTimeSecs());
        assertNull(dao.getCurrentSession(id, dbHelper));
    }

    @Test
    public void possibleErrantSessions()
    {
        String[] normal = { "2024-01-10 10:00:00", "2024-01-10 11:00:00", "2024-01-11 10:00:00", "2024-01-11 11:00:00" };
        // Two one-hour daytime sessions on separate days are not flagged.
        assertFalse(totals(null, null, normal).possibleErrantSessions(sessions(normal)));
        List<Session> list = sessions(normal);
        list.add(new Session(9, 1, "2024-01-12 22:00:00", "2024-01-12 23:59:59", 0, null));
        // The flag is worked out from the list passed in, so adding the 22:00 to 23:59:59 session
        // flags it even though the totals came from normal.
        assertTrue(totals(null, null, normal).possibleErrantSessions(list));

        prefs.edit().putString("total_driving_time_hh_mm", "05:00")
                .putString("night_driving_time_hh_mm", "00:00").commit();
        String[] nearlyDone = { "2024-01-10 10:00:00", "2024-01-10 10:30:00", "2024-01-11 10:00:00", "2024-01-11 10:30:00",
                "2024-01-12 10:00:00", "2024-01-12 10:30:00", "2024-01-13 10:00:00", "2024-01-13 10:30:00",
                "2024-01-14 10:00:00", "2024-01-14 13:00:00" };
        TotalTimes tt = totals(null, null, nearlyDone);
        // Four 30-minute sessions and one of 3 h add up to exactly the 5 h total, and this list is
        // flagged.
        assertTrue(tt.possibleErrantSessions(sessions(nearlyDone)));
    }
}
