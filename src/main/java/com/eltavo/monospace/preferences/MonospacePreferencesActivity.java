package com.eltavo.monospace.preferences;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.eltavo.monospace.R;

/**
 * Shows the settings (MonospacePreferencesFragment), in the dark theme when dark mode is on.
 */
public class MonospacePreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dark_mode", false)
                ? R.style.AppThemeDark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MonospacePreferencesFragment()).commit();
        }
    }
}
