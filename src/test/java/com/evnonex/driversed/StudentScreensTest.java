/*
 * Robolectric tests for the student screens: adding and editing a student in EditStudentActivity,
 * deleting one along with its sessions, and the countdown, start/stop toggle and options menu of
 * StudentActivity. They also cover the trimming of overlapping sessions when a student is opened.
 * Students and sessions are seeded through AppTestSupport or the content resolver, and screens are
 * reached by tapping rows of the main list. Results are read back with the student() and
 * sessions() queries. The tests expect main-list rows in name order, so the index given to
 * openStudent picks a student by alphabetical place. Many steps idle the looper for a set time so
 * the screen's periodic work can run before checking.
 */
package com.evnonex.driversed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnonex.driversed.data.Age;
import com.evnonex.driversed.data.Session;
import com.evnonex.driversed.data.Student;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Adding, editing and deleting a student, the student screen and its menu. */
@RunWith(RobolectricTestRunner.class)
public class StudentScreensTest
{
    @Before
    public void eula()
    {
        // Every test needs the EULA accepted before the main screen is started.
        AppTestSupport.acceptEula();
    }

    @Test
    public void addStudentStoresAllFieldsAndRefusesEmptyOrUsedName() throws Exception
    {
        // A stored Ann lets the duplicate check fire; typed as " Ann ", the name still matches and
        // the message shows it without the spaces.
        AppTestSupport.addStudent("Ann", "--", "", "[local]");
        DriversEdActivity main = AppTestSupport.startMain();
        main.findViewById(R.id.add_student_button).performClick();
        ActivityController<EditStudentActivity> controller = next(main, EditStudentActivity.class);
        EditStudentActivity edit = controller.get();
        View save = edit.findViewById(R.id.button_save);
        // An empty name is refused with a toast and nothing is stored.
        save.performClick();
        assertEquals("Please enter a student name!", ShadowToast.getTextOfLatestToast());
        text(edit, R.id.editText_name, " Ann ");
        save.performClick();
        assertEquals("Student Name 'Ann' already exists. Please try again!", ShadowToast.getTextOfLatestToast());
        // Both refusals keep the editor open.
        assertFalse(edit.isFinishing());

        text(edit, R.id.editText_name, "Cy");
        text(edit, R.id.editText_permit, "P-42");
        text(edit, R.id.editText_email, "cy@example.com");
        pick(edit, R.id.spinner_state, "PA");
        pick(edit, R.id.spinner_timezone, "Central");
        // Calendar.MARCH is zero-based month 2 and is stored as 2005-03-04.
        pickDate(edit, 2005, Calendar.MARCH, 4);
        controller.pause().resume(); // the pause names the new student's own row: no other student
        save.performClick();
        assertTrue(edit.isFinishing());
        controller.pause().stop().destroy();
        // The fields read back in the order name, permit, state, dob, email, time zone.
        assertEquals("Cy P-42 PA 2005-03-04 cy@example.com Central", student("name='Cy'"));
    }

    @Test
    public void editStudentShowsLawsSetsTimeZoneWarnsYoungAndSavesOnLeaving() throws Exception
    {
        // The student starts with no state and the [local] zone, so picking PA visibly changes
        // both.
        AppTestSupport.addStudent("Ann", "--", "2000-01-01", "[local]");
        StudentActivity screen = openStudent(0);
        screen.findViewById(R.id.edit_student_button).performClick();
        ActivityController<EditStudentActivity> controller = next(screen, EditStudentActivity.class);
        EditStudentActivity edit = controller.get();
        text(edit, R.id.editText_name, "Anna");
        // Selecting PA shows that state's laws dialog and switches the time zone spinner to
        // Eastern.
        pick(edit, R.id.spinner_state, "PA");
        AlertDialog laws = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("- STATE LAWS - Pennsylvania -", shadowOf(laws).getTitle().toString());
        assertTrue(((TextView) shadowOf(laws).getView()).getText().toString()
                .contains("REQUIRED SUPERVISED INCLEMENT WEATHER DRIVING: 5 HOURS"));
        assertEquals("Eastern", ((Spinner) edit.findViewById(R.id.spinner_timezone)).getSelectedItem());
        // A birth date ten years back is under the legal age, so the editor warns with
        // Age.MIN_LEGAL_AGE_WARNING in a PROBLEM dialog whose title has one leading space.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 10;
        pickDate(edit, year, Calendar.JANUARY, 1);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(" PROBLEM", shadowOf(warning).getTitle().toString());
        assertTrue(shadowOf(warning).getMessage().toString().contains(Age.MIN_LEGAL_AGE_WARNING));
        // Pausing alone saves. The empty permit and email give the double spaces in "Anna  PA ...
        // Eastern".
        controller.pause();
        assertEquals("Anna  PA " + year + "-01-01  Eastern", student(null));
    }

