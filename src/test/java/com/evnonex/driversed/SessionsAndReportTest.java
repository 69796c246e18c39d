/*
 * Robolectric tests that drive the session entry screen, the student report and its email button
 * through real clicks. They then check what the session table holds, or what the screens and the
 * send intent show. Each test first calls openStudent, directly or through openEntry, which stores
 * one PA student, records its row id in studentId and walks from the main list to StudentActivity.
 * sessions() then reads back only that student's rows as "start stop code tz" strings. Dialogs are
 * answered through answer() or save(), which press the positive button and let the looper run
 * before the next step.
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
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evnonex.driversed.data.Session;
import com.evnonex.driversed.data.Student;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Manual session entry, the student report with SESSION EDIT, and the emailed report. */
@RunWith(RobolectricTestRunner.class)
public class SessionsAndReportTest
{
    /**
     * Row id of the student made by the latest openStudent call; sessions() and the addSession
     * calls read it, so it only means something after openStudent has run in the same test.
     */
    private long studentId;

    @Test
    public void manualEntrySaveStoresTheSession() throws Exception
    {
        ActivityController<SessionEntryActivity> entry = openEntry();
        // Three days back keeps the whole 10:15 to 11:00 session in the past, so none of the
        // future checks fire.
        String day = pickDay(entry.get(), -3);
        setTimes(entry.get(), 10, 15, 11, 0);
        ((CheckBox) entry.get().findViewById(R.id.inclement_weather_checkbox)).setChecked(true);
        entry.get().findViewById(R.id.button_save).performClick();
        assertTrue(entry.get().isFinishing());
        // The pause, stop and destroy run after finish, so any save tied to leaving the screen
        // also happens before the table is read.
        entry.pause().stop().destroy();
        // Expected row: the picked day with both times at seconds zero, code 1 from the checkbox,
        // and the student's Eastern zone as tz.
        assertEquals(Arrays.asList(day + " 10:15:00 " + day + " 11:00:00 1 Eastern"), sessions());
    }

    @Test
    public void manualEntryCancelStoresNothing() throws Exception
    {
        ActivityController<SessionEntryActivity> entry = openEntry();
        pickDay(entry.get(), -3);
        setTimes(entry.get(), 10, 15, 11, 0);
        // click returns the button's label, so this also checks that a new entry offers CANCEL
        // rather than DELETE.
        assertEquals("CANCEL", click(entry.get(), R.id.button_cancel));
        assertEquals("Are you sure you want to cancel the manual entry of this driving session?", answer());
        assertTrue(entry.get().isFinishing());
        entry.pause().stop().destroy();
        assertEquals(Collections.emptyList(), sessions());
    }

    @Test
    public void manualEntryLeftAndResumedKeepsItsDateAndIsStoredOnce() throws Exception
    {
        ActivityController<SessionEntryActivity> entry = openEntry();
        String day = pickDay(entry.get(), -3);
        setTimes(entry.get(), 10, 15, 11, 0);
        entry.pause().resume(); // sent to the background and back: the pause stored the entry
        // After the resume only the stop time changes, and saving must update the row the pause
        // wrote. So exactly one row is expected, with the 11:30 stop and code 0 because the
        // checkbox was never set.
        setTimes(entry.get(), 10, 15, 11, 30);
        entry.get().findViewById(R.id.button_save).performClick();
        assertTrue(entry.get().isFinishing());
        entry.pause().stop().destroy();
        assertEquals(Arrays.asList(day + " 10:15:00 " + day + " 11:30:00 0 Eastern"), sessions());
    }

    @Test
    public void manualEntryRefusesStopBeforeStartTheFutureUnderAgeAndAnOverlap() throws Exception
    {
        ActivityController<SessionEntryActivity> entry = openEntry();
        String day = pickDay(entry.get(), -3);
        // The seeded session is stored without a time zone, so its tz column reads back as null.
        String stored = day + " 10:00:00 " + day + " 11:00:00 0 null";
        AppTestSupport.addSession(studentId, day + " 10:00:00", day + " 11:00:00", false);
        // 11:00 to 10:30 puts the stop before the start, the first refusal.
        setTimes(entry.get(), 11, 0, 10, 30);
        assertEquals("Start Time must occur BEFORE End Time!", save(entry.get()));
        // 10:30 to 11:30 is in order but overlaps the stored 10:00 to 11:00 session, which the
        // message lists by its start and stop.
        setTimes(entry.get(), 10, 30, 11, 30);
        assertEquals("The new driving session overlaps or conflicts with the following driving session:\n"
                + day + " 10:00:00 - " + day + " 11:00:00\n", save(entry.get()));
        // About twelve years back, the date picker itself raises the age dialog, which is answered
        // here, and a later save repeats the same message; only its opening is fixed, so it is
        // compared by prefix.
        pickDay(entry.get(), -12 * 365);
        String underAge = answer();
        assertTrue(underAge.startsWith("Driving session cannot occur before student's legal driving age ("));
        assertEquals(underAge, save(entry.get()));
        // Tomorrow is refused once by the picker and once more by SAVE, with a different message,
        // even with valid times.
        pickDay(entry.get(), 1);
        assertEquals("Driving session cannot occur in the future", answer());
        setTimes(entry.get(), 10, 0, 11, 0);
        assertEquals("No portion of a manually-entered driving session may occur in the future!", save(entry.get()));
        // After every refusal the screen stays open, and only the seeded row is left in the table.
        assertFalse(entry.get().isFinishing());
        entry.pause().stop().destroy();
        assertEquals(Arrays.asList(stored), sessions());
    }

