/*
 * Tests the launcher screen under Robolectric. Students and sessions are seeded through the
 * content providers with AppTestSupport, and the checks read back views, dialogs, toasts,
 * preferences and provider rows. Every test that starts the screen stores it in main, so that
 * leave() pauses it afterwards. Session times are built from day() and runningStart(), so the
 * expected strings follow today's date instead of fixed ones. back() stands for coming back from
 * another screen: a pause, a resume, then looper idling so the reload finishes before the asserts.
 */
package com.evnonex.driversed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evnonex.driversed.data.Session;
import com.evnonex.driversed.data.Student;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

/** The main screen, the EULA, FAQ, About and the menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
    /**
     * The session time format; its first 11 characters, "yyyy-MM-dd ", are the day prefix that
     * day() and runningStart() compare and build on.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private DriversEdActivity main;

    /** Leaves the main screen, so that its minute timer stops before the next test. */
    @After
    public void leave()
    {
        if (main != null)
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
    }

    private static SharedPreferences prefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The day the given number of days from today, "yyyy-MM-dd ". */
    private static String day(int days)
    {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        // The day and its trailing space are kept, so callers append only "HH:mm:ss"; e.g. day(-3)
        // + "10:00:00" is 10 am three days ago.
        return FORMAT.format(c.getTime()).substring(0, 11);
    }

    /** Two minutes ago, or today's midnight if later: a session running today. Waits out the
     * last minute of a day, so that the session stays in today while the test runs. */
    private static String runningStart() throws InterruptedException
    {
        // While a minute from now falls on another day, this sleeps a second at a time until
        // midnight has passed.
        while (!day(0).equals(FORMAT.format(new Date(System.currentTimeMillis() + 60000)).substring(0, 11)))
            Thread.sleep(1000);
        String start = FORMAT.format(new Date(System.currentTimeMillis() - 120000));
        // Just after midnight, two minutes ago is yesterday, so the start is pulled to today's
        // 00:00:00 and the session never spans two days.
        return start.startsWith(day(0)) ? start : day(0) + "00:00:00";
    }

    /** Leaves the main screen and returns to it, as after a screen it opened is closed. */
    private void back() throws InterruptedException
    {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // Gives the resume's reload and the work it posts time to run on the main looper before
        // the caller asserts.
        AppTestSupport.idle(600);
    }

    private String prompt()
    {
        return ((TextView) main.findViewById(R.id.prompt_string)).getText().toString();
    }

    private static String stopTime(long sessionId)
    {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Session.SessionItem.CONTENT_URI,
                new String[] { "stop_time" }, "_id=?", new String[] { "" + sessionId }, null);
        // "gone" marks a deleted row, which a null stop time can't be confused with, since an open
        // session returns null.
        String stop = c.moveToFirst() ? c.getString(0) : "gone";
        c.close();
        return stop;
    }

    @Test
    public void startShowsStudentsInNameOrderAndThePromptForTheirNumber() throws Exception
    {
        AppTestSupport.acceptEula();
        // The EULA was accepted first, so the launcher shows no EULA screen and goes straight to
        // the main screen.
        main = AppTestSupport.startMain();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.splash_screen).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_screen).getVisibility());
        assertEquals(100, ((ProgressBar) main.findViewById(R.id.splash_progress_bar)).getProgress());
        // The prompt wording depends on the count: none asks to add one, one says "the student"
        // with no scroll hint, two says "a student" and adds the scroll hint.
        assertTrue(prompt().startsWith("To get started, add a student"));
        AppTestSupport.addStudent("Zed", "AL", "2008-01-01", null);
        back();
        assertTrue(prompt().startsWith("Select the student to start") && !prompt().contains("scroll"));
        AppTestSupport.addStudent("Amy", "AL", "2008-01-01", null);
        back();
        assertTrue(prompt().startsWith("Select a student to start") && prompt().contains("You may scroll"));
        ListView list = main.findViewById(R.id.listView_students);
        assertEquals(2, list.getAdapter().getCount());
        // Amy comes first although Zed was added before her, so the list is sorted by name; column
        // 1 of the row cursor is read as the name.
        assertEquals("Amy", ((Cursor) list.getAdapter().getItem(0)).getString(1));
        assertEquals("Zed", ((Cursor) list.getAdapter().getItem(1)).getString(1));
    }

    private static void touch(View view)
    {
        // A single ACTION_DOWN at (1, 1) is all the EULA screen needs to recheck its scroll
        // position.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void eulaAcceptsOnlyOnceScrolledToTheEnd() throws Exception
    {
        main = AppTestSupport.startMain();
        EULAActivity eula = AppTestSupport.startNext(main, EULAActivity.class);
        TextView text = eula.findViewById(R.id.eula_text_view);
        View accept = eula.findViewById(R.id.accept_button);
        touch(text);
        assertFalse(accept.isEnabled());
        // Scrolls to the bottom of the last line less the view's height, the farthest position
        // that still fills the view; before it, a touch leaves Accept disabled.
        text.scrollTo(0, text.getLayout().getLineTop(text.getLineCount()) - text.getHeight());
        touch(text);
        assertTrue(accept.isEnabled());
        accept.performClick();
        assertTrue(prefs().getBoolean("EULA_accepted", false));
        assertTrue(eula.isFinishing());
    }

    @Test
    public void eulaDeclinedIsStoredAndTheMainScreenToastsAndFinishes() throws Exception
    {
        main = AppTestSupport.startMain();
        EULAActivity eula = AppTestSupport.startNext(main, EULAActivity.class);
        eula.findViewById(R.id.decline_button).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // The negative answer keeps the EULA screen open and stores nothing; only the positive
        // answer stores the decline and finishes it.
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle(0);
        assertFalse(prefs().contains("EULA_declined") || eula.isFinishing());
        eula.findViewById(R.id.decline_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(0);
        assertTrue(prefs().getBoolean("EULA_declined", false));
        assertTrue(eula.isFinishing());
        // The decline shows up only when the main screen resumes, with a toast, and then it
        // finishes too.
        back();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("END USER LICENSE AGREEMENT was declined"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void rowsShowDrivingDoneAndErrantStudents() throws Exception
    {
        AppTestSupport.acceptEula();
        // Required hours are one hour in total and none at night; the rows' bars are measured
        // against them.
        prefs().edit().putString("total_driving_time_hh_mm", "01:00").putString("night_driving_time_hh_mm", "00:00").commit();
        AppTestSupport.addSession(AppTestSupport.addStudent("Ann", "AL", "2008-01-01", null), runningStart(), null, false);
        long bob = AppTestSupport.addStudent("Bob", "--", "2008-01-01", null);
        String d3 = day(-3);
        AppTestSupport.addSession(bob, d3 + "10:00:00", d3 + "12:00:00", false);
        long cy = AppTestSupport.addStudent("Cy", "AL", "2008-01-01", null);
        AppTestSupport.addSession(cy, d3 + "22:00:00", d3 + "23:59:59", false);
        main = AppTestSupport.startMain();
        ListView list = main.findViewById(R.id.listView_students);
        // The expected name colours, as ARGB, for the rows in name order Ann, Bob, Cy: blue,
        // green, yellow.
        int[] colors = { 0xff0000ff, 0xff00ff00, 0xffffff00 };
        for (int i = 0; i < 3; i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.downloadFileName);
            ProgressBar bar = row.findViewById(R.id.downloadProgressBar);
            assertEquals(colors[i], name.getCurrentTextColor());
            // Only Ann has an open session running today, so only her row shows the driving image.
            assertEquals(i == 0 ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.image_driving).getVisibility());
            assertEquals(View.VISIBLE, bar.getVisibility());
            // Of the three bars, only Bob's, with two finished daytime hours, reads 100.
            assertEquals(i == 1, bar.getProgress() == 100);
        }
    }

    @Test
    public void downloadRowShowsItsFile()
    {
        // The download adapter reuses the student row layout; a new DownloadInfo is NOT_STARTED,
        // and its button is expected to be enabled.
        DownloadInfoArrayAdapter adapter = new DownloadInfoArrayAdapter(RuntimeEnvironment.getApplication(),
                R.layout.student_progress_bar, Arrays.asList(new DownloadInfo("a.pdf", 300)));
        View row = adapter.getView(0, null, new ListView(RuntimeEnvironment.getApplication()));
        assertEquals("a.pdf", ((TextView) row.findViewById(R.id.downloadFileName)).getText().toString());
        assertTrue(row.findViewById(R.id.downloadButton).isEnabled());
    }

    @Test
    public void returnToMainScreenDoesTheHousekeeping() throws Exception
    {
        AppTestSupport.acceptEula();
        prefs().edit().putString("total_driving_time_hh_mm", "01:00").putString("night_driving_time_hh_mm", "00:00").commit();
        main = AppTestSupport.startMain();
        String d5 = day(-5), d4 = day(-4), d1 = day(-1), start = runningStart();
        // The student with an empty name is removed by the housekeeping, which leaves two of the
        // three students at the end.
        AppTestSupport.addStudent("", "AL", "2008-01-01", null);
        long kim = AppTestSupport.addStudent("Kim", "AL", "2008-01-01", null);
        // A 30 second session is deleted and is listed as "(0 min)".
        long tooShort = AppTestSupport.addSession(kim, d5 + "10:00:00", d5 + "10:00:30", false);
        // This one runs past midnight; it is cut to 23:59:59 of its first day but listed with its
        // full 90 minutes.
        long pastMidnight = AppTestSupport.addSession(kim, d5 + "23:00:00", d4 + "00:30:00", false);
        // Left open since yesterday: closed at 23:59:59 of that day and listed as "<in progress>".
        long leftOpen = AppTestSupport.addSession(kim, d1 + "23:00:00", null, false);
        // With no start time it is deleted and listed as "Kim: null".
        long noStart = AppTestSupport.addSession(kim, null, d5 + "11:00:00", false);
        // no state: the list rows leave her times alone, only the housekeeping closes her session
        long lee = AppTestSupport.addStudent("Lee", null, "2008-01-01", null);
        AppTestSupport.addSession(lee, d5 + "10:00:00", d5 + "12:00:00", false);
        // Lee's session running today is closed too; its stop time is the time of closing, so only
        // its shape is checked.
        long done = AppTestSupport.addSession(lee, start, null, false);
        back();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertEquals(" GENERAL HOUSEKEEPING", shadowOf(dialog).getTitle());
        // The dialog lists the deleted sessions first, then the closed ones, each as "name: start"
        // with minutes or "<in progress>".
        assertTrue(message.contains("were found to be invalid and were deleted:\nKim: null \nKim: " + d5 + "10:00:00 (0 min)\n"));
        assertTrue(message.contains("automatically closed:\nKim: " + d5 + "23:00:00 (90 min)\nKim: "
                + d1 + "23:00:00 <in progress> \nLee: " + start + " <in progress> \n"));
        assertEquals("gone", stopTime(tooShort));
        assertEquals("gone", stopTime(noStart));
        assertEquals(d5 + "23:59:59", stopTime(pastMidnight));
        assertEquals(d1 + "23:59:59", stopTime(leftOpen));
        assertTrue(stopTime(done).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        Cursor students = main.getContentResolver().query(Student.StudentItem.CONTENT_URI, null, null, null, null);
        assertEquals(2, students.getCount());
        students.close();
    }

    /** A pause and resume before loading ends (as when the EULA screen comes over a first start)
     * leaves no minute timer running once the main screen is left. */
    @Test
    public void resumedBeforeLoadingEndsLeavesNoTimerBehind() throws Exception
    {
        // java.util.Timer names its threads "Timer-N"; taking those already alive first means only
        // the new ones count.
        Set<Thread> timers = timerThreads();
        ActivityController<DriversEdActivity> controller = Robolectric.buildActivity(DriversEdActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        main = controller.get();
        // This pause and resume come before the loading ends, as when the EULA screen covers a
        // first start.
        controller.pause().resume();
        for (int i = 0; i < 200 && prompt().length() == 0; i++)
            AppTestSupport.idle(50);
        controller.pause();
        // main is cleared because the screen is already paused, so leave() does nothing more.
        main = null;
        // Gives a cancelled timer's thread time to end before the threads are listed again.
        Thread.sleep(200);
        Set<Thread> left = timerThreads();
        left.removeAll(timers);
        assertEquals(Collections.emptySet(), left);
    }

    private static Set<Thread> timerThreads()
    {
        Set<Thread> timers = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer-"))
                timers.add(thread);
        return timers;
    }

    @Test
    public void faqShowsTheFaqPageFromTheAssets() throws Exception
    {
        AppTestSupport.acceptEula();
        main = AppTestSupport.startMain();
        main.findViewById(R.id.faq_button).performClick();
        FAQActivity faq = AppTestSupport.startNext(main, FAQActivity.class);
        WebView web = faq.findViewById(R.id.faq_web_view);
        // The page is loaded from the app's assets by URL, and the asset is then read directly to
        // show it exists and holds the FAQ heading.
        assertEquals("file:///android_asset/faq/faq.html", shadowOf(web).getLastLoadedUrl());
        // The "\\A" delimiter makes the first token the whole stream.
        Scanner page = new Scanner(faq.getAssets().open("faq/faq.html")).useDelimiter("\\A");
        assertTrue(page.next().contains("Frequently Asked Questions"));
    }

    @Test
    public void aboutShowsVersionAndReleaseNotesThenFadesAndCloses() throws Exception
    {
        AppTestSupport.acceptEula();
        main = AppTestSupport.startMain();
        main.findViewById(R.id.about_button).performClick();
        AboutActivity about = AppTestSupport.startNext(main, AboutActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ScrollView scroll = (ScrollView) shadowOf(dialog).getView();
        // The dialog's view is a ScrollView whose first child is a layout; the text is that
        // layout's second child.
        String text = ((TextView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(1)).getText().toString();
        assertTrue(text.contains("DriversEd  v2.2\n"));
        String notes = new Scanner(about.getResources().openRawResource(R.raw.about)).useDelimiter("\\A").next();
        for (String line : notes.split("\n"))
            assertTrue(line, text.contains(line + "\n"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After OK the About screen fades its video view's background and then finishes; this
        // polls for up to about five seconds.
        for (int i = 0; i < 100 && !about.isFinishing(); i++)
            AppTestSupport.idle(50);
        assertTrue(about.findViewById(R.id.video_view).getBackground().getAlpha() < 255);
        assertTrue(about.isFinishing());
    }

    @Test
    public void optionsMenuOpensAboutAndPreferences() throws Exception
    {
        AppTestSupport.acceptEula();
        main = AppTestSupport.startMain();
        // A RoboMenu lets the activity inflate its options menu with no action bar; startNext
        // throws if a selected item started any other screen.
        RoboMenu menu = new RoboMenu(main);
        assertTrue(main.onCreateOptionsMenu(menu));
        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.item_about)));
        AppTestSupport.startNext(main, AboutActivity.class);
        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.item_setup)));
        AppTestSupport.startNext(main, DriversEdPrefs.class);
    }
}
