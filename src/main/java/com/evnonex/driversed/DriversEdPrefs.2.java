package com.evnonex.driversed;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.Toast;

public class DriversEdPrefs extends PreferenceActivity
{
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String version = AboutActivity.getAppVersion(getPackageManager(),
                getPackageName());
        setTitle(getResources().getString(R.string.app_name) + " v"
                + version + " - PREFERENCES");
        
        addPreferencesFromResource(R.xml.user_preferences);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Toast t = Toast
                .makeText(
                        this,
                        "Reminder: these preferences are in effect only for students "
                                + "who have no location (state) setting.",
                        Toast.LENGTH_LONG);
        t.show();
    }
}