    @Test
    public void reportShowsTotalsMarksAndEverySessionRow() throws Exception
    {
        StudentActivity student = openStudent("ann@example.com");
        // The five sessions total 0:30 + 1:00 + 1:59:59 + 0:45 + 1:00 = 5:14:59. Only the 22:00 to
        // 23:59:59 one counts as night (1:59:59), and only the second one counts as inclement
        // (1:00).
        AppTestSupport.addSession(studentId, "2015-06-01 10:00:00", "2015-06-01 10:30:00", false);
        AppTestSupport.addSession(studentId, "2024-03-01 10:00:00", "2024-03-01 11:00:00", true);
        AppTestSupport.addSession(studentId, "2024-03-02 22:00:00", "2024-03-02 23:59:59", false);
        AppTestSupport.addSession(studentId, "2024-03-03 10:00:00", "2024-03-03 10:45:00", false);
        AppTestSupport.addSession(studentId, "2024-03-04 14:00:00", "2024-03-04 15:00:00", false);
        StudentReportActivity report = openReport(student);
        int[] ids = {R.id.textView_total_time, R.id.textView_total_time_required, R.id.TextView_drive_time_remaining,
                R.id.textView_night_time, R.id.textView_night_time_required, R.id.TextView_night_time_remaining,
                R.id.textView_inclement_time, R.id.textView_inclement_time_required,
                R.id.TextView_inclement_time_remaining};
        String[] shown = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
            shown[i] = ((TextView) report.findViewById(ids[i])).getText().toString();
        // Against PA's required 65, 10 and 5 hours, the remainders are 65:00:00 − 5:14:59 =
        // 59:45:01, 10:00:00 − 1:59:59 = 08:00:01 and 05:00:00 − 1:00:00 = 04:00:00.
        assertEquals(Arrays.asList("05:14:59", "65:00:00", "59:45:01", "01:59:59", "10:00:00", "08:00:01",
                "01:00:00", "05:00:00", "04:00:00"), Arrays.asList(shown));
        ListView list = report.findViewById(R.id.listView_sessions);
        // All five rows must exist as children, and the height check confirms the list was made
        // tall enough to hold every one of them.
        assertEquals(5, list.getChildCount());
        assertTrue(list.getHeight() >= 5 * list.getChildAt(0).getHeight());
        String[] rows = new String[5];
        for (int i = 0; i < 5; i++)
        {
            View row = list.getChildAt(i);
            // Each row is reduced to its start, its duration, an asterisk for a visible inclement
            // mark, and which of its start and stop cells have a red background.
            rows[i] = text(row, R.id.textView_start_date_time) + " " + text(row, R.id.textView_session_duration)
                    + (row.findViewById(R.id.image_inclement_session).getVisibility() == View.VISIBLE ? " *" : "")
                    + (red(row, R.id.textView_start_date_time) ? " red start" : "")
                    + (red(row, R.id.textView_stop_date_time) ? " red stop" : "");
        }
        // The 2015 row is expected red on both ends and the 22:00 row red only on its stop; the
        // other rows carry no red.
        assertEquals(Arrays.asList("2015-06-01 10:00:00 00:30:00 red start red stop", "2024-03-01 10:00:00 01:00:00 *",
                "2024-03-02 22:00:00 01:59:59 red stop", "2024-03-03 10:00:00 00:45:00",
                "2024-03-04 14:00:00 01:00:00"), Arrays.asList(rows));
    }

