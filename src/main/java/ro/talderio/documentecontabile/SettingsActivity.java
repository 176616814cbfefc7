/*
 * Shows the settings screen built from the preferences XML, whose values are saved in the app's
 * shared preferences.
 */
package ro.talderio.documentecontabile;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// setarile citite de MainActivity.readSettings(): urlserver, useringtone, timenotif
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
