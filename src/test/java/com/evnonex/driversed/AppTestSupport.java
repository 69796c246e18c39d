package com.evnonex.driversed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.evnonex.driversed.data.Session;
import com.evnonex.driversed.data.Student;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helpers: the host's part (starting screens as Android would) and seeding data through
 * the app's own content providers. */
final class AppTestSupport
{
    private AppTestSupport() {}

    static void acceptEula()
    {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("EULA_accepted", true).commit();
    }

    /** Runs the main looper for a while, letting background tasks post their results. */
    static void idle(long millis) throws InterruptedException
    {
        for (long waited = 0; waited < millis; waited += 50)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the launcher screen as Android does and waits until its loading and resume work end. */
    static DriversEdActivity startMain() throws InterruptedException
    {
        DriversEdActivity main = Robolectric.buildActivity(DriversEdActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        TextView prompt = main.findViewById(R.id.prompt_string);
        for (int i = 0; i < 200 && (main.findViewById(R.id.main_screen).getVisibility() != View.VISIBLE
                || prompt.getText().length() == 0); i++)
            idle(50);
        return main;
    }

    /** Starts the screen that the given one asked for last, with the intent it sent. */
    static <T extends Activity> T startNext(Activity from, Class<T> expected)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName()))
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + intent);
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    static long addStudent(String name, String state, String dob, String timeZone)
    {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("state", state);
        values.put("dob", dob);
        values.put("def_tz", timeZone);
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Student.StudentItem.CONTENT_URI, values));
    }

    /** Adds a session; times are "yyyy-MM-dd HH:mm:ss", stop may be null for an open one. */
    static long addSession(long studentId, String start, String stop, boolean inclement)
    {
        ContentValues values = new ContentValues();
        values.put("student_id", studentId);
        values.put("start_time", start);
        values.put("stop_time", stop);
        values.put("session_code", inclement ? 1 : 0);
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Session.SessionItem.CONTENT_URI, values));
    }
}