    @Test
    public void sessionEditSaveChangesAFinishedSession() throws Exception
    {
        StudentActivity student = openStudent("ann@example.com");
        AppTestSupport.addSession(studentId, "2024-03-01 10:00:00", "2024-03-01 11:00:00", true);
        StudentReportActivity report = openReport(student);
        // Tapping row 0 opens the only session in SessionEntryActivity, whose title then ends in
        // SESSION EDIT instead of SESSION ENTRY.
        shadowOf((ListView) report.findViewById(R.id.listView_sessions)).performItemClick(0);
        ActivityController<SessionEntryActivity> edit = next(report, SessionEntryActivity.class);
        assertTrue(edit.get().getTitle().toString().endsWith(" - SESSION EDIT"));
        setTimes(edit.get(), 10, 0, 12, 30);
        ((Spinner) edit.get().findViewById(R.id.spinner_timezone)).setSelection(4);
        edit.get().findViewById(R.id.button_save).performClick();
        assertTrue(edit.get().isFinishing());
        edit.pause().stop().destroy();
        // The date and start stay, the stop moves to 12:30, and the inclement code 1 given by
        // addSession is kept.
        assertEquals(Arrays.asList("2024-03-01 10:00:00 2024-03-01 12:30:00 1 Pacific"), sessions());
    }

