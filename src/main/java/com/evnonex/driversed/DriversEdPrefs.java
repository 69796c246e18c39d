/*
 * Shows the preference screen defined in the user_preferences XML resource under a versioned
 * title. Each time the screen is paused, a toast reminds the user that these settings apply only
 * to students with no location (state) setting.
 */
package com.evnonex.driversed;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.Toast;

public class DriversEdPrefs extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Setup Title:
        String versionName = AboutActivity.getAppVersion(getPackageManager(), getPackageName());
        setTitle(getResources().getString(R.string.app_name) + " v" + versionName + " - PREFERENCES");

        // This is the PreferenceActivity method, which is why the deprecation warning is
        // suppressed.
        addPreferencesFromResource(R.xml.user_preferences);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Toast.makeText(this,
                "Reminder: these preferences are in effect only for students who have no location (state) setting.",
                Toast.LENGTH_LONG).show();
    }
}
