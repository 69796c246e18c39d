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

public class EULAActivity extends Activity
{
    private static final String TAG = "EULAActivity";
    private SharedPreferences sharedPrefs;
    private TextView eulaTextView;
    private Button acceptEulaButton;
    private Button declineEulaButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_eula);

        String version = AboutActivity.getAppVersion(getPackageManager(),
                getPackageName());
        setTitle(getResources().getString(R.string.app_name) + " v" + version
                + " - EULA");

        eulaTextView = (TextView) findViewById(R.id.eula_text_view);
        acceptEulaButton = (Button) findViewById(R.id.accept_button);

        acceptEulaButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                SharedPreferences.Editor e = sharedPrefs.edit();
                e.putBoolean("EULA_accepted", true);
                e.commit();
                finish();
            }
        });
        acceptEulaButton.setEnabled(false);

        // Ask for confirmation before recording that the EULA was declined.
        declineEulaButton = (Button) findViewById(R.id.decline_button);
        declineEulaButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                SharedPreferences.Editor e = sharedPrefs
                                        .edit();
                                e.putBoolean(
                                        "EULA_declined", true);
                                e.commit();
                                finish();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Nothing needs to be done.
                                // Close this dialog.
                                break;
                        }
                    }
                };

                AlertDialog.Builder ab = new AlertDialog.Builder(
                        EULAActivity.this);
                String message = "Are you sure you want to decline?";
                if (!acceptEulaButton.isEnabled())
                {
                    message += "\n\nTo accept, scroll all the way down"
                            + " to enable the Accept button.";
                }
                ab.setMessage(message).setTitle(" QUESTION")
                        .setIcon(R.drawable.question)
                        .setPositiveButton("Yes, decline", dialogClickListener)
                        .setNegativeButton("No, don't decline",
                                dialogClickListener).show();
            }
        });

        eulaTextView.setMovementMethod(new ScrollingMovementMethod());
        String[] eulaText = getResources().getString(R.string.eula_string)
                .split("\\n");
        for (String s : eulaText)
        {
            eulaTextView.append(s.trim() + "\n");
        }

        // Enable the Accept button once the text has been scrolled to the end.
        eulaTextView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                int scrollY = eulaTextView.getScrollY();
                int lineCount = eulaTextView.getLineCount();
                int height = eulaTextView.getHeight();
                int lineTop = eulaTextView.getLayout().getLineTop(
                        lineCount);
                if (lineTop - height - scrollY <= 3)
                {
                    acceptEulaButton.setEnabled(true);
                }

                return false;
            }
        });
    }
}
