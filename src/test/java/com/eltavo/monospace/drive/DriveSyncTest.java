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
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltavo.monospace.Launcher;
import com.eltavo.monospace.R;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashSet;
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
        // Without Play services the sync stops before its callbacks: the spinner it started stays on.
        assertTrue(((SwipeRefreshLayout) library.findViewById(R.id.swipe_container)).isRefreshing());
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
        MaterialDialog share = (MaterialDialog) ShadowDialog.getLatestDialog();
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
        MaterialDialog rename = (MaterialDialog) ShadowDialog.getLatestDialog();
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
            Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                    .putExtra("uri", note.toURI())).setup().pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        });
        assertTrue(note.exists());
    }

    /** Sync on with an account that the device holds, as after the account picker. */
    private void signIn() {
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        prefs.edit().putInt(LibraryActivity.DRIVE_SYNC, 1).putString("drive_account_name", ACCOUNT).commit();
    }

    /** Runs the action, waits for the threads it started to end and fails on any they threw. */
    private List<Thread> runAndWait(Runnable action) throws InterruptedException {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        action.run();
        List<Thread> started = new ArrayList<>();
        // Repeated, as a sync thread may start another.
        for (boolean waited = true; waited; ) {
            waited = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(thread) && !started.contains(thread) && thread.getName().startsWith("Thread-")) {
                    started.add(thread);
                    thread.join(10000);
                    assertFalse("still running: " + thread, thread.isAlive());
                    waited = true;
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ArrayList<Throwable>(), threadErrors);
        return started;
    }

    private static MaterialDialog longPress(LibraryActivity library, String title) {
        RecyclerView list = library.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.file_title);
            if (name != null && title.contentEquals(name.getText())) {
                list.getChildAt(i).performLongClick();
                shadowOf(Looper.getMainLooper()).idle();
                return (MaterialDialog) ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no row " + title + " in " + Launcher.rows(library));
    }
}
