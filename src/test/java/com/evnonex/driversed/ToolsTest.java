/*
 * Drives the app's TOOLS screen under Robolectric, from the main screen through preferences,
 * backup, restore and diagnostics, and checks the files, preferences and rows that result. Every
 * test reaches the screen through tools(), presses one button and follows the screen or dialog it
 * opens. setUp marks external storage as mounted and grants the two storage permissions before
 * each test, so backup files land under backupFolder(). The helpers share one dialog flow: click()
 * confirms the latest AlertDialog, run() starts a backup or restore and polls its result text, and
 * diagnose() answers the diagnostics confirmation.
 */
package com.evnonex.driversed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.evnonex.driversed.data.DatabaseHelper;
import com.evnonex.driversed.data.Student;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** TOOLS' preferences, backup, restore and diagnostics, with the device's storage mounted. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest
{
    /**
     * One array is both granted in setUp and denied in the permission test, so the whole set flips
     * at once.
     */
    private static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE };

    @Before
    public void setUp()
    {
        AppTestSupport.acceptEula();
        // Mounted storage and granted permissions are the baseline; the failure-path tests undo
        // one of them after setUp.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    @Test
    public void preferencesSetTheTimeOfAStudentWithNoState() throws Exception
    {
        // Ann is added with "--" in place of a state, the case the test name describes; she is the
        // only student, so she is row 0 of the list later.
        long ann = AppTestSupport.addStudent("Ann", "--", "2000-01-01", null);
        ToolsActivity tools = tools();
        tools.findViewById(R.id.prefs_button).performClick();
        // PREFERENCES first shows a " PLEASE NOTE" dialog, with its leading space; click()
        // confirms it and returns it, so this checks the title of the dialog just accepted.
        assertEquals(" PLEASE NOTE", shadowOf(click()).getTitle());
        // EditTextPreference.setText persists the value into the default SharedPreferences that
        // the student screen reads.
        DriversEdPrefs prefs = AppTestSupport.startNext(tools, DriversEdPrefs.class);
        ((EditTextPreference) prefs.findPreference("total_driving_time_hh_mm")).setText("50:00");

        DriversEdActivity main = AppTestSupport.startMain();
        ListView list = main.findViewById(R.id.listView_students);
        // The third argument hands Ann's row id to the list's item listener, which opens her
        // StudentActivity.
        list.performItemClick(list.getChildAt(0), 0, ann);
        StudentActivity student = AppTestSupport.startNext(main, StudentActivity.class);
        AppTestSupport.idle(500);
        // With no sessions recorded, the remaining time equals the whole 50:00 just set.
        assertEquals("50:00", ((TextView) student.findViewById(R.id.textView_time_remaining)).getText().toString());
    }

    @Test
    public void backupThenRestore() throws Exception
    {
        // Rows wait in the write-ahead log, as on devices, so the copies hold them only after a checkpoint.
        SQLiteDatabase wal = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Logging stays on for the rest of the test, so rows written after this line sit in the
        // log until a checkpoint.
        wal.enableWriteAheadLogging();
        long ann = AppTestSupport.addStudent("Ann", "--", "2000-01-01", null);
        long bob = AppTestSupport.addStudent("Bob", "--", "2000-01-01", null);
        // Each student gets one closed session, so two session rows exist when the backup is
        // taken.
        AppTestSupport.addSession(ann, "2020-01-01 10:00:00", "2020-01-01 11:00:00", false);
        AppTestSupport.addSession(bob, "2020-01-02 10:00:00", "2020-01-02 11:30:00", false);
        // Saved before the backup, so 50:00 is what the preferences copy holds.
        setTotal("50:00");
        ToolsActivity tools = tools();
        // Backup starts without a confirmation dialog, while restore, further down, has to be
        // answered Yes.
        assertTrue(run(open(tools, R.id.backup_button, BackupActivity.class), false)
                .contains("Backup/Restore SUCCESS!"));

        // Deleting Ann through the provider also removes her session, which is why one session is
        // left afterwards.
        RuntimeEnvironment.getApplication().getContentResolver().delete(
                Uri.withAppendedPath(Student.StudentItem.CONTENT_URI, "" + ann), null, null);
        // Changed after the backup so that the 50:00 read after the restore proves the preferences
        // copy was restored.
        setTotal("60:00");
        assertEquals(1, DatabaseUtils.queryNumEntries(wal, "session"));
        assertTrue(run(open(tools, R.id.restore_button, RestoreActivity.class), true)
                .contains("Backup/Restore SUCCESS!"));

        // Both sessions, the saved total and both students are back after the restore.
        assertEquals(2, DatabaseUtils.queryNumEntries(wal, "session"));
        assertEquals("50:00", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("total_driving_time_hh_mm", null));
        ListView list = AppTestSupport.startMain().findViewById(R.id.listView_students);
        assertEquals(2, list.getCount());
    }

    @Test
    public void diagnosticsSendTheZippedBackup() throws Exception
    {
        AppTestSupport.addStudent("Ann", "--", "2000-01-01", null);
        ToolsActivity tools = tools();
        // The backup comes first, since without one diagnostics only shows a request to back up.
        run(open(tools, R.id.backup_button, BackupActivity.class), false);
        diagnose(tools);
        // A second dialog follows the confirmation; pressing its positive button starts the send
        // intent read below.
        click();
        Intent sent = shadowOf(tools).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The archive is written next to the backup files, in the same folder.
        File zip = new File(backupFolder(), "diags.file");
        assertEquals(Uri.fromFile(zip), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        TreeMap<String, Long> sizes = new TreeMap<>();
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
            sizes.put(entry.getName(), in.skip(Long.MAX_VALUE));
        in.close();
        // TreeMap keeps the names sorted, so the archive must hold exactly these two entries, in
        // this order.
        assertEquals("[driversed.db, driversed.prefs]", sizes.keySet().toString());
        for (String name : sizes.keySet())
            assertEquals(new File(backupFolder(), name).length(), (long) sizes.get(name));
    }

    @Test
    public void withoutBackupRestoreAndDiagnosticsShowProblem() throws Exception
    {
        ToolsActivity tools = tools();
        RestoreActivity restore = open(tools, R.id.restore_button, RestoreActivity.class);
        // No backup exists, so starting a restore opens a " PROBLEM" dialog whose message quotes
        // the folder's path.
        restore.findViewById(R.id.start_backup_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(" PROBLEM", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("'" + backupFolder().getPath() + "'"));
        // Diagnostics without a backup ends on a dialog asking for a backup first.
        diagnose(tools);
        assertEquals("Please BACKUP APPLICATION DATA prior to sending diagnostics. Thank you.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void deniedPermissionIsToldAndStopsTheBackup() throws Exception
    {
        // Revokes what setUp granted, before any screen is opened.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        ToolsActivity tools = tools();
        deny(open(tools, R.id.backup_button, BackupActivity.class));
        // No AlertDialog appears at any point, so the denial stops the backup before any
        // confirmation or problem dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Nor is a database copy written to the folder.
        assertFalse(new File(backupFolder(), "driversed.db").exists());
        deny(open(tools, R.id.restore_button, RestoreActivity.class));
    }

    /** Starts the screen's work and answers its permission request with a denial, as Android would. */
    private static void deny(Activity screen)
    {
        screen.findViewById(R.id.start_backup_button).performClick();
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        // The denial is delivered by hand, with request code 1 and one DENIED entry, echoing back
        // the permissions the screen last requested.
        screen.onRequestPermissionsResult(1, asked, new int[] { PackageManager.PERMISSION_DENIED });
        // Advances the main looper's clock so the toast posted from the result callback is shown
        // before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Permission denied.", ShadowToast.getTextOfLatestToast());
    }

    private static File backupFolder()
    {
        // Backups, the diagnostics archive and the restore's source all live in this folder under
        // the external storage root.
        return new File(Environment.getExternalStorageDirectory(), "com.evnonex.driversed");
    }

    private static void setTotal(String hhmm)
    {
        // commit() writes synchronously, so reads later in the same test already see the value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("total_driving_time_hh_mm", hhmm).commit();
    }

    /** Main screen, TOOLS. */
    private static ToolsActivity tools() throws InterruptedException
    {
        DriversEdActivity main = AppTestSupport.startMain();
        main.findViewById(R.id.tools_button).performClick();
        return AppTestSupport.startNext(main, ToolsActivity.class);
    }

    private static <T extends Activity> T open(ToolsActivity tools, int button, Class<T> screen)
    {
        tools.findViewById(button).performClick();
        return AppTestSupport.startNext(tools, screen);
    }

    /** Presses the latest dialog's positive button and returns the dialog. */
    private static AlertDialog click() throws InterruptedException
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Assumes at least one dialog has been shown; getLatestAlertDialog would otherwise return
        // null.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work queued by the click run before the caller looks at its effects.
        AppTestSupport.idle(50);
        return dialog;
    }

    /** SEND DIAGNOSTICS, answered YES. */
    private static void diagnose(ToolsActivity tools) throws InterruptedException
    {
        tools.findViewById(R.id.diagnose_button).performClick();
        click();
        // The longer idle gives the diagnostics work time to build its archive and show the next
        // dialog.
        AppTestSupport.idle(1000);
    }

    /** Starts the screen's backup or restore, confirmed with Yes, and returns its result text. */
    private static String run(Activity screen, boolean confirm) throws InterruptedException
    {
        screen.findViewById(R.id.start_backup_button).performClick();
        // Passed true only for restore, the one operation that asks before it starts.
        if (confirm)
            click();
        // Advances the clock 700 ms so delayed posts from the start of the work are run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        TextView result = screen.findViewById(R.id.tv_result);
        // Polls up to 400 times at 50 ms, about 20 seconds, for the "Press the Back" line that
        // ends the output; on a timeout the partial text is returned, and the caller's contains()
        // check fails.
        for (int i = 0; i < 400 && !result.getText().toString().contains("Press the Back"); i++)
            AppTestSupport.idle(50);
        return result.getText().toString();
    }
}
