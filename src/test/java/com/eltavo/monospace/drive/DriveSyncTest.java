/*
 * Tests Drive sync end to end against a DriveServer started for each test, whose root URL reaches
 * the app through the drive.root.url system property. Each test seeds the local notes folder and
 * signs in, either through the settings screen and account picker or by writing the sync flag and
 * account name to default preferences. It then drives the library, editor or dialogs. runAndWait
 * joins the worker threads an action started and fails on anything they threw. Results are checked
 * with a separately built Drive client for the same account, and against local files and
 * HashMapProvider's id map.
 */
package com.eltavo.monospace.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltavo.monospace.Launcher;
import com.eltavo.monospace.R;
import com.eltavo.monospace.Utils;
import com.eltavo.monospace.library.LibraryActivity;
import com.eltavo.monospace.main.MainActivity;
import com.eltavo.monospace.preferences.MonospacePreferencesActivity;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.stub.DriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Drive sync against the Drive stand-in (stubs' DriveServer), on a phone whose Play services and
 * sign-in are stand-ins too; the server is changed, and read, as another phone of the account would.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {

    /**
     * Account names added to the shadow AccountManager; the second one belongs to the phone that
     * receives the share.
     */
    private static final String ACCOUNT = "writer@example.com";
    private static final String FRIEND = "friend@example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Filled from worker threads by the default uncaught-exception handler and checked after every
     * runAndWait; it is never cleared within a test, so one error fails every later check.
     */
    private final List<Throwable> threadErrors = new ArrayList<>();
    /**
     * The folder on external storage where the app's notes live; each test starts with a fresh
     * one.
     */
    private final File notes = new File(Environment.getExternalStorageDirectory(), "Monospace");
    private DriveServer server;

    /**
     * Errors thrown on background threads do not fail a test on their own, so they are collected
     * for runAndWait to assert on.
     */
    @Before
    public void setUp() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> threadErrors.add(error));
        server = DriveServer.start();
        // Points the app's Drive requests at this server's root URL; tearDown clears the property.
        System.setProperty("drive.root.url", server.getRootUrl());
        // A new phone: the app keeps its id map in memory, which outlives a test.
        HashMapProvider.getMap(app).clear();
        // DriveSync2 keeps the notes folder from its first use, as a phone's never moves; Robolectric
        // gives each test a new one.
        ReflectionHelpers.setStaticField(DriveSync2.class, "path", notes.getPath() + "/");
        // commit writes synchronously, so the flag is stored before any activity reads it.
        prefs.edit().putBoolean("pro", true).commit();
        // FileWriter does not create parent folders, so the notes folder must exist before write
        // is called.
        notes.mkdirs();
        write("Groceries", "milk and eggs");
    }

    @After
    public void tearDown() {
        // Restoring the global handler and clearing the property keeps them from affecting later
        // tests in the same JVM.
        Thread.setDefaultUncaughtExceptionHandler(null);
        System.clearProperty("drive.root.url");
        server.stop();
    }

    /**
     * The Diary note carries the #nosync tag, so only Groceries may appear on the server.
     */
    @Test
    public void turningSyncOnAndPickingAnAccountUploadsEachNoteButNosyncIntoTheMonospaceFolder() throws Exception {
        write("Diary", "dear diary\n#nosync");
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        PreferenceFragment settings = (PreferenceFragment) Robolectric.buildActivity(MonospacePreferencesActivity.class)
                .setup().get().getFragmentManager().findFragmentById(android.R.id.content);
        ((CheckBoxPreference) settings.findPreference("driveSync")).performClick(settings.getPreferenceScreen());
        LibraryActivity library = Launcher.startLibrary().get();
        // With sync switched on but no account chosen, the library starts the account chooser for
        // a result.
        ShadowActivity.IntentForResult picker = shadowOf(library).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());

        // Returning the chosen account name as that result starts the first sync on worker
        // threads, which runAndWait then joins.
        runAndWait(() -> shadowOf(library).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT)));
        assertEquals("[Groceries.txt=milk and eggs]", remoteNotes(ACCOUNT).toString());
        // The uploaded file's Drive id must map to the local file in the in-memory id map and
        // appear in the "drive_file_ids" preference string, which serves as the failure message.
        String id = remoteId("Groceries.txt");
        assertEquals(new File(notes, "Groceries.txt"), HashMapProvider.getMap(app).get(id));
        assertTrue(prefs.getString("drive_file_ids", ""), prefs.getString("drive_file_ids", "").contains(id));
        // The refresh spinner must be off once the sync has ended.
        assertFalse(((SwipeRefreshLayout) library.findViewById(R.id.swipe_container)).isRefreshing());
    }

    @Test
    public void pullToRefreshBringsDownRemoteChangesAndSendsUpLocalOnes() throws Exception {
        write("Todo", "call mum");
        LibraryActivity library = signInAndStart();
        // An empty metadata File combined with new content replaces only the note's body.
        drive(ACCOUNT).files().update(remoteId("Groceries.txt"), new com.google.api.services.drive.model.File(),
                new ByteArrayContent("text/plain", "milk, eggs and jam".getBytes(StandardCharsets.UTF_8))).execute();
        write("Todo", "call mum and dad");

        pullToRefresh(library);
        assertEquals("milk, eggs and jam", Utils.readFile(new File(notes, "Groceries.txt")));
        assertEquals("[Groceries.txt=milk, eggs and jam, Todo.txt=call mum and dad]", remoteNotes(ACCOUNT).toString());
        // "milk, eggs and jam" splits into 4 words; the row is awaited because the list reloads
        // through the main looper.
        Launcher.await(() -> Launcher.rows(library).toString().contains("Groceries | 4 words"));
    }

    /**
     * The "Monospace Writer" folder is trashed, so the refresh must leave exactly one untrashed
     * folder holding the notes, which remoteNotes checks.
     */
    @Test
    public void aFolderTrashedOnAnotherPhoneIsMadeAnewWithTheNotes() throws Exception {
        LibraryActivity library = signInAndStart();
        drive(ACCOUNT).files().update(remoteId("Monospace Writer"), new com.google.api.services.drive.model.File().setTrashed(true)).execute();

        pullToRefresh(library);
        assertEquals("[Groceries.txt=milk and eggs]", remoteNotes(ACCOUNT).toString());
    }

    /**
     * The 100 notes are created straight on the server, so only the sync can bring them down.
     */
    @Test
    public void notesBeyondTheFirstPageOfTheFolderComeDownToo() throws Exception {
        LibraryActivity library = signInAndStart();
        List<String> folder = Collections.singletonList(remoteId("Monospace Writer"));
        Drive otherPhone = drive(ACCOUNT);
        for (int i = 0; i < 100; i++) {
            otherPhone.files().create(new com.google.api.services.drive.model.File().setName("Note " + i + ".txt")
                    .setMimeType("text/plain").setParents(folder),
                    new ByteArrayContent("text/plain", ("note " + i).getBytes(StandardCharsets.UTF_8))).execute();
        }

        pullToRefresh(library);
        // 101 is the 100 server notes plus Groceries; notes.list counts every entry, so any other
        // file in the folder would break the count.
        assertEquals(101, notes.list().length);
    }

    @Test
    public void aSaveInTheEditorReachesTheServer() throws Exception {
        signInAndStart();
        File note = new File(notes, "Groceries.txt");
        // The editor's whole lifecycle runs inside runAndWait, so any upload started while it
        // closes is joined before the server is read.
        runAndWait(() -> {
            ActivityController<MainActivity> editor = Launcher.edit(note);
            editor.get().findViewById(R.id.fab).performClick();
            ((TextView) editor.get().findViewById(R.id.editor)).append(" and bread");
            // No explicit save is performed: the appended text must reach the server as the editor
            // pauses, stops and is destroyed.
            editor.pause().stop().destroy();
        });
        assertEquals("[Groceries.txt=milk and eggs and bread]", remoteNotes(ACCOUNT).toString());
    }

    @Test
    public void renamingAndDeletingInTheLibraryReachTheServer() throws Exception {
        write("Todo", "call mum");
        LibraryActivity library = signInAndStart();
        // In the long-press dialog the negative button opens rename; later, the positive button
        // opens delete, which a second dialog confirms.
        longPress(library, "Groceries").getActionButton(DialogAction.NEGATIVE).performClick();
        MaterialDialog rename = Launcher.dialog();
        rename.getInputEditText().setText("Shopping");
        // Only the confirming click runs inside runAndWait, because that click starts the server
        // work.
        runAndWait(() -> rename.getActionButton(DialogAction.POSITIVE).performClick());

        longPress(library, "Todo").getActionButton(DialogAction.POSITIVE).performClick();
        runAndWait(() -> Launcher.dialog().getActionButton(DialogAction.POSITIVE).performClick());
        assertEquals("[Shopping.txt=milk and eggs]", remoteNotes(ACCOUNT).toString());
    }

    @Test
    public void sharingGivesTheAddressTheNoteAndItsOwnSyncClaimsIt() throws Exception {
        LibraryActivity library = signInAndStart();
        // The neutral button of the long-press dialog is labelled Share and opens an input dialog
        // for the address.
        MaterialDialog dialog = longPress(library, "Groceries");
        assertEquals("Share", dialog.getActionButton(DialogAction.NEUTRAL).getText().toString());
        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        MaterialDialog share = Launcher.dialog();
        assertEquals("Share with", share.getTitleView().getText().toString());
        share.getInputEditText().setText(FRIEND);
        runAndWait(() -> share.getActionButton(DialogAction.POSITIVE).performClick());
        // The success toast is checked after the share's worker has ended.
        assertEquals(app.getString(R.string.successfully_shared), ShadowToast.getTextOfLatestToast());

        // The friend's phone: its own account, no notes and no Drive folder yet.
        new File(notes, "Groceries.txt").delete();
        // Clearing the id map, the stored folder id and the file ids leaves no trace of the first
        // account's sync on this phone.
        HashMapProvider.getMap(app).clear();
        prefs.edit().remove("monospace_folder_id").remove("drive_file_ids").commit();
        ActivityController<LibraryActivity> friendsLibrary = signInAndStart(FRIEND);
        // After the friend's first sync the shared note appears in the friend's single Monospace
        // Writer folder, as read through the friend's own client.
        assertEquals("[Groceries.txt=milk and eggs]", remoteNotes(FRIEND).toString());
        friendsLibrary.pause().stop().destroy();
        // A newly started library syncs again, and its workers are joined before the local file is
        // read.
        runAndWait(Launcher::startLibrary);
        assertEquals("milk and eggs", Utils.readFile(new File(notes, "Groceries.txt")));
    }

    /** Sync on with an account that the phone holds, as after the account picker; the first sync done. */
    private LibraryActivity signInAndStart() {
        return signInAndStart(ACCOUNT).get();
    }

    private ActivityController<LibraryActivity> signInAndStart(String account) {
        // The account must exist on the phone, and DRIVE_SYNC 1 together with the stored account
        // name takes the place of a finished pick in the account chooser.
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        prefs.edit().putInt(LibraryActivity.DRIVE_SYNC, 1).putString("drive_account_name", account).commit();
        // The controller is passed out of the lambda through this list, because runAndWait takes a
        // Runnable.
        List<ActivityController<LibraryActivity>> started = new ArrayList<>();
        runAndWait(() -> started.add(Launcher.startLibrary()));
        return started.get(0);
    }

    /** Another phone of the account, on the same Drive server. */
    private Drive drive(String account) {
        // Added so that the credential's selected account name resolves to an account on this
        // phone.
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        return new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(),
                GoogleAccountCredential.usingOAuth2(app, DriveScopes.all()).setSelectedAccountName(account))
                .setRootUrl(server.getRootUrl()).build();
    }

    private String remoteId(String name) throws IOException {
        // Returns the first file with this name anywhere in the account, and fails with an index
        // error when there is none.
        return drive(ACCOUNT).files().list().setQ("name = '" + name + "'").execute().getFiles().get(0).getId();
    }

    /** "name=text" of each note in the account's one Monospace Writer folder on the server, sorted. */
    private List<String> remoteNotes(String account) throws IOException {
        Drive drive = drive(account);
        // Exactly one untrashed folder is required, so a sync that created a second folder, or
        // left none, fails here.
        List<com.google.api.services.drive.model.File> folders = drive.files().list()
                .setQ("name = 'Monospace Writer' and trashed = false").execute().getFiles();
        assertEquals(1, folders.size());
        List<String> found = new ArrayList<>();
        for (com.google.api.services.drive.model.File file : drive.files().list()
                .setQ("'" + folders.get(0).getId() + "' in parents and trashed = false").execute().getFiles()) {
            // Each file's content is downloaded through a media request and decoded as UTF-8.
            byte[] text = drive.files().get(file.getId()).executeMediaAsInputStream().readAllBytes();
            found.add(file.getName() + "=" + new String(text, StandardCharsets.UTF_8));
        }
        // Sorting makes the result independent of the order in which the server lists files.
        Collections.sort(found);
        return found;
    }

    private void write(String title, String text) throws IOException {
        // Overwrites an existing note, which
        // pullToRefreshBringsDownRemoteChangesAndSendsUpLocalOnes relies on for its local change.
        try (FileWriter out = new FileWriter(new File(notes, title + ".txt"))) {
            out.write(text);
        }
    }

    /** Runs the action, waits for the threads it started to end and fails on any they threw. */
    private void runAndWait(Runnable action) {
        // The snapshot is taken before the action, so join awaits only threads the action started
        // and any threads those start.
        Set<Thread> before = Launcher.threads();
        action.run();
        Launcher.join(before);
        // Comparing against an empty list makes a failure print the collected throwables.
        assertEquals(new ArrayList<Throwable>(), threadErrors);
    }

    private void pullToRefresh(LibraryActivity library) {
        SwipeRefreshLayout refresh = library.findViewById(R.id.swipe_container);
        // Calls the private mListener field directly, doing what a swipe gesture would without any
        // touch events.
        runAndWait(() -> ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh());
    }

    private static MaterialDialog longPress(LibraryActivity library, String title) {
        // The long press opens the note's options dialog, which is read after the looper has run.
        Launcher.row(library, title).performLongClick();
        return Launcher.dialog();
    }
}