    @Test
    public void deleteStudentRemovesItsSessions() throws Exception
    {
        // Ann sorts before Bob, so row 0 opens Ann.
        long ann = AppTestSupport.addStudent("Ann", "--", "2000-01-01", "[local]");
        long bob = AppTestSupport.addStudent("Bob", "--", "2000-01-01", "[local]");
        AppTestSupport.addSession(ann, "2020-05-01 10:00:00", "2020-05-01 11:00:00", false);
        AppTestSupport.addSession(bob, "2020-05-02 10:00:00", "2020-05-02 11:00:00", false);
        StudentActivity screen = openStudent(0);
        screen.findViewById(R.id.edit_student_button).performClick();
        EditStudentActivity edit = AppTestSupport.startNext(screen, EditStudentActivity.class);
        edit.findViewById(R.id.button_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The delete confirmation names the student.
        assertEquals("Are you sure you want to delete student 'Ann'?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirming, only Bob remains, none of Ann's sessions survive, Bob's one session is
        // kept, and the editor returns to the main screen.
        AppTestSupport.idle(100);
        assertEquals("Bob", student(null).split(" ")[0]);
        assertEquals(0, sessions("student_id=" + ann));
        assertEquals(1, sessions(null));
        assertEquals(DriversEdActivity.class.getName(),
                shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void studentScreenCountsDownStopsAndStartsAskingInclement() throws Exception
    {
        // Born 17 years and 2 months ago, the student's age reads "17 years, 2 months".
        Calendar dob = Calendar.getInstance();
        dob.add(Calendar.YEAR, -17);
        dob.add(Calendar.MONTH, -2);
        long ann = AppTestSupport.addStudent("Ann", "PA", Age.DATE_FORMAT.format(dob.getTime()), "Eastern");
        // An open session from recent() makes the first toggle click stop driving rather than
        // start it.
        AppTestSupport.addSession(ann, recent(), null, false);
        StudentActivity screen = openStudent(0);
        assertEquals("ANN", shown(screen, R.id.text_title));
        assertEquals("17 years, 2 months", shown(screen, R.id.textView_age));
        assertEquals(" PA", shown(screen, R.id.textView_location));
        // No inclement hours are done yet, so PA's full five hours show as 05:00.
        assertEquals("05:00", shown(screen, R.id.textView_inclementtime_remaining));
        View toggle = screen.findViewById(R.id.toggle_start_stop);
        toggle.performClick();
        Field lastCheck = StudentActivity.class.getDeclaredField("midnightCheckCal");
        lastCheck.setAccessible(true);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        lastCheck.set(screen, yesterday); // the screen was opened yesterday: midnight passes with no session
        // Idling past a tick lets the screen run its checks; afterwards no session may be open,
        // and the stop toast is the latest.
        AppTestSupport.idle(1200);
        assertEquals("Ann has stopped driving.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, sessions("stop_time is null"));
        // 65 hours less the couple of minutes just driven leaves a countdown of 64:5x.
        assertTrue(shown(screen, R.id.textView_time_remaining).startsWith("64:5"));

        // Starting asks about inclement weather. Yes stores session_code 1, and after a couple of
        // ticks the inclement countdown drops from 05:00 to 04:5x.
        toggle.performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Is this an INCLEMENT WEATHER driving session?", shadowOf(question).getMessage().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(2200);
        assertEquals("Ann is now driving.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, sessions("stop_time is null and session_code=1"));
        assertTrue(shown(screen, R.id.textView_inclementtime_remaining).startsWith("04:5"));
    }

    @Test
    public void studentWithoutStateCountsDownFromPreferencesThenCongratulates() throws Exception
    {
        // With no state, the requirements come from shared preferences: two hours in total and
        // none at night.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("total_driving_time_hh_mm", "02:00").putString("night_driving_time_hh_mm", "00:00").commit();
        long bob = AppTestSupport.addStudent("Bob", "--", "2000-01-01", "[local]");
        AppTestSupport.addSession(bob, "2020-05-01 10:00:00", "2020-05-01 11:00:00", false);
        DriversEdActivity main = AppTestSupport.startMain();
        tap(main, 0);
        ActivityController<StudentActivity> controller = next(main, StudentActivity.class);
        StudentActivity screen = controller.get();
        AppTestSupport.idle(1200);
        // One stored hour leaves 02:00 − 01:00 = 01:00, and the night countdown is expected
        // hidden.
        assertEquals("01:00", shown(screen, R.id.textView_time_remaining));
        assertFalse(screen.findViewById(R.id.textView_nighttime_remaining).isShown());
        // A second hour is added behind the screen's back. Pause and resume make it reload, reach
        // the two hours, and replace the toggle with the congratulations text.
        AppTestSupport.addSession(bob, "2020-05-02 10:00:00", "2020-05-02 11:00:00", false);
        controller.pause().resume();
        AppTestSupport.idle(1200);
        assertEquals("Congratulations!\n  You're all DONE!!!!", shown(screen, R.id.textViewCongrats));
        assertFalse(screen.findViewById(R.id.toggle_start_stop).isShown());
    }

    @Test
    public void startRefusedUnderAgeAndOffersToEndAnotherStudentsSession() throws Exception
    {
        // At fifteen, Kid is below PA's driving age, so starting a session for Kid is refused.
        Calendar dob = Calendar.getInstance();
        dob.add(Calendar.YEAR, -15);
        AppTestSupport.addStudent("Kid", "PA", Age.DATE_FORMAT.format(dob.getTime()), "Eastern");
        long bob = AppTestSupport.addStudent("Bob", "--", "2000-01-01", "[local]");
        AppTestSupport.addSession(bob, recent(), null, false);
        long ann = AppTestSupport.addStudent("Ann", "--", "2000-01-01", "[local]");
        // The names sort Ann, Bob, Kid, so row 2 is Kid and row 0 is Ann.
        StudentActivity kid = openStudent(2);
        kid.findViewById(R.id.toggle_start_stop).performClick();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(refused).getMessage().toString().startsWith("Student 'Kid' is not of legal age."));
        // The refusal's positive button opens EditStudentActivity instead of starting a session:
        // no toast appears, and the session count stays at Bob's one.
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(100);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(1, sessions(null));
        AppTestSupport.startNext(kid, EditStudentActivity.class);

        StudentActivity screen = openStudent(0);
        // Bob already has an open session, so starting Ann first offers to end it; accepting stops
        // Bob's session and opens one for Ann.
        screen.findViewById(R.id.toggle_start_stop).performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getMessage().toString().startsWith("Bob is currently driving"));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(100);
        assertEquals(1, sessions("stop_time is null and student_id=" + ann));
        assertEquals(0, sessions("stop_time is null and student_id=" + bob));
    }

    @Test
    public void optionsMenuOpensEachScreen() throws Exception
    {
        long ann = AppTestSupport.addStudent("Ann", "PA", "2000-01-01", "Eastern");
        ContentValues values = new ContentValues();
        values.put("permit_num", "P-1");
        values.put("email", "ann@example.com");
        // This update goes through CONTENT_ID_URI_BASE with the id appended, giving the student a
        // permit and an email before the menu is used.
        RuntimeEnvironment.getApplication().getContentResolver().update(
                ContentUris.withAppendedId(Student.StudentItem.CONTENT_ID_URI_BASE, ann), values, null, null);
        StudentActivity screen = openStudent(0);
        // RoboMenu lets onCreateOptionsMenu inflate the real items without a window. Each selected
        // item must start the named screen, and startNext consumes that intent, so the next check
        // sees only the next launch.
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.itemEditStudent));
        AppTestSupport.startNext(screen, EditStudentActivity.class);
        screen.onOptionsItemSelected(menu.findItem(R.id.itemStudentReport));
        AppTestSupport.startNext(screen, StudentReportActivity.class);
        screen.onOptionsItemSelected(menu.findItem(R.id.itemSessionEntry));
        AppTestSupport.startNext(screen, SessionEntryActivity.class);
    }

    /** StudentActivity's overlap trimming: the earlier of two overlapping sessions ends where the
     * later starts and the PROBLEM dialog lists it; sessions that only touch are left alone. */
    @Test
    public void overlappingSessionsAreTrimmedAndListed() throws Exception
    {
        long ann = AppTestSupport.addStudent("Ann", "PA", "2000-01-01", "Eastern");
        // The first session, 10:00 to 11:00, overlaps the second, 10:30 to 11:15. So opening Ann
        // cuts the first one to end at 10:30, and the dialog lists it with its new stop.
        long first = AppTestSupport.addSession(ann, "2020-05-01 10:00:00", "2020-05-01 11:00:00", false);
        AppTestSupport.addSession(ann, "2020-05-01 10:30:00", "2020-05-01 11:15:00", false);
        // These two sessions share only the 11:00 instant, so neither one is changed.
        long touching = AppTestSupport.addSession(ann, "2020-05-02 10:00:00", "2020-05-02 11:00:00", false);
        AppTestSupport.addSession(ann, "2020-05-02 11:00:00", "2020-05-02 12:00:00", false);
        openStudent(0);
        AlertDialog problem = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(" PROBLEM", shadowOf(problem).getTitle().toString());
        assertTrue(shadowOf(problem).getMessage().toString()
                .endsWith(":\n2020-05-01 10:00:00 - 2020-05-01 10:30:00\n"));
        assertEquals(1, sessions("_id=" + first + " and stop_time='2020-05-01 10:30:00'"));
        assertEquals(1, sessions("_id=" + touching + " and stop_time='2020-05-02 11:00:00'"));
    }

    /** Like AppTestSupport.startNext, but keeps the controller, to leave the screen later. */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails unless the pending intent names the expected class; the returned controller lets a
        // test pause, resume or destroy the screen.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    private static void tap(DriversEdActivity main, int row)
    {
        ListView list = main.findViewById(R.id.listView_students);
        // populateItems builds the rows so that performItemClick can reach the given row.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(row);
    }

    /** Starts the main screen, taps the student in the given row and waits for the first tick. */
    private static StudentActivity openStudent(int row) throws Exception
    {
        DriversEdActivity main = AppTestSupport.startMain();
        tap(main, row);
        StudentActivity screen = AppTestSupport.startNext(main, StudentActivity.class);
        AppTestSupport.idle(1200);
        return screen;
    }

    private static String shown(Activity activity, int id)
    {
        TextView view = activity.findViewById(id);
        // Fails when the view is hidden, so any text returned is one the user can see.
        assertTrue(view.isShown());
        return view.getText().toString();
    }

    private static void text(Activity activity, int id, String text)
    {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @SuppressWarnings("unchecked")
    private static void pick(Activity activity, int spinnerId, String item) throws Exception
    {
        Spinner spinner = activity.findViewById(spinnerId);
        // Selects by label through the ArrayAdapter, so tests name states and zones instead of
        // positions; the idle lets work the selection queues, such as the laws dialog, run.
        spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(item));
        AppTestSupport.idle(100);
    }

    /** Sets the date of birth through the screen's date picker. */
    private static void pickDate(Activity activity, int year, int month, int day) throws Exception
    {
        activity.findViewById(R.id.studAdd_et_date).performClick();
        AppTestSupport.idle(100);
        // The latest dialog is cast to DatePickerDialog, so the field click must be what opened
        // it.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(100);
    }

    /** A start two minutes ago, or today's midnight if that was yesterday. */
    private static String recent()
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The first ten characters are the yyyy-MM-dd date.
        String today = format.format(new Date()).substring(0, 10);
        // 120000 ms is two minutes.
        String start = format.format(new Date(System.currentTimeMillis() - 120000));
        // Falling back to midnight keeps the start on today, so the open session never reaches
        // back into yesterday.
        return start.startsWith(today) ? start : today + " 00:00:00";
    }

    /** The stored fields of the first student (by name) that the selection matches. */
    private static String student(String selection)
    {
        // Sorting by name makes the first match fixed when several students fit; with a null
        // selection it is the alphabetically first student.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Student.StudentItem.CONTENT_URI,
                new String[] {"name", "permit_num", "state", "dob", "email", "def_tz"}, selection, null, "name");
        StringBuilder fields = new StringBuilder();
        // No match gives an empty string, and a null column would append the text null.
        if (cursor.moveToFirst())
            for (int i = 0; i < 6; i++)
                fields.append(i > 0 ? " " : "").append(cursor.getString(i));
        cursor.close();
        return fields.toString();
    }

    private static int sessions(String selection)
    {
        // Counts every row matching the raw SQL selection; a null selection counts all sessions of
        // all students.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Session.SessionItem.CONTENT_URI, null, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
