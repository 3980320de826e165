package com.eltavo.monospace.preferences;

import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.eltavo.monospace.R;
import com.eltavo.monospace.Utils;

/**
 * Shows the settings (MonospacePreferencesFragment), in the dark theme when dark mode is on.
 */
public class MonospacePreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dark_mode", false)
                ? R.style.AppThemeDark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // The theme's bars are translucent from API 19: as in LibraryActivity, room is kept for the
        // status bar (24dp) and the navigation bar (48dp), at the right on phones in landscape.
        if (Utils.hasAPI(Build.VERSION_CODES.KITKAT)) {
            boolean barAtRight = !Utils.isTablet(this) && Utils.isLandscape(this);
            findViewById(android.R.id.content).setPadding(0, Utils.dpToPixels(24),
                    barAtRight ? Utils.dpToPixels(48) : 0, barAtRight ? 0 : Utils.dpToPixels(48));
        }
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MonospacePreferencesFragment()).commit();
        }
    }
}
