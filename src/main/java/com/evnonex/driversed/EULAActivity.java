/*
 * Shows the license text in a scrollable TextView, with Accept disabled until a touch finds the
 * text scrolled to its end. Accept stores EULA_accepted as true and finishes. Decline asks for
 * confirmation, adding how to enable Accept while it is still off, and on Yes stores EULA_declined
 * as true and finishes. Both flags are written to the default shared preferences.
 */
package com.evnonex.driversed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * End-User-License-Agreement for Drivers Ed Course; the user's accept or decline
 * choice is stored in the shared preferences.
 *
 * User must "scroll" all the way to the bottom before "Accept" enabled!
 */
public class EULAActivity extends Activity {
    private static final String TAG = "EULAActivity";
    private SharedPreferences sharedPrefs;
    private TextView eulaTextView;
    private Button acceptEulaButton;
    private Button declineEulaButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.activity_eula);

        // Setup Title:
        String versionName = AboutActivity.getAppVersion(getPackageManager(),
                getPackageName());
        setTitle(getResources().getString(R.string.app_name) + " v"
                + versionName + " - EULA");

        eulaTextView = (TextView)findViewById(R.id.eula_text_view);
        acceptEulaButton = (Button)findViewById(R.id.accept_button);
        acceptEulaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor sharedPreferencesEditor = sharedPrefs.edit();
                sharedPreferencesEditor.putBoolean("EULA_accepted", true);               
                // commit writes synchronously, so the flag is saved before the activity finishes.
                sharedPreferencesEditor.commit();
                EULAActivity.this.finish();
            }
        });
        acceptEulaButton.setEnabled(false);   // Require user to scroll to bottom...

        declineEulaButton = (Button)findViewById(R.id.decline_button);
        declineEulaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogInterface.OnClickListener dialogClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        SharedPreferences.Editor sharedPreferencesEditor = sharedPrefs.edit();
                                        sharedPreferencesEditor.putBoolean("EULA_declined", true);
                                        sharedPreferencesEditor.commit();
                                        EULAActivity.this.finish();
                                        break;
                                    // Choosing not to decline only closes the dialog and leaves
                                    // the license on screen.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }//switch
                            }//onClick
                        };//dialogClickListener

                String msg = "Are you sure you want to decline?";
                // The hint is added only while Accept is still disabled.
                if (!acceptEulaButton.isEnabled()) {
                    msg += "\n\n"+
                           "To accept, scroll all the way down to enable the Accept button.";
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(EULAActivity.this);
                builder.setMessage(msg)
                        .setTitle(" QUESTION").setIcon(R.drawable.question)
                        .setPositiveButton("Yes, decline", dialogClickListener)
                        .setNegativeButton("No, don't decline", dialogClickListener)
                        .show();
            }//onClick
        });

        // Setup text with simulation of (scroll) motion:
        eulaTextView.setMovementMethod(new ScrollingMovementMethod());
        // Each line is trimmed of leading and trailing whitespace before it is appended, so
        // indentation in the string resource does not show.
        String[] lines = (getResources().getString(R.string.eula_string)).split("\\n");
        for(String line: lines) {
            eulaTextView.append(line.trim() + "\n");
        }

        // Set up a touch listener on the TextView to detect when user is 'at end':
        eulaTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // getLineTop(lineCount) is the full text height. Subtracting the visible height
                // and the current scroll gives the part not yet seen; e.g. 2000 − 800 − 1198 = 2,
                // which is ≤ 3 and enables Accept. Text shorter than the view gives a negative
                // value, so the first touch enables it.
                if (eulaTextView.getLayout().getLineTop(eulaTextView.getLineCount())
                        - eulaTextView.getHeight() - eulaTextView.getScrollY() <= 3)
                {
                    // User is as 'at end' as is possible!
                    acceptEulaButton.setEnabled(true);
                }
                // Returning false leaves the touch unconsumed, so ScrollingMovementMethod still
                // scrolls the text. The check runs on every touch, including the one that starts a
                // scroll.
                return false;
            }
        });
    }//onCreate
}//EULAActivity
