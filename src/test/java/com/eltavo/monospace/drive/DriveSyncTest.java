package com.eltavo.monospace.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltavo.monospace.Launcher;
import com.eltavo.monospace.R;
import com.eltavo.monospace.Utils;
import com.eltavo.monospace.library.LibraryActivity;
import com.eltavo.monospace.main.MainActivity;
import com.eltavo.monospace.preferences.MonospacePreferencesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Drive sync as far as this machine allows: there are no Play services here, so the sync and the
 * Drive calls must end quietly (no crash, no hang) before reaching Google.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {

    private static final String ACCOUNT = "writer@example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final List<Throwable> threadErrors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> threadErrors.add(error));
        prefs.edit().putBoolean("pro", true).commit();
        File folder = new File(Environment.getExternalStorageDirectory(), "Monospace");
        folder.mkdirs();
        try (FileWriter out = new FileWriter(new File(folder, "Groceries.txt"))) {
            out.write("milk and eggs");
        }
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void turningSyncOnInSettingsOpensTheAccountPicker() {
        PreferenceFragment settings = (PreferenceFragment) Robolectric.buildActivity(MonospacePreferencesActivity.class)
                .setup().get().getFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference driveSync = (CheckBoxPreference) settings.findPreference("driveSync");
        driveSync.performClick(settings.getPreferenceScreen());
        assertEquals(1, prefs.getInt(LibraryActivity.DRIVE_SYNC, 0));

        ShadowActivity.IntentForResult picker = shadowOf(Launcher.startLibrary().get()).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());
        assertEquals(1000, picker.requestCode);
    }

    @Test
    public void pickingAnAccountStoresItAndStartsASyncThatEndsQuietly() throws Exception {
        prefs.edit().putInt(LibraryActivity.DRIVE_SYNC, 1).commit();
        LibraryActivity library = Launcher.startLibrary().get();
        Intent picker = shadowOf(library).getNextStartedActivityForResult().intent;

        List<Thread> started = runAndWait(() -> shadowOf(library).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT)));
        assertEquals(ACCOUNT, prefs.getString("drive_account_name", null));
        assertFalse("a sync thread started", started.isEmpty());
        assertEquals("[Groceries | 3 words | Just now]", Launcher.rows(library).toString());
    }

    @Test
    public void shareIsOfferedOnlyWhileSyncIsOnAndAsksForAnEmail() {
        LibraryActivity library = Launcher.startLibrary().get();
        assertEquals(View.GONE, longPress(library, "Groceries").getActionButton(DialogAction.NEUTRAL).getVisibility());

        prefs.edit().putInt(LibraryActivity.DRIVE_SYNC, 1).commit();
        MaterialDialog dialog = longPress(library, "Groceries");
        assertEquals("Share", dialog.getActionButton(DialogAction.NEUTRAL).getText().toString());
        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        MaterialDialog share = Launcher.dialog();
        assertNotEquals(dialog, share);
        assertEquals("Share with", share.getTitleView().getText().toString());
        assertEquals(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                share.getInputEditText().getInputType() & InputType.TYPE_MASK_VARIATION);
    }

    @Test
    public void renamingWhileSyncIsOnKeepsTheNewFileInTheIdMap() throws Exception {
        signIn();
        LibraryActivity library = Launcher.startLibrary().get();
        longPress(library, "Groceries").getActionButton(DialogAction.NEGATIVE).performClick();
        MaterialDialog rename = Launcher.dialog();
        rename.getInputEditText().setText("Shopping");

        runAndWait(() -> rename.getActionButton(DialogAction.POSITIVE).performClick());
        String renamed = new File(Environment.getExternalStorageDirectory(), "Monospace/Shopping.txt").getPath();
        assertTrue(prefs.getString("drive_file_ids", ""), prefs.getString("drive_file_ids", "").contains(renamed));
    }

    @Test
    public void theEditorConnectsToDriveAndSavesWithSyncOnWithoutCrashing() throws Exception {
        signIn();
        File note = new File(Environment.getExternalStorageDirectory(), "Monospace/Groceries.txt");
        runAndWait(() -> {
            ActivityController<MainActivity> editor = Launcher.edit(note);
            editor.get().findViewById(R.id.fab).performClick();
            ((TextView) editor.get().findViewById(R.id.editor)).append(" and bread");
            editor.pause().stop().destroy();
        });
        assertEquals("milk and eggs and bread", Utils.readFile(note));
    }

    /** Sync on with an account that the device holds, as after the account picker. */
    private void signIn() {
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        prefs.edit().putInt(LibraryActivity.DRIVE_SYNC, 1).putString("drive_account_name", ACCOUNT).commit();
    }

    /** Runs the action, waits for the threads it started to end and fails on any they threw. */
    private List<Thread> runAndWait(Runnable action) {
        Set<Thread> before = Launcher.threads();
        action.run();
        List<Thread> started = Launcher.join(before);
        assertEquals(new ArrayList<Throwable>(), threadErrors);
        return started;
    }

    private static MaterialDialog longPress(LibraryActivity library, String title) {
        Launcher.row(library, title).performLongClick();
        return Launcher.dialog();
    }
}