    @Test
    public void sessionEditDeleteRemovesTheSessionAndAnOpenSessionIsRefused() throws Exception
    {
        StudentActivity student = openStudent("ann@example.com");
        AppTestSupport.addSession(studentId, "2024-03-01 10:00:00", "2024-03-01 11:00:00", false);
        // The start is the current minute with seconds zero; the null stop passed next marks the
        // session as still in progress.
        String open = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(new Date());
        AppTestSupport.addSession(studentId, open, null, false);
        StudentReportActivity report = openReport(student);
        ListView list = report.findViewById(R.id.listView_sessions);
        // Row 1 is the open session; tapping it only shows a toast and starts nothing.
        shadowOf(list).performItemClick(1);
        assertEquals("You cannot edit a driving session that is in progress.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(report).getNextStartedActivity());
        shadowOf(list).performItemClick(0);
        ActivityController<SessionEntryActivity> edit = next(report, SessionEntryActivity.class);
        // In edit mode the cancel button is labelled DELETE, and confirming removes the row.
        assertEquals("DELETE", click(edit.get(), R.id.button_cancel));
        assertEquals("Are you sure you want to delete this driving session?", answer());
        assertTrue(edit.get().isFinishing());
        edit.pause().stop().destroy();
        // Only the open session is left, with a null stop, code 0 and no tz.
        assertEquals(Arrays.asList(open + " null 0 null"), sessions());
    }

    @Test
    public void emailSendsTheReportToTheStudentsAddress() throws Exception
    {
        // The address is stored in mixed case; the intent is expected to carry it lower-cased, and
        // the name upper-cased in the subject and greeting.
        StudentActivity student = openStudent("Ann@Example.com");
        AppTestSupport.addSession(studentId, "2024-03-01 10:00:00", "2024-03-01 11:00:00", true);
        StudentReportActivity report = openReport(student);
        report.findViewById(R.id.button_email).performClick();
        // With an address present, no notice dialog comes before the send intent.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Intent send = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Arrays.asList("ann@example.com"), Arrays.asList(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("DriversEd Report for ANN", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.startsWith("Dear ANN,\n\nHere is your DriversEd Report Card!"));
        // One inclement hour gives 01:00:00 done and 05:00:00 − 01:00:00 = 04:00:00 inclement
        // remaining; the trailing asterisk in the session line marks it inclement.
        assertTrue(body, body.contains("Total Time Completed --- 01:00:00\n"));
        assertTrue(body, body.contains("Incl. W. Remaining ----- 04:00:00\n"));
        assertTrue(body, body.contains("2024-03-01 10:00:00 ---- 01:00:00*\n"));
    }

    @Test
    public void emailWithoutAnAddressGivesANoticeFirst() throws Exception
    {
        // An empty address makes the email button show a notice first.
        StudentReportActivity report = openReport(openStudent(""));
        report.findViewById(R.id.button_email).performClick();
        // No intent starts until the notice is answered; answer() presses OK, after which the send
        // intent appears.
        assertNull(shadowOf(report).getNextStartedActivity());
        assertEquals("When your email app opens, be sure to enter the recipient's email address prior to sending.",
                answer());
        Intent send = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("DriversEd Report for ANN", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** A PA student (inclement hours required) as the editor stores one, opened from the main list. */
    private StudentActivity openStudent(String email) throws InterruptedException
    {
        // The EULA is accepted before the main screen starts, which every test here needs.
        AppTestSupport.acceptEula();
        studentId = AppTestSupport.addStudent("Ann", "PA", "2000-01-01", "Eastern");
        // addStudent takes no email or permit, so both columns are written directly through the
        // content resolver on the row's URI; an empty email is how these tests get a student
        // without an address.
        ContentValues values = new ContentValues();
        values.put("email", email);
        values.put("permit_num", "");
        RuntimeEnvironment.getApplication().getContentResolver().update(
                ContentUris.withAppendedId(Student.StudentItem.CONTENT_URI, studentId), values, null, null);
        DriversEdActivity main = AppTestSupport.startMain();
        ListView list = main.findViewById(R.id.listView_students);
        // Robolectric's ListView shadow needs populateItems to build the rows before
        // performItemClick can tap row 0, the only student.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        return AppTestSupport.startNext(main, StudentActivity.class);
    }

    private ActivityController<SessionEntryActivity> openEntry() throws InterruptedException
    {
        StudentActivity student = openStudent("");
        student.findViewById(R.id.manual_session_entry_button).performClick();
        ActivityController<SessionEntryActivity> entry = next(student, SessionEntryActivity.class);
        // The title check confirms a blank manual entry, not an edit of a stored session.
        assertTrue(entry.get().getTitle().toString().endsWith(" - SESSION ENTRY"));
        return entry;
    }

    private static StudentReportActivity openReport(StudentActivity student) throws InterruptedException
    {
        student.findViewById(R.id.student_report_button).performClick();
        StudentReportActivity report = AppTestSupport.startNext(student, StudentReportActivity.class);
        AppTestSupport.idle(0); // Utility posts the list's height
        return report;
    }

    /** Like AppTestSupport.startNext, but keeps the controller so that the screen can be paused. */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected)
    {
        // Consumes the intent the screen started; the class check fails the test if a different
        // screen was launched.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start, post-create, resume and visible with
        // the captured intent, so the extras it carries reach the new screen.
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Picks the day this many days from today in the date picker; returns it as "yyyy-MM-dd". */
    private static String pickDay(SessionEntryActivity entry, int days) throws InterruptedException
    {
        Calendar day = Calendar.getInstance();
        // Calendar.add rolls months and years as needed, so large counts such as -12 * 365 still
        // give a valid date.
        day.add(Calendar.DAY_OF_MONTH, days);
        entry.findViewById(R.id.editText_session_date).performClick();
        // Idling after the click, and again after OK, lets any work they queue run before the
        // dialog is read or the caller goes on.
        AppTestSupport.idle(0);
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Calendar.MONTH is zero-based, as DatePicker expects, so it passes through unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(0);
        // Formatted in the default time zone, matching the dates that sessions() reads back.
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    private static void setTimes(Activity entry, int startHour, int startMinute, int stopHour, int stopMinute)
    {
        TimePicker start = entry.findViewById(R.id.timePicker_session_start);
        TimePicker stop = entry.findViewById(R.id.timePicker_session_stop);
        // TimePicker takes hours from 0 to 23, so 10 and 11 here mean morning times whatever the
        // picker's display mode.
        start.setHour(startHour);
        start.setMinute(startMinute);
        stop.setHour(stopHour);
        stop.setMinute(stopMinute);
    }

    /** Clicks SAVE; returns the message of the PROBLEM dialog it shows, after closing it with OK. */
    private static String save(Activity entry) throws InterruptedException
    {
        entry.findViewById(R.id.button_save).performClick();
        // The title must match exactly, two leading spaces included, so any other dialog fails
        // here instead of being answered silently.
        assertEquals("  PROBLEM", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        return answer();
    }

    /** Clicks a button; returns its text. */
    private static String click(Activity activity, int id)
    {
        TextView button = activity.findViewById(id);
        button.performClick();
        // Only the label is returned; any dialog the click opened is left for answer() to handle.
        return button.getText().toString();
    }

    /** Answers the latest dialog with its positive button; returns its message. */
    private static String answer() throws InterruptedException
    {
        // Always the most recently shown dialog; an earlier dialog left unanswered is ignored.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // Only the positive button is pressed, so every question answered here gets yes or OK.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(0);
        return message;
    }

    private List<String> sessions()
    {
        List<String> rows = new ArrayList<String>();
        // The filter is built from the numeric id; ordering by start_time works because yyyy-MM-dd
        // HH:mm:ss strings sort in time order.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Session.SessionItem.CONTENT_URI,
                new String[] {"start_time", "stop_time", "session_code", "tz"}, "student_id=" + studentId, null,
                "start_time ASC");
        while (cursor.moveToNext())
            rows.add(cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getInt(2) + " " + cursor.getString(3));
        cursor.close();
        return rows;
    }

    private static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean red(View row, int id)
    {
        // The background is cast to ColorDrawable, so every checked cell must have a plain colour
        // background; it is compared with opaque red in Android's ARGB packing.
        return ((ColorDrawable) row.findViewById(id).getBackground()).getColor() == 0xFFFF0000;
    }
}
